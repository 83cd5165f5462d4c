@file:JvmName("KittyConfigMcPluginKt")

package uwu.serenity.kittyconfig.minecraft

import net.minecraft.world.level.storage.LevelResource

import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.minecraft.util.mapBacked

/**
 * True only when the config's class itself carries LevelConfig.
 */
val KittyConfig.isPerWorld by mapBacked { it::class.java.isAnnotationPresent(LevelConfig::class.java) }

// Creates a LevelResource through its non-public constructor
internal fun LevelResource(id: String): LevelResource =
    LevelResource::class.java.getDeclaredConstructor(String::class.java).apply {
        // Required because the constructor is not public; newInstance would otherwise throw.
        isAccessible = true
    }.newInstance(id)
