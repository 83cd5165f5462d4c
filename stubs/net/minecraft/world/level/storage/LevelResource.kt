// Stand-in for Minecraft (host program, not rebuilt): only the members this project calls.
package net.minecraft.world.level.storage

/** A folder inside the world folder. */
class LevelResource private constructor(val id: String)
