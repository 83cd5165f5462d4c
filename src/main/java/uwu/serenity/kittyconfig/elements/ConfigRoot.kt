/*
 * Wraps the elements of a KittyConfig's serializer descriptor as ConfigField and ConfigCategory
 * objects, building each on first request and storing it in a per-config cache array at its
 * descriptor element index. Name lookups turn a name into an index through the descriptor, then
 * use the index-based accessors. Index lookups choose category or field from the descriptor's
 * element type. The three iterables go through get for every descriptor index.
 */
package uwu.serenity.kittyconfig.elements

import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.impl
import uwu.serenity.kittyconfig.serializer
import uwu.serenity.kittyconfig.serialization.ElementType
import uwu.serenity.kittyconfig.serialization.internal.impl
import uwu.serenity.kittyconfig.util.checkIndexIsField

val KittyConfig.elements: Iterable<ConfigElement>
    get() = object : Iterable<ConfigElement> {
        override fun iterator(): Iterator<ConfigElement> = iterator {
            for (i in 0 until serializer.descriptor.elementsCount) {
                // Indices with no element are skipped by continue, so the sequence can be shorter
                // than elementsCount; every iterator() call starts a new lazy walk.
                yield(get(i) ?: continue)
            }
        }
    }

val KittyConfig.fields: Iterable<ConfigField<*>>
    get() = object : Iterable<ConfigField<*>> {
        override fun iterator(): Iterator<ConfigField<*>> = iterator {
            for (i in 0 until serializer.descriptor.elementsCount) {
                // The as? cast drops categories, so only field elements are yielded.
                yield(get(i) as? ConfigField<*> ?: continue)
            }
        }
    }

val KittyConfig.categories: Iterable<ConfigCategory>
    get() = object : Iterable<ConfigCategory> {
        override fun iterator(): Iterator<ConfigCategory> = iterator {
            for (i in 0 until serializer.descriptor.elementsCount) {
                yield(get(i) as? ConfigCategory ?: continue)
            }
        }
    }

fun KittyConfig.getFieldUnchecked(idx: Int): ConfigField<*>? {
    if (!serializer.descriptor.checkIndexIsField(idx)) return null
    // A cached entry is reused only if it is a field; otherwise a new ConfigField is stored, so
    // repeated calls for the same index return one instance.
    return elementCache[idx] as? ConfigField<*> ?: ConfigField<Any>(this, null, serializer.impl, idx).also { elementCache[idx] = it }
}

inline fun <reified T : Any?> KittyConfig.getField(index: Int): ConfigField<T>? {
    // The element type must match T exactly before anything is built or cached; the later cast
    // cannot check T because generics are erased.
    if (serializer.descriptor.getElementType(index) != ElementType.of<T>()) return null
    return getFieldUnchecked(index) as? ConfigField<T>
}

fun KittyConfig.getCategory(idx: Int): ConfigCategory? {
    // An index of -1 is treated as no element.
    if (idx == -1) return null
    val desc = serializer.descriptor
    (elementCache[idx] as? ConfigCategory)?.let { return@getCategory it }
    // Non-category indices return null and leave the cache unchanged.
    val type = desc.getElementType(idx) as? ElementType.CATEGORY ?: return null
    return ConfigCategory(this, null, idx, desc, type.serializer)
        .also { elementCache[idx] = it }
}

fun KittyConfig.getCategory(name: String): ConfigCategory? = getCategory(serializer.descriptor.getElementIndex(name))

inline fun <reified T : Any?> KittyConfig.getField(name: String): ConfigField<T>? {
    val index = serializer.descriptor.getElementIndex(name)
    return if (serializer.descriptor.getElementType(index) != ElementType.of<T>()) null else getFieldUnchecked(index) as? ConfigField<T>
}

fun KittyConfig.getFieldUnchecked(name: String): ConfigField<*>? = getFieldUnchecked(serializer.descriptor.getElementIndex(name))

operator fun KittyConfig.get(key: String): ConfigElement? = get(serializer.descriptor.getElementIndex(key))

operator fun KittyConfig.get(index: Int): ConfigElement? {
    if (index == -1) return null
    return elementCache[index]
        ?: if (serializer.descriptor.getElementType(index) is ElementType.CATEGORY) getCategory(index) else getFieldUnchecked(index)
}

operator fun KittyConfig.get(vararg path: String): ConfigElement? {
    // A single name is resolved at the top level, so it may give a field; longer paths must start
    // with a category.
    if (path.size == 1) return this[path[0]]
    var element: ConfigElement? = getCategory(path[0])
    for (i in 1 until path.size) {
        // Descent stops at the first null or non-category, and that element is returned as the
        // result.
        if (element !is ConfigCategory) break
        element = element[path[i]]
    }
    return element
}

// Lazily created elements, indexed by their descriptor element index
@Suppress("UNCHECKED_CAST")
private val KittyConfig.elementCache: Array<ConfigElement?>
    get() = impl.`kittyConfigImpl$elementCache` as Array<ConfigElement?>
