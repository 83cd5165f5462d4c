package uwu.serenity.kittyconfig.plugins

import java.util.ServiceLoader

/**
 * KittyConfig plugin list, in order of priority
 */
@JvmField
public val Plugins: List<KittyConfigPlugin> = ServiceLoader.load(KittyConfigPlugin::class.java).sortedBy(KittyConfigPlugin::priority).asReversed()
