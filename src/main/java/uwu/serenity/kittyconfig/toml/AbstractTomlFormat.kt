/*
 * Base TOML format built on tomlkt: it creates the Toml instance, streams a config serializer
 * through it, and decides per element whether to attach a TOML comment and whether to write it
 * inline. Subclasses tune the Toml builder through configure, while comments, inlineObjectsSize
 * and inlineCollections only steer the annotation hook.
 */
package uwu.serenity.kittyconfig.toml

import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.overwriteWith
import net.peanuuutz.tomlkt.Toml
import net.peanuuutz.tomlkt.TomlComment
import net.peanuuutz.tomlkt.TomlConfigBuilder
import net.peanuuutz.tomlkt.TomlInline
import net.peanuuutz.tomlkt.decodeFromNativeReader
import net.peanuuutz.tomlkt.encodeToNativeWriter
import uwu.serenity.kittyconfig.serialization.ElementType
import uwu.serenity.kittyconfig.serialization.ElementType.COLLECTION
import uwu.serenity.kittyconfig.serialization.ElementType.OBJECT
import uwu.serenity.kittyconfig.serialization.KittyConfigSerializer
import uwu.serenity.kittyconfig.serialization.MemberAnnotationBuilder
import uwu.serenity.kittyconfig.serialization.StringConfigFormat
import uwu.serenity.kittyconfig.toml.InlineCollections.All
import uwu.serenity.kittyconfig.toml.InlineCollections.Lists
import uwu.serenity.kittyconfig.toml.InlineCollections.Maps
import uwu.serenity.kittyconfig.toml.InlineCollections.None
import uwu.serenity.kittyconfig.util.UnstableKittyConfigApi

abstract class AbstractTomlFormat(
    /** Whether comments are written to the file */
    val comments: Boolean = true,
    /**
     * The element count from which an object is written as inline table; -1 inlines every object.
     */
    val inlineObjectsSize: Int = 5,
    val inlineCollections: InlineCollections = All
) : StringConfigFormat<Toml>(fileExtension = "toml") {
    /**
     * Maps true to -1, inlining every object, and false to 1000, so only objects with at least
     * 1000 elements are inlined; comments defaults to false here.
     */
    @Deprecated("Use int based constructor instead")
    constructor(
        comments: Boolean = false,
        inlineObjects: Boolean,
        inlineCollections: InlineCollections = All,
    ) : this(comments, if (inlineObjects) -1 else 1000, inlineCollections)

    open fun TomlConfigBuilder.configure() {}

    final override fun createSerialFormat(module: SerializersModule) = Toml {
        // configure runs first so any module it sets is merged below, where overwriteWith lets its
        // entries replace those of the supplied module on conflict.
        configure()
        serializersModule = module overwriteWith serializersModule
    }

    final override fun serialize(serialFormat: Toml, serializer: KittyConfigSerializer, stream: OutputStream) =
        serialFormat.encodeToNativeWriter(serializer, Unit, stream.bufferedWriter())

    final override fun deserialize(
        serialFormat: Toml,
        deserializer: KittyConfigSerializer,
        stream: InputStream
    ) = serialFormat.decodeFromNativeReader(deserializer, stream.bufferedReader())

    @UnstableKittyConfigApi
    override fun MemberAnnotationBuilder.additionalAnnotations(
        name: String,
        type: ElementType,
        comment: String,
        existingAnnotations: List<Annotation>,
        validators: List<Annotation>
    ) {
        // Comments are attached only when enabled and non-blank.
        if (comments && comment.isNotBlank())
            +TomlComment(comment)
        // Objects are inlined by size, collections by the inlineCollections choice, and other
        // element types never.
        if (when (type) {
                is OBJECT -> inlineObjectsSize == -1 || type.descriptor.elementsCount >= inlineObjectsSize
                is COLLECTION -> when (inlineCollections) {
                    All -> true
                    Maps -> type.descriptor.kind == StructureKind.MAP
                    Lists -> type.descriptor.kind == StructureKind.LIST
                    None -> false
                }
                else -> false
            })
            +TomlInline()
    }
}
