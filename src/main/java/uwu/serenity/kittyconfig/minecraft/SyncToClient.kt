package uwu.serenity.kittyconfig.minecraft

import kotlinx.serialization.SerialInfo

/**
 * Applied to config classes, makes them sync to the client.
 * @param disconnectOnError If syncing this config to the client fails, the client will be disconnected
 */
@Target(AnnotationTarget.CLASS)
@SerialInfo
annotation class SyncToClient(val disconnectOnError: Boolean = false)
