package uwu.serenity.kittyconfig.minecraft

import kotlinx.serialization.SerialInfo

/**
 * Marks properties or classes whose changes require a restart to apply.
 */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.CLASS)
@SerialInfo
annotation class RequiresRestart
