/*
 * Gathers per-element metadata for a config class into parallel arrays indexed by element
 * position, then packs it into a KittyConfigSerialDescriptor. Calls must follow element order:
 * addElement moves to the next slot, addAnnotation and addValidator attach to that slot, and
 * finishElement builds its comment and runs the format hook. build checks that every expected slot
 * was filled.
 */
package uwu.serenity.kittyconfig.serialization.internal

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.elementNames
import uwu.serenity.kittyconfig.serialization.ConfigFormat
import uwu.serenity.kittyconfig.serialization.ElementType
import uwu.serenity.kittyconfig.serialization.ElementType.COLLECTION
import uwu.serenity.kittyconfig.serialization.ElementType.ENUM
import uwu.serenity.kittyconfig.serialization.ElementType.OBJECT
import uwu.serenity.kittyconfig.serialization.ElementType.SERIALIZABLE
import uwu.serenity.kittyconfig.serialization.ElementType.UNDEFINED
import uwu.serenity.kittyconfig.serialization.KittyConfigSerialDescriptor
import uwu.serenity.kittyconfig.serialization.MemberAnnotationBuilder
import uwu.serenity.kittyconfig.serialization.StringConfigFormat
import uwu.serenity.kittyconfig.validation.getValidatorComments

internal class KittyConfigDescriptorBuilder(
    val serialName: String,
    val format: ConfigFormat,
    expectedElements: Int
) : MemberAnnotationBuilder() {
    /**
     * Starts at -1 so the first addElement writes slot 0; per-element calls made before any
     * addElement fail on the array index.
     */
    private var index = -1
    /**
     * Sentinel that build looks for to detect slots never given a name.
     */
    private val names = Array<String>(expectedElements) { "\$UNINITIALIZED" }
    private val types = Array<ElementType>(expectedElements) { ElementType.UNDEFINED }
    private val annotations = Array<List<Annotation>>(expectedElements) { emptyList() }
    private val validators = Array<List<Annotation>>(expectedElements) { emptyList() }
    private val comments = Array<String?>(expectedElements) { null }
    private var rootAnnotations: MutableList<Annotation>? = null

    fun addRootAnnotation(annotation: Annotation) {
        (rootAnnotations ?: mutableListOf<Annotation>().also { rootAnnotations = it }).add(annotation)
    }

    fun addElement(name: String, type: ElementType) {
        index++
        names[index] = name
        // An OBJECT whose descriptor is a map or list is stored as COLLECTION with the same
        // serializer, so formats can treat it apart from plain objects.
        types[index] = when {
            isCollectionObject(type) -> COLLECTION((type as SERIALIZABLE).serializer)
            else                     -> type
        }
    }

    private fun isCollectionObject(type: ElementType): Boolean =
        type is OBJECT && (type.descriptor.kind == StructureKind.MAP || type.descriptor.kind == StructureKind.LIST)

    @Deprecated("Use other overload instead", level = DeprecationLevel.HIDDEN)
    fun finishElement(baseComment: String, defaultCommentValue: Any?) =
        finishElement(baseComment, defaultCommentValue, false)

    fun finishElement(baseComment: String, defaultValue: Any?, isNullable: Boolean) {
        val type = types[index]
        // Lines come in a fixed order: base comment, enum choices, validator text, default; a null
        // default on a non-nullable element adds no default line.
        val commentLines = buildList {
            if (baseComment.isNotBlank()) {
                this += baseComment
            }
            if (type is ENUM) {
                this += type.descriptor.elementNames.joinToString(prefix = "Possible values: ")
            }
            if (validators[index].isNotEmpty()) {
                addAll(getValidatorComments(validators[index]))
            }
            if (defaultValue != null || isNullable) {
                if (defaultValue == null) {
                    this += "Default: null"
                }
                defaultValue?.let {
                    this += when {
                        // Enum defaults print their serial name, looked up by ordinal.
                        type is ENUM                                            -> "Default: ${type.descriptor.getElementName((it as Enum<*>).ordinal)}"
                        format is StringConfigFormat<*> && type is SERIALIZABLE -> {
                            val str = format.serialFormat.encodeToString(type.serializer as SerializationStrategy<Any?>, it)
                            "Default:${if (str.contains('\n')) "\n" else " "}$str"
                        }
                        else                                                    -> "Default: $it"
                    }
                }
            }
        }
        val comment = commentLines.joinToString("\n")

        // Blank comments are stored as null, but the hook below still gets the raw string.
        comments[index] = comment.ifBlank { null }
        // The hook runs with this builder as extension receiver, so annotations it emits attach to
        // the current element.
        format.run { additionalAnnotations(names[index], type, comment, annotations[index], validators[index]) }
    }

    fun addValidator(annotation: Annotation) {
        // Slots start as a shared empty list; the first addition swaps in an ArrayList.
        if (validators[index] !is ArrayList<*>)
            validators[index] = ArrayList()
        (validators[index] as ArrayList<Annotation>) += annotation
    }

    override fun addAnnotation(annotation: Annotation) {
        if (annotations[index] !is ArrayList<*>)
            annotations[index] = ArrayList()
        (annotations[index] as ArrayList<Annotation>) += annotation
    }

    fun build(): KittyConfigSerialDescriptor {
        // Adding fewer elements than expectedElements fails here; adding more fails earlier on the
        // array bound.
        require(!(names.contains("\$UNINITIALIZED") || types.contains(UNDEFINED))) { "Some elements missing name or type" }
        require(names.size == index + 1) { "Not all elements added ${names.size}" }

        return KittyConfigSerialDescriptor(
            serialName, rootAnnotations.orEmpty(), names, names.indices.associateBy { names[it] },
            annotations, validators, comments, types)
    }
}
