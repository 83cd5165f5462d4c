// Stand-in for Forge (host program, not rebuilt): only the members this project calls.
package net.minecraftforge.api.distmarker

enum class Dist { CLIENT, DEDICATED_SERVER }
