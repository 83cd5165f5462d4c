/*
 * Builds the accessor from the reified type argument's Java class.
 */
package uwu.serenity.kittyconfig.plugins

inline fun <reified I : Any> pluginExtensionAccessor(): PluginExtensionAccessor<I> = PluginExtensionAccessor(I::class.java)
