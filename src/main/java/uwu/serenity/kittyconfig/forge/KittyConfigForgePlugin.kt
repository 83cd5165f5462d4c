/*
 * Builds the Forge Minecraft plugin from Forge's config directory and whether this runs on the
 * physical client.
 */
package uwu.serenity.kittyconfig.forge

import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.loading.FMLEnvironment
import net.minecraftforge.fml.loading.FMLPaths
import uwu.serenity.kittyconfig.minecraft.KittyConfigMcPlugin

class KittyConfigForgePlugin : KittyConfigMcPlugin(
    FMLPaths.CONFIGDIR.get(),
    Dist.CLIENT == FMLEnvironment.dist
)
