/*
 * Minecraft-side entry point that logs under the mod id and, in init, loads the mod's own config
 * before forcing ConfigSync's object initialization.
 */
package uwu.serenity.kittyconfig.minecraft

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import uwu.serenity.kittyconfig.load
import uwu.serenity.kittyconfig.minecraft.config.KittyConfigConfig
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync
import uwu.serenity.kittyconfig.util.InternalKittyConfigApi

@InternalKittyConfigApi
object KittyConfigMc : Logger by LoggerFactory.getLogger(MODID) {
    fun init() {
        KittyConfigConfig.load()
        // touching ConfigSync triggers its initialization
        ConfigSync
    }
}

/**
 * Also used as the logger name for KittyConfigMc.
 */
@InternalKittyConfigApi
const val MODID = "kittyconfig"
