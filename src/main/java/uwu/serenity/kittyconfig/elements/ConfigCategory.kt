/*
 * Exposes one level of a config tree whose layout comes from a serializer's descriptor. Each
 * element index maps to a child that is built on first access and stored in childrenCache, so
 * later lookups return the same object. Index and name getters all route through get,
 * getFieldUnchecked and getCategory, which pick the child kind from the descriptor's element type.
 * The iterables and toString walk every index through get, so they build every child.
 */
package uwu.serenity.kittyconfig.elements

import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.serialization.ElementType
import uwu.serenity.kittyconfig.serialization.KittyConfigSerialDescriptor
import uwu.serenity.kittyconfig.serialization.KittyConfigSerializer
import uwu.serenity.kittyconfig.serialization.internal.impl
import uwu.serenity.kittyconfig.util.checkIndexIsField

class ConfigCategory(root: KittyConfig, category: ConfigCategory?, indexInParent: Int, parentDescriptor: KittyConfigSerialDescriptor, val serializer: KittyConfigSerializer) : ConfigElement(root, category, parentDescriptor, indexInParent) {
    /**
     * One slot per descriptor element, null until that child is first requested; nothing here
     * clears a slot once it is filled.
     */
    private val childrenCache = arrayOfNulls<ConfigElement>(serializer.descriptor.elementsCount)

    val elements: Iterable<ConfigElement>
        get() = Iterable {
            iterator {
                for (i in 0 until serializer.descriptor.elementsCount) {
                    this@ConfigCategory[i]?.let { yield(it) }
                }
            }
        }
    val fields: Iterable<ConfigField<*>>
        get() = Iterable {
            iterator<ConfigField<*>> {
                for (i in 0 until serializer.descriptor.elementsCount) {
                    this@ConfigCategory[i]?.let { if (it is ConfigField<*>) yield(it) }
                }
            }
        }
    val categories: Iterable<ConfigCategory>
        get() = Iterable {
            iterator<ConfigCategory> {
                for (i in 0 until serializer.descriptor.elementsCount) {
                    this@ConfigCategory[i]?.let { if (it is ConfigCategory) yield(it) }
                }
            }
        }

    /**
     * Index -1 returns null, which is what the name overloads pass on when the name lookup yields
     * -1. Otherwise a cached child wins; if none is cached, CATEGORY elements go to getCategory
     * and any other type goes to getFieldUnchecked.
     */
    operator fun get(index: Int): ConfigElement? {
        if (index == -1) return null
        return childrenCache[index]
            ?: if (serializer.descriptor.getElementType(index) is ElementType.CATEGORY) getCategory(index) else getFieldUnchecked(index)
    }

    operator fun get(name: String): ConfigElement? {
        return get(serializer.descriptor.getElementIndex(name))
    }

    fun getFieldUnchecked(index: Int): ConfigField<*>? {
        if (index == -1) return null
        // A cached category at this index does not match, so control falls through to the
        // descriptor check.
        return if (childrenCache[index] is ConfigField<*>) {
            childrenCache[index] as ConfigField<*>
        } else {
            if (serializer.descriptor.checkIndexIsField(index)) {
                // Fields are always built as ConfigField<Any> over the serializer's impl, so typed
                // access depends on the check in getField.
                ConfigField<Any>(root, this, serializer.impl, index).also { childrenCache[index] = it }
            } else null
        }
    }

    inline fun <reified T> getField(index: Int): ConfigField<T>? {
        val field = getFieldUnchecked(index) ?: return null
        // When the stored element type differs from ElementType.of<T>(), null is returned, so the
        // unchecked cast below only runs on a matching type.
        if (field.type != ElementType.of<T>()) return null
        return field as ConfigField<T>
    }

    fun getCategory(index: Int): ConfigCategory? {
        if (index == -1) return null
        val desc = serializer.descriptor
        return childrenCache[index] as? ConfigCategory
            ?: (desc.getElementType(index) as? ElementType.CATEGORY)?.let {
                // The child reads its own name and type from this category's descriptor at index,
                // and uses the category element's serializer for its own children.
                ConfigCategory(root, this, index, desc, it.serializer).also { category -> childrenCache[index] = category }
            }
    }

    inline fun <reified T> getField(key: String): ConfigField<T>? {
        val index = serializer.descriptor.getElementIndex(key)
        val field = getFieldUnchecked(index) ?: return null
        if (field.type != ElementType.of<T>()) return null
        return field as ConfigField<T>
    }

    fun getFieldUnchecked(key: String): ConfigField<*>? {
        return getFieldUnchecked(serializer.descriptor.getElementIndex(key))
    }

    fun getCategory(key: String): ConfigCategory? {
        return getCategory(serializer.descriptor.getElementIndex(key))
    }

    override fun toString(): String {
        return buildString {
            append("$name {").append('\n')
            fields.forEach {
                append(" ").append(it).append('\n')
            }
            categories.forEach {
                // Turning each newline into a newline plus a space indents the nested output one
                // level.
                append(it.toString().replace("\n", "\n ")).append('\n')
            }
            append("}").append('\n')
        }
    }
}
