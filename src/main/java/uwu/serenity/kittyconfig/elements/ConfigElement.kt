/*
 * Base for the nodes of the config tree. Each element reads its type, name, annotations and
 * comment from its parent's descriptor at indexInParent when it is constructed. It keeps a link to
 * its enclosing category so that path can walk up the tree.
 */
package uwu.serenity.kittyconfig.elements

import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.serialization.ElementType
import uwu.serenity.kittyconfig.serialization.KittyConfigSerialDescriptor

sealed class ConfigElement(val root: KittyConfig, val category: ConfigCategory?, parentDescriptor: KittyConfigSerialDescriptor, @JvmField protected val indexInParent: Int) {
    /**
     * Root first: for field "b" in category "a", the path is "a", "b".
     */
    val path: Array<out String> by lazy {
        buildList {
            // Walks leaf first through the category links until it reaches the null category, then
            // reverses the names so the root comes first.
            var element: ConfigElement? = this@ConfigElement
            while(element != null) {
                add(element.name)
                element = element.category
            }
        }.asReversed().toTypedArray()
    }

    /**
     * Read once at construction and held as a plain value afterwards.
     */
    val type: ElementType = parentDescriptor.getElementType(indexInParent)
    val name: String = parentDescriptor.getElementName(indexInParent)
    val annotations: List<Annotation> = parentDescriptor.getElementAnnotations(indexInParent)
    val comment: String? = parentDescriptor.getElementComment(indexInParent)
}
