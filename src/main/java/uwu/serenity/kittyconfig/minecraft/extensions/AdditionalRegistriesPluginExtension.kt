package uwu.serenity.kittyconfig.minecraft.extensions

import kotlin.reflect.KClass
import net.minecraft.core.Registry
import net.minecraft.resources.ResourceKey
import uwu.serenity.kittyconfig.plugins.pluginExtensionAccessor

/**
 * A plugin extension that declares the registry of an element class, so that tag keys of that
 * class can be read (TagKeySerializer).
 */
interface AdditionalRegistriesPluginExtension {
    class Context internal constructor(private val map: MutableMap<KClass<*>, ResourceKey<out Registry<*>>>) {
        fun <T : Any> register(klass: KClass<T>, registry: ResourceKey<out Registry<T>>) {
            map[klass] = registry
        }
    }

    fun Context.additionalRegistries()
}

private val extensions by pluginExtensionAccessor<AdditionalRegistriesPluginExtension>()

/** Element class → registry key, from every plugin that implements the extension. */
val registryMap: Map<KClass<*>, ResourceKey<out Registry<*>>> by lazy {
    buildMap {
        val context = AdditionalRegistriesPluginExtension.Context(this)
        extensions.forEach { with(it) { context.additionalRegistries() } }
    }
}
