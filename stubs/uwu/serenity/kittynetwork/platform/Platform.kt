// Stand-in for the maker's networking library (not served): a small working replacement written
// from its callers. Every packet is encoded to bytes and decoded again before its handler runs.
package uwu.serenity.kittynetwork.platform

import net.minecraft.resources.ResourceLocation

fun createResourceLocation(namespace: String, path: String) = ResourceLocation(namespace, path)
