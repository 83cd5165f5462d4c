/*
 * Turns a config object into a serializer by reflection. Construction reads its mutable
 * properties, their delegates and their current values, and wraps each nested object in its own
 * serializer of the same format. From these it builds one descriptor where properties take indices
 * 0 to n-1 and categories follow from n. Loading passes each value through setValue, so a value is
 * validated before it is stored. Writing reads the live properties and recurses into the
 * categories. The impl accessor at the end casts any KittyConfigSerializer to this class.
 */
package uwu.serenity.kittyconfig.serialization.internal

import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaField
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import uwu.serenity.kittyconfig.Validator
import uwu.serenity.kittyconfig.annotations.Comment
import uwu.serenity.kittyconfig.defaults.DefaultFormat
import uwu.serenity.kittyconfig.observable.Observable
import uwu.serenity.kittyconfig.serialization.ConfigFormat
import uwu.serenity.kittyconfig.serialization.ElementType
import uwu.serenity.kittyconfig.serialization.KittyConfigSerialDescriptor
import uwu.serenity.kittyconfig.serialization.KittyConfigSerializer
import uwu.serenity.kittyconfig.serialization.serializerOrContextualResolveTypeArgs
import uwu.serenity.kittyconfig.util.implError
import uwu.serenity.kittyconfig.validation.ValidationResult

/**
 * The serializer of a config class or of one of its nested `object` categories, built at run time
 * with kotlin-reflect: one element per mutable property, in declaration order, then one category
 * per nested object. The values live in the properties of [instance]; their initial values are the
 * defaults.
 */
@Suppress("UNCHECKED_CAST")
class KittyConfigSerializerImpl(
    private val instance: Any,
    override val format: ConfigFormat = DefaultFormat
) : KittyConfigSerializer {
    /**
     * Properties are ordered by the position of their backing field in declaredFields; one without
     * a backing field gets index -1 and sorts first.
     */
    private val properties: List<KMutableProperty1<Any, Any?>> = instance.javaClass.declaredFields.map { it.name }.let { order ->
        instance::class.declaredMemberProperties.filterIsInstance<KMutableProperty1<Any, Any?>>()
            .onEach { it.isAccessible = true }
            .sortedBy { order.indexOf(it.javaField?.name) }
    }
    /**
     * One entry per property, at the same index; null where the property is not delegated to an
     * Observable.
     */
    private val observables = properties.map { it.getDelegate(instance) as? Observable<Any?> }
    /**
     * The values present at construction become the defaults that reset restores.
     */
    private val defaults = properties.map { it.get(instance) }
    /**
     * Nested classes that are not objects have no objectInstance and are dropped, as is the
     * companion; each category inherits this format.
     */
    private val categories: List<KittyConfigSerializerImpl> = instance::class.nestedClasses
        .filter { !it.isCompanion }
        .mapNotNull { it.objectInstance }
        .map { KittyConfigSerializerImpl(it, format) }
    private val lastValidations = Array<ValidationResult>(properties.size) { ValidationResult.Passed }

    /**
     * Indices follow the list order: in ExampleConfig, speed is 0 and toys is 3, and the Looks
     * category is 4.
     */
    override val descriptor: KittyConfigSerialDescriptor = KittyConfigDescriptorBuilder(
        instance::class.qualifiedName ?: instance.javaClass.name, format, properties.size + categories.size
    ).run {
        instance::class.annotations.forEach { addRootAnnotation(it) }
        for ((index, property) in properties.withIndex()) {
            addElement(property.name, ElementType.of(serializerOrContextualResolveTypeArgs(property.returnType)))
            // Only type annotations whose class carries @Validator become validators; for example,
            // @Range(0, 10) on the Int of speed.
            property.returnType.annotations
                .filter { it.annotationClass.java.isAnnotationPresent(Validator::class.java) }
                .forEach { addValidator(it.withDefaults()) }
            // Every other property annotation is passed on through unaryPlus; Comment is left out
            // here because it becomes the comment text below.
            property.annotations.filter { it !is Comment }.forEach { +it }
            // Comment lines are joined by newlines, so @Comment("a", "b") gives "a\nb".
            finishElement(commentOf(property.annotations), defaults[index], property.returnType.isMarkedNullable)
        }
        for (category in categories) {
            addElement(category.instance.javaClass.simpleName, ElementType.CATEGORY(category))
            finishElement(commentOf(category.instance::class.annotations), null, false)
        }
        build()
    }

    /**
     * kotlin-reflect builds a type annotation from the metadata with only the arguments written
     * out; built again through its constructor, it answers the defaulted ones too.
     */
    private fun Annotation.withDefaults(): Annotation {
        // Each argument is read by calling the annotation's method of the same name; reads that
        // fail are dropped, so callBy fills in the parameter default. For example, @SizeRange(max
        // = 3) is rebuilt with min Int.MIN_VALUE and max 3.
        val constructor = annotationClass.primaryConstructor ?: return this
        val arguments = constructor.parameters.mapNotNull { parameter ->
            runCatching { annotationClass.java.getMethod(parameter.name!!).invoke(this) }.getOrNull()?.let { parameter to it }
        }
        return constructor.callBy(arguments.toMap())
    }

    private fun commentOf(annotations: List<Annotation>) =
        annotations.filterIsInstance<Comment>().flatMap { it.lines.asList() }.joinToString("\n")

    fun getValue(index: Int): Any? = properties[index].get(instance)

    /**
     * Validates [value] like a loaded one: it is stored unless the result's severity forbids it, and
     * a FATAL result throws a ValidationException.
     */
    fun setValue(index: Int, value: Any?) {
        // The result is kept even when the value is rejected, so getLastValidation reports why.
        // The LibraryRulesTest shows ERROR keeps the old value, WARNING stores the new one, and
        // FATAL throws.
        val result = descriptor.runValidation(value, index)
        lastValidations[index] = result
        if (result.canSetFieldThrowIfError()) store(index, value)
    }

    // Categories have no validation of their own: Passed
    fun getLastValidation(index: Int): ValidationResult = lastValidations.getOrElse(index) { ValidationResult.Passed }

    /**
     * An Observable delegate is updated through update rather than through the property setter.
     */
    private fun store(index: Int, value: Any?) {
        val observable = observables[index]
        if (observable != null) observable.update(value) else properties[index].set(instance, value)
    }

    /**
     * Defaults are stored without validation, every result is reset to Passed, and each category
     * resets itself.
     */
    override fun reset() {
        defaults.indices.forEach {
            store(it, defaults[it])
            lastValidations[it] = ValidationResult.Passed
        }
        categories.forEach { it.reset() }
    }

    /**
     * Categories are written after all properties, at index properties.size + i; Unit is passed
     * because a category reads its own object.
     */
    override fun serialize(encoder: Encoder, value: Unit) = encoder.encodeStructure(descriptor) {
        properties.indices.forEach {
            encodeSerializableElement(descriptor, it, descriptor.getElementSerializer<Any?>(it), getValue(it))
        }
        categories.forEachIndexed { i, category ->
            encodeSerializableElement(descriptor, properties.size + i, category, Unit)
        }
    }

    /**
     * Elements missing from the input keep their current values. A FATAL result throws out of this
     * loop, so the elements after it are not read.
     */
    override fun deserialize(decoder: Decoder) = decoder.decodeStructure(descriptor) {
        while (true) {
            val index = decodeElementIndex(descriptor)
            when {
                index == CompositeDecoder.DECODE_DONE -> break
                index == CompositeDecoder.UNKNOWN_NAME -> continue
                // An index past the properties picks a category; in ExampleConfig, index 4 gives
                // categories[0], Looks.
                index >= properties.size -> decodeSerializableElement(descriptor, index, categories[index - properties.size])
                else -> setValue(index, decodeSerializableElement(descriptor, index, descriptor.getElementSerializer<Any?>(index)))
            }
        }
    }
}

/**
 * Any other KittyConfigSerializer implementation fails through implError.
 */
internal val KittyConfigSerializer.impl: KittyConfigSerializerImpl
    get() = this as? KittyConfigSerializerImpl ?: implError()
