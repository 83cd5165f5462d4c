/*
 * Base JSON5 config format that builds a json5k Json5 instance from a serializers module and reads
 * or writes a whole config through a KittyConfigSerializer. Subclasses can only adjust the builder
 * through configure, because format creation and stream handling are final. When comments is true,
 * each member with a non-blank comment gets a SerialComment annotation, so the written file
 * carries that text.
 */
package uwu.serenity.kittyconfig.json5

import io.github.xn32.json5k.ConfigBuilder
import io.github.xn32.json5k.Json5
import io.github.xn32.json5k.SerialComment
import io.github.xn32.json5k.decodeFromStream
import io.github.xn32.json5k.encodeToStream
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.overwriteWith
import uwu.serenity.kittyconfig.serialization.ElementType
import uwu.serenity.kittyconfig.serialization.KittyConfigSerializer
import uwu.serenity.kittyconfig.serialization.MemberAnnotationBuilder
import uwu.serenity.kittyconfig.serialization.StringConfigFormat
import uwu.serenity.kittyconfig.util.UnstableKittyConfigApi

abstract class AbstractJson5Format(val comments: Boolean = true) :
    StringConfigFormat<Json5>("json5") {

    /**
     * Override this to apply additional Json5 configuration.
     *
     * The default implementation enables [pretty printing][ConfigBuilder.prettyPrint].
     */
    protected open fun ConfigBuilder.configure() {
        prettyPrint = true
    }

    final override fun createSerialFormat(module: SerializersModule): Json5 {
        return Json5 {
            configure()
            // A module already set inside configure is layered over the given one, so its entries
            // win on conflicts; without one, the given module is used alone.
            serializersModule = serializersModule?.let { module overwriteWith it } ?: module
        }
    }

    final override fun deserialize(serialFormat: Json5, deserializer: KittyConfigSerializer, stream: InputStream) {
        serialFormat.decodeFromStream(deserializer, stream)
    }

    final override fun serialize(serialFormat: Json5, serializer: KittyConfigSerializer, stream: OutputStream) {
        // Unit is the encoded value, so the serializer has to supply all the config data itself.
        serialFormat.encodeToStream(serializer, Unit, stream)
    }

    @UnstableKittyConfigApi
    final override fun MemberAnnotationBuilder.additionalAnnotations(
        name: String,
        type: ElementType,
        comment: String,
        existingAnnotations: List<Annotation>,
        validators: List<Annotation>
    ) {
        if (comments && comment.isNotBlank()) {
            +SerialComment(comment)
        }
    }
}
