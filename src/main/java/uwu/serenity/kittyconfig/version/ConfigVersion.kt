/*
 * Runtime class annotation carrying an integer config version number.
 */
package uwu.serenity.kittyconfig.version

import uwu.serenity.kittyconfig.util.InternalKittyConfigApi

@InternalKittyConfigApi
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ConfigVersion(val version: Int)
