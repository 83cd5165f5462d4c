package uwu.serenity.kittyconfig.serialization

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.createType
import kotlin.reflect.typeOf
import kotlinx.serialization.ContextualSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer
import kotlinx.serialization.serializerOrNull
import kotlinx.serialization.builtins.ArraySerializer

/**
 * Gives null when no serializer is known for T.
 */
inline fun <reified T> serializerOrNull() = serializerOrNull(typeOf<T>()) as? KSerializer<T>

inline fun <reified T> serializerOrContextual(vararg argSerializers: KSerializer<*>) =
    serializerOrContextualInternal(typeOf<T>(), argSerializers) as KSerializer<T>

/**
 * Keyed by the full KType, including nullability and arguments. It only holds fallback serializers
 * built here.
 */
private val CONTEXTUAL_CACHE: MutableMap<KType, KSerializer<*>> = ConcurrentHashMap()

@PublishedApi
internal fun serializerOrContextualInternal(type: KType, argSerializers: Array<out KSerializer<*>>): KSerializer<*> {
    // Regular lookup comes first, so the cache is only consulted for types it cannot serialize.
    serializerOrNull(type)?.let { return it }
    CONTEXTUAL_CACHE[type]?.let { return it }
    // Type parameters have no KClass and cannot be serialized.
    val klass = type.classifier as? KClass<*> ?: error("U can't serialize a type arg silly")

    if (argSerializers.isNotEmpty()) {
        // this is in java.ulang world so i cant use inline functions
        if (klass.java.isArray) {
            // The first argument serializer is used for the elements. Array serializers are not
            // cached.
            return ArraySerializer(klass.java.componentType.kotlin as KClass<Any>, argSerializers[0] as KSerializer<Any?>)
        } else {
            try {
                // create a generic serializer with the type args, this should work with classes that only have
                // generics not reified, which is, a class that is what we are after.
                return serializer(klass, argSerializers.toList(), type.isMarkedNullable).also {
                    CONTEXTUAL_CACHE[type] = it
                }
            } catch (_: SerializationException) {
                // fall through, the type is made contextual below
            }
        }
    }

    // Used when no argument serializers were given or the generic lookup failed. The class is then
    // resolved from the serializers module at runtime.
    return ContextualSerializer(klass, null, argSerializers as Array<KSerializer<*>>).also {
        CONTEXTUAL_CACHE[type] = it
    }
}

/**
 * Argument serializers are resolved depth-first, before the type itself. Star projections become
 * Void.
 */
fun serializerOrContextualResolveTypeArgs(type: KType): KSerializer<*> {
    val argSerializers =
        // handle star projections, map them into void or something that won't be serialized by probably accident
        type.arguments.map { it.type ?: Void::class.createType() }
            .map(::serializerOrContextualResolveTypeArgs)

    return serializerOrContextualInternal(type, argSerializers.toTypedArray())
}
