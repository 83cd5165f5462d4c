package uwu.serenity.kittyconfig.util

import kotlin.RequiresOptIn

/**
 * Internal api made public purely for my own convenience.
 */
@RequiresOptIn(
  message = "This is internal api made public purely for my own convenience"
)
/**
 * Callers must opt in; using it without opting in fails to compile.
 */
annotation class InternalKittyConfigApi
