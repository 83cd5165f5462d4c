/*
 * Marks String types for the resource-location check registered in KittyConfigMcPlugin.
 */
package uwu.serenity.kittyconfig.minecraft

import uwu.serenity.kittyconfig.Validator

@Target(AnnotationTarget.TYPE)
@Retention(AnnotationRetention.RUNTIME)
@Validator(types = [String::class])
annotation class ValidResourceLocation
