/*
 * Sorts config elements by the kind of their serial descriptor and gives them equality and
 * readable names. ElementType.of maps enums to ENUM, lists and maps to COLLECTION, other
 * structures to OBJECT, and everything else to SERIALIZABLE. Nested config objects are wrapped as
 * CATEGORY.
 */
package uwu.serenity.kittyconfig.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.elementDescriptors
import kotlin.reflect.typeOf

/**
 * What a config element holds. Two types are equal when they are of the same kind with equal
 * descriptors.
 */
sealed class ElementType {
    abstract val descriptor: SerialDescriptor

    open class SERIALIZABLE(val serializer: KSerializer<*>) : ElementType() {
        override val descriptor: SerialDescriptor get() = serializer.descriptor
    }

    /**
     * Equality compares the concrete class too, so an OBJECT and a SERIALIZABLE over one
     * descriptor are not equal.
     */
    class OBJECT(serializer: KSerializer<*>) : SERIALIZABLE(serializer)
    class COLLECTION(serializer: KSerializer<*>) : SERIALIZABLE(serializer)
    class ENUM(serializer: KSerializer<*>) : SERIALIZABLE(serializer)

    class CATEGORY(val serializer: KittyConfigSerializer) : ElementType() {
        override val descriptor: SerialDescriptor get() = serializer.descriptor
    }

    /**
     * Its descriptor throws, so hashCode and toString are overridden; equals never reaches it,
     * because identity or the class check settles every comparison first.
     */
    object UNDEFINED : ElementType() {
        override val descriptor: SerialDescriptor get() = error("Undefined element type")
        override fun hashCode(): Int = 0
        override fun toString(): String = "UNDEFINED"
    }

    override fun equals(other: Any?): Boolean = this === other ||
        other is ElementType && other::class == this::class && other.descriptor == descriptor

    override fun hashCode(): Int = descriptor.hashCode()

    override fun toString(): String = descriptor.readableName()

    companion object {
        inline fun <reified T> of(): ElementType = of(serializerOrContextualResolveTypeArgs(typeOf<T>()))

        // LIST and MAP are matched before the general StructureKind branch; reversed, collections
        // would come out as OBJECT.
        fun of(serializer: KSerializer<*>): ElementType = when (serializer.descriptor.kind) {
            SerialKind.ENUM -> ENUM(serializer)
            StructureKind.LIST, StructureKind.MAP -> COLLECTION(serializer)
            is StructureKind -> OBJECT(serializer)
            else -> SERIALIZABLE(serializer)
        }

        private fun SerialDescriptor.readableName(): String {
            val name = when (kind) {
                // For example, a List of nullable Int reads "List<Int?>" and a map of String to
                // Int reads "Map<String, Int>".
                StructureKind.LIST -> "List<${elementDescriptors.first().readableName()}>"
                StructureKind.MAP -> elementDescriptors.joinToString(prefix = "Map<", postfix = ">") { it.readableName() }
                else -> serialName.removeSuffix("?").substringAfterLast('.')
            }
            return if (isNullable) "$name?" else name
        }
    }
}
