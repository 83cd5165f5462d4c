/*
 * Defines a DSL marker that limits implicit receivers in nested validator builder scopes.
 */
package uwu.serenity.kittyconfig.util

import kotlin.DslMarker

@DslMarker
annotation class ValidatorDsl
