package uwu.serenity.kittyconfig.minecraft

import kotlinx.serialization.SerialInfo

/**
 * Makes a config per-world: on the client it is stored in the world's config directory.
 *
 * This automatically implies [SyncToClient] with the given [syncOptions].
 */
@Target(AnnotationTarget.CLASS)
@SerialInfo
annotation class LevelConfig(val syncOptions: SyncToClient = SyncToClient())
