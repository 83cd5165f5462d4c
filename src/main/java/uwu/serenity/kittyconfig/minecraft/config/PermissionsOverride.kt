package uwu.serenity.kittyconfig.minecraft.config

import kotlinx.serialization.Serializable

/**
 * An entry of KittyConfigConfig.overrides, which is not yet implemented.
 */
@Serializable
class PermissionsOverride
