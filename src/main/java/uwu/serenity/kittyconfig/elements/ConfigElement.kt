package uwu.serenity.kittyconfig.elements

import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.serialization.ElementType
import uwu.serenity.kittyconfig.serialization.KittyConfigSerialDescriptor

sealed class ConfigElement(val root: KittyConfig, val category: ConfigCategory?, parentDescriptor: KittyConfigSerialDescriptor, @JvmField protected val indexInParent: Int) {
    /**
     * Built from this element up to the root, so the order is leaf first. For field "b" in
     * category "a", the path starts "b", "a".
     */
    val path: Array<out String> by lazy {
        buildList {
            var element: ConfigElement? = this@ConfigElement
            while(element != null) {
                add(element.name)
                element = element.category
            }
        }.toTypedArray()
    }

    /**
     * Read once from the parent descriptor at construction and not refreshed afterwards.
     */
    val type: ElementType = parentDescriptor.getElementType(indexInParent)
    val name: String = parentDescriptor.getElementName(indexInParent)
    val annotations: List<Annotation> = parentDescriptor.getElementAnnotations(indexInParent)
    val comment: String? = parentDescriptor.getElementComment(indexInParent)
}
