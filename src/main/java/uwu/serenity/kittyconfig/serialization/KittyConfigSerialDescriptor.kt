/*
 * Describes a config object to kotlinx.serialization as a class-kind structure. Element names,
 * annotations, validator annotations, comments and types sit in parallel arrays indexed by element
 * position, and a map turns names back into indices. Serializers and formats query it index by
 * index. runValidation looks up each validator annotation's registered entry, folds the results
 * with `and`, and logs any failure through a logger named after serialName. Equality and hashing
 * use only names and element types.
 */
package uwu.serenity.kittyconfig.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import uwu.serenity.kittyconfig.util.log
import uwu.serenity.kittyconfig.validation.Severity
import uwu.serenity.kittyconfig.validation.ValidationResult
import uwu.serenity.kittyconfig.validation.and
import uwu.serenity.kittyconfig.validation.Validations

/**
 * The arrays must all have the same length, since elementsCount comes from names alone and every
 * getter indexes the others with the same position.
 */
class KittyConfigSerialDescriptor(
    override val serialName: String,
    override val annotations: List<Annotation>,
    private val names: Array<String>,
    private val indices: Map<String, Int>,
    private val elementAnnotations: Array<List<Annotation>>,
    private val elementValidators: Array<List<Annotation>>,
    private val elementComments: Array<String?>,
    private val elementTypes: Array<ElementType>
) : SerialDescriptor {

    /**
     * Lazy, so the logger is only created when a validation failure is first logged.
     */
    private val logger: Logger by lazy { LoggerFactory.getLogger(serialName) }

    override val elementsCount: Int
        get() = names.size

    override val kind: SerialKind
        get() = StructureKind.CLASS
    override val isInline: Boolean
        get() = false
    override val isNullable: Boolean
        get() = false

    /**
     * Every element counts as optional, so a decoder may leave out any key.
     */
    override fun isElementOptional(index: Int): Boolean = true

    override fun getElementAnnotations(index: Int): List<Annotation> = elementAnnotations[index]
    override fun getElementDescriptor(index: Int): SerialDescriptor = elementTypes[index].descriptor
    fun getElementValidators(index: Int): List<Annotation> = elementValidators[index]
    override fun getElementIndex(name: String): Int = indices[name] ?: -1
    override fun getElementName(index: Int): String = names[index]

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KittyConfigSerialDescriptor) return false

        // serialName, annotations, comments and validators are ignored, so descriptors that differ
        // only in those compare equal.
        return names.contentEquals(other.names) &&
                elementTypes.contentEquals(other.elementTypes)
    }

    override fun hashCode(): Int {
        return names.contentHashCode() * 31 + elementTypes.contentHashCode()
    }

    /**
     * Unlike the other getters, an out-of-range index gives UNDEFINED instead of throwing.
     */
    fun getElementType(index: Int): ElementType = elementTypes.getOrNull(index) ?: ElementType.UNDEFINED

    /**
     * Throws ClassCastException unless the element is SERIALIZABLE, so callers should check
     * getElementType first.
     */
    @PublishedApi
    internal fun <T> getElementSerializer(index: Int): KSerializer<T> =
        (elementTypes[index] as ElementType.SERIALIZABLE).serializer as KSerializer<T>

    /**
     * Constructs and runs the validation chain for the element at the specified [index]
     * in this serial descriptor.
     * The [value] is passed for inspection by validation code.
     *
     * @param value the value to be validated.
     * @param index the index of the element within the serial descriptor.
     *
     * @return the combined result of all validators of the element
     *
     * @see [validate]
     */
    @PublishedApi
    internal fun runValidation(value: Any?, index: Int): ValidationResult {
        // Starting from Passed means an element with no validators passes.
        var result: ValidationResult = ValidationResult.Passed

        for (annotation in elementValidators[index]) {
            // An unregistered validator returns a FATAL failure at once, which skips the remaining
            // validators and the logging below.
            val entry = Validations.get(annotation.annotationClass.java) as? Validations.Entry<Annotation>
                ?: return ValidationResult.Failed(Severity.FATAL, "Validator ${annotation.annotationClass.java.name} is not registered")

            result = result and entry.validator(annotation, value)
        }

        if (result is ValidationResult.Failed) {
            // The log level comes from the severity, and each message line is indented with a tab;
            // for example, "too big" is logged as "\ttoo big" under the field header.
            result.severity.log(logger, "Error(s) in field ${names[index]}:\n" + result.message.prependIndent("\t"))
        }

        return result
    }

    /**
     * HIDDEN keeps it in compiled output for existing callers but invisible to new source.
     */
    @Deprecated("Deprecated", ReplaceWith("runValidation"), DeprecationLevel.HIDDEN)
    internal fun validate(value: Any, index: Int): Boolean {
        val result = runValidation(value, index)
        // True when validation passed, or when the failure's severity still allows loading the
        // invalid value.
        return result !is ValidationResult.Failed || result.severity.loadInvalidValue
    }

    /**
     * Null when the element has no comment.
     */
    fun getElementComment(index: Int) : String? = elementComments[index]
}
