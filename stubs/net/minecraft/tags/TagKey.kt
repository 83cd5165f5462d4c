// Stand-in for Minecraft (host program, not rebuilt): only the members this project calls.
package net.minecraft.tags

import net.minecraft.core.Registry
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation

data class TagKey<T>(val registry: ResourceKey<out Registry<T>>, private val location: ResourceLocation) {
    fun location(): ResourceLocation = location

    companion object {
        @JvmStatic
        fun <T> create(registry: ResourceKey<out Registry<T>>, location: ResourceLocation): TagKey<T> = TagKey(registry, location)
    }
}
