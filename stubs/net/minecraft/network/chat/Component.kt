// Stand-in for Minecraft (host program, not rebuilt): only the members this project calls.
package net.minecraft.network.chat

import net.minecraft.ChatFormatting

/** Chat text: its own text followed by its siblings'; [string] is what a player reads. */
class Component private constructor(private val text: String) {
    private val siblings = mutableListOf<Component>()
    var style: ChatFormatting? = null
        private set

    val string: String get() = text + siblings.joinToString("") { it.string }

    fun append(sibling: Component): Component = apply { siblings += sibling }
    fun append(text: String): Component = append(literal(text))
    fun withStyle(format: ChatFormatting): Component = apply { style = format }
    fun m_7220_(sibling: Component) = append(sibling)
    fun m_130946_(text: String) = append(text)
    fun m_130940_(format: ChatFormatting) = withStyle(format)

    override fun toString() = string

    companion object {
        @JvmStatic
        fun literal(text: String) = Component(text)
        @JvmStatic
        fun m_237113_(text: String) = literal(text)
        @JvmStatic
        fun m_237119_() = literal("")
    }
}
