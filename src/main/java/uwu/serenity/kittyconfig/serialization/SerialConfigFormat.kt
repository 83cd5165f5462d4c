/*
 * Bridges ConfigFormat to a kotlinx SerialFormat that subclasses build from the shared
 * ConfigFormat.serializersModule. The format instance is cached and rebuilt whenever that module
 * changes. Subclasses supply only createSerialFormat and the stream-level serialize and
 * deserialize, and the final overrides route every call through the cached instance. The
 * annotation hooks add nothing by default.
 */
package uwu.serenity.kittyconfig.serialization

import java.io.InputStream
import java.io.OutputStream
import kotlin.reflect.KProperty
import kotlinx.serialization.SerialFormat
import kotlinx.serialization.modules.SerializersModule
import uwu.serenity.kittyconfig.util.InternalKittyConfigApi
import uwu.serenity.kittyconfig.util.UnstableKittyConfigApi

/**
 * An extension of [ConfigFormat] that is based on kotlinx [SerialFormat] implementations
 */
abstract class SerialConfigFormat<S : SerialFormat>(override val fileExtension: String) : ConfigFormat {

    /**
     * Remembers the format built for the last module it saw, keyed by that module.
     */
    private inner class Cache {
        private val lock = Any()

        @Volatile
        private var key: Any? = UNINITIALIZED

        @Volatile
        private lateinit var value: S

        operator fun getValue(thisRef: Any?, property: KProperty<*>): S {
            return get()
        }

        fun get(): S {
            val module = ConfigFormat.serializersModule
            // The fast path compares the volatile key with equals; because value is written before
            // key, a matching key means value is already set.
            if (key == module) return value

            return synchronized(lock) {
                // A miss builds a new format under the lock.
                createSerialFormat(module).also {
                    this.value = it
                    this.key = module
                }
            }
        }
    }

    /**
     * Every read goes through Cache.get, so a swapped module takes effect on the next serialize or
     * deserialize.
     */
    val serialFormat: S by Cache()

    protected abstract fun createSerialFormat(module: SerializersModule): S
    abstract fun deserialize(serialFormat: S, deserializer: KittyConfigSerializer, stream: InputStream)
    abstract fun serialize(serialFormat: S, serializer: KittyConfigSerializer, stream: OutputStream)

    @OptIn(InternalKittyConfigApi::class)
    final override fun deserialize(deserializer: KittyConfigSerializer, stream: InputStream) {
        deserialize(serialFormat, deserializer, stream)
    }

    @OptIn(InternalKittyConfigApi::class)
    final override fun serialize(serializer: KittyConfigSerializer, stream: OutputStream) =
        serialize(serialFormat, serializer, stream)

    /**
     * A no-op, and also what additionalAnnotations falls back to.
     */
    @Deprecated("Use additionalAnnotations instead")
    override fun MemberAnnotationBuilder.addElementAnnotations(
        name: String, type: ElementType, comment: String
    ) {}

    /**
     * Forwards to the deprecated hook and drops existingAnnotations and validators, so subclasses
     * that override only the old hook still contribute annotations.
     */
    @UnstableKittyConfigApi
    override fun MemberAnnotationBuilder.additionalAnnotations(
        name: String,
        type: ElementType,
        comment: String,
        existingAnnotations: List<Annotation>,
        validators: List<Annotation>
    ) = addElementAnnotations(name, type, comment)

    /**
     * A sentinel that never equals a module, so the first read always builds a format.
     */
    private object UNINITIALIZED
}
