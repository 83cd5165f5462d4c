package uwu.serenity.kittyconfig.serialization

import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.modules.SerializersModule
import uwu.serenity.kittyconfig.plugins.SettingsImpl
import uwu.serenity.kittyconfig.util.InternalKittyConfigApi
import uwu.serenity.kittyconfig.util.UnstableKittyConfigApi

/**
 * A file format that configs are saved in and loaded from.
 */
interface ConfigFormat {
    val fileExtension: String

    @InternalKittyConfigApi
    fun serialize(serializer: KittyConfigSerializer, stream: OutputStream)

    @InternalKittyConfigApi
    fun deserialize(deserializer: KittyConfigSerializer, stream: InputStream)

    @Deprecated("Use additionalAnnotations instead")
    fun MemberAnnotationBuilder.addElementAnnotations(name: String, type: ElementType, comment: String) {}

    /**
     * Adds the format's own annotations (comments, inlining) to an element of a config descriptor.
     */
    @UnstableKittyConfigApi
    fun MemberAnnotationBuilder.additionalAnnotations(
        name: String,
        type: ElementType,
        comment: String,
        existingAnnotations: List<Annotation>,
        validators: List<Annotation>
    ) {
        @Suppress("DEPRECATION")
        addElementAnnotations(name, type, comment)
    }

    companion object {
        /** The module that the plugins' settings built. */
        val serializersModule: SerializersModule get() = SettingsImpl.serializersModule
    }
}
