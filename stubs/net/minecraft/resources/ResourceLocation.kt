// Stand-in for Minecraft (host program, not rebuilt): only the members this project calls.
package net.minecraft.resources

import net.minecraft.core.Registry

/** A namespaced id, "namespace:path"; the namespace defaults to "minecraft". */
data class ResourceLocation(val namespace: String, val path: String) {
    init {
        require(NAMESPACE.matches(namespace) && PATH.matches(path)) { "Non [a-z0-9_.-] character in resource location $namespace:$path" }
    }

    override fun toString() = "$namespace:$path"

    companion object {
        private val NAMESPACE = Regex("[a-z0-9_.-]*")
        private val PATH = Regex("[a-z0-9_./-]*")

        /** Null for a malformed id. */
        @JvmStatic
        fun tryParse(id: String): ResourceLocation? {
            val colon = id.indexOf(':')
            val namespace = if (colon > 0) id.substring(0, colon) else "minecraft"
            val path = id.substring(colon + 1)
            return runCatching { ResourceLocation(namespace, path) }.getOrNull()
        }

        @JvmStatic
        fun m_135820_(id: String): ResourceLocation? = tryParse(id)
    }
}

/** The key of a registry (or of an entry in one). */
class ResourceKey<T> private constructor(val location: ResourceLocation) {
    override fun toString() = "ResourceKey[$location]"

    companion object {
        @JvmStatic
        fun <T> createRegistryKey(location: ResourceLocation): ResourceKey<Registry<T>> = ResourceKey(location)
    }
}
