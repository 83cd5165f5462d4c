// Stand-in for Minecraft (host program, not rebuilt): only the members this project calls.
package net.minecraft

enum class ChatFormatting { YELLOW, RED, DARK_RED }
