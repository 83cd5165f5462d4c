/*
 * Fixed chat texts, built once; the failure and refusal lines end in a colon, ahead of the details
 * that follow them.
 */
package uwu.serenity.kittyconfig.minecraft.sync

import net.minecraft.network.chat.Component

// Chat lines that ConfigSyncClient shows
val CONFIG_SYNC_FAILED: Component = Component.literal("Failed to sync configs from the server:")
val CONFIG_EDIT_DENIED: Component = Component.literal("You are not allowed to edit server configs")
val CONFIG_EDIT_FAILED: Component = Component.literal("The server refused the config edit:")
val CONFIG_EDIT_SUCCESS: Component = Component.literal("Server config edited")
