package uwu.serenity.kittyconfig.plugins

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Accessor for a specific KittyConfig extension type across active plugins
 */
public class PluginExtensionAccessor<I : Any> @PublishedApi internal constructor(private val clazz: Class<I>) : ReadOnlyProperty<Any?, List<I>> {
  /**
   * Filtered once on first read, keeping Plugins order; later reads return this same list.
   */
  private val cached: List<I> by lazy { Plugins.filterIsInstance(clazz) }
  override operator fun getValue(thisRef: Any?, property: KProperty<*>): List<I> = cached
}
