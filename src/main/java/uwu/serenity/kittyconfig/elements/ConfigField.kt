/*
 * Represents one indexed element of a parent serializer as a typed, read-write config field that
 * stores no value of its own. Reads and writes of value forward to parentSerializer at
 * indexInParent, and lastValidationResult is fetched from the serializer on each access. The
 * getValue and setValue operators let the field act as a Kotlin property delegate.
 */
package uwu.serenity.kittyconfig.elements

import kotlin.reflect.KProperty
import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.serialization.internal.KittyConfigSerializerImpl
import uwu.serenity.kittyconfig.validation.ValidationResult

/**
 * A class representing a `field` in a `config` as defined in [SerialDescriptor].
 */
public class ConfigField<out T>(
    root: KittyConfig,
    category: ConfigCategory?,
    private val parentSerializer: KittyConfigSerializerImpl,
    indexInParent: Int
) : ConfigElement(root, category, parentSerializer.descriptor, indexInParent) {
    /**
     * Read from the descriptor once, when the field is constructed.
     */
    val validators: List<Annotation> = parentSerializer.descriptor.getElementValidators(indexInParent)
    public var value: @UnsafeVariance T
        /**
         * The cast is unchecked because of erasure, so a mismatched stored value fails only where
         * the result is used as T.
         */
        @Suppress("UNCHECKED_CAST")
        get() = parentSerializer.getValue(indexInParent) as T
        set(value) {
            parentSerializer.setValue(indexInParent, value)
        }
    public val lastValidationResult: ValidationResult? get() = parentSerializer.getLastValidation(indexInParent)

    public operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return value
    }

    public operator fun setValue(
        thisRef: Any?,
        property: KProperty<*>,
        value: @UnsafeVariance T
    ) {
        this.value = value
    }

    override fun toString(): String {
        return buildString {
            append(name)
            append(": ")
            // With validators this renders as name: type[v1 v2] = value, each validator shown by
            // its toString.
            if (validators.isNotEmpty()) {
                append(type)
                append('[')
                append(validators.joinToString(" "))
                append(']')
            } else {
                append(type)
            }
            append(" = ")
            @Suppress("DEPRECATION")
            append(value)
        }
    }
}
