package uwu.serenity.kittyconfig.defaults

import java.io.InputStream
import java.io.OutputStream
import uwu.serenity.kittyconfig.plugins.SettingsImpl
import uwu.serenity.kittyconfig.serialization.ConfigFormat
import uwu.serenity.kittyconfig.serialization.ElementType
import uwu.serenity.kittyconfig.serialization.KittyConfigSerializer
import uwu.serenity.kittyconfig.serialization.MemberAnnotationBuilder
import uwu.serenity.kittyconfig.util.UnstableKittyConfigApi

/**
 * A [ConfigFormat] that delegates to the default format from the settings,
 * or to [NoOpFormat] if none is set
 *
 */
public object DefaultFormat : ConfigFormat {
    /**
     * Read once, when DefaultFormat is first used; later changes to the settings' default format
     * are not picked up here.
     */
    private val delegate = SettingsImpl.defaultFormat ?: NoOpFormat

    override val fileExtension: String
        get() = delegate.fileExtension

    override fun serialize(serializer: KittyConfigSerializer, stream: OutputStream) =
        delegate.serialize(serializer, stream)

    override fun deserialize(deserializer: KittyConfigSerializer, stream: InputStream) =
        delegate.deserialize(deserializer, stream)

    @UnstableKittyConfigApi
    override fun MemberAnnotationBuilder.additionalAnnotations(
        name: String,
        type: ElementType,
        comment: String,
        existingAnnotations: List<Annotation>,
        validators: List<Annotation>
    ) {
        // additionalAnnotations is a member extension, so it needs delegate as dispatch receiver
        // with the builder as extension receiver.
        with(delegate) {
            additionalAnnotations(name, type, comment, existingAnnotations, validators)
        }
    }

    /**
     * This overrides and forwards a deprecated member, so both warning and error deprecation
     * levels are suppressed to let it compile.
     */
    @Suppress("DEPRECATION", "DEPRECATION_ERROR")
    @Deprecated("Use additionalAnnotations instead")
    override fun MemberAnnotationBuilder.addElementAnnotations(name: String, type: ElementType, comment: String) {
        with(delegate) {
            addElementAnnotations(name, type, comment)
        }
    }
}
