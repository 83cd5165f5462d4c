/*
 * Adapts a text-based kotlinx StringFormat to byte streams in the given charset. serialize encodes
 * the Unit config to a string and writes its bytes.
 */
package uwu.serenity.kittyconfig.serialization

import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import kotlinx.serialization.StringFormat

abstract class StringConfigFormat<S : StringFormat>(
    fileExtension: String,
    open val charset: Charset = Charsets.UTF_8
) : SerialConfigFormat<S>(fileExtension) {

    override fun serialize(serialFormat: S, serializer: KittyConfigSerializer, stream: OutputStream) {
        stream.write(serialFormat.encodeToString(serializer, Unit).toByteArray(charset))
    }

    override fun deserialize(serialFormat: S, deserializer: KittyConfigSerializer, stream: InputStream) {
        // Reads the whole stream into memory before decoding, and leaves the stream open.
        serialFormat.decodeFromString(deserializer, stream.readBytes().toString(charset))
    }
}
