/*
 * Marks APIs that need opt-in, reported as a warning rather than an error.
 */
package uwu.serenity.kittyconfig.util

import kotlin.RequiresOptIn

@RequiresOptIn(level = RequiresOptIn.Level.WARNING, message = "This api is unstable and may change without notice")
annotation class UnstableKittyConfigApi
