/*
 * Declares a marker annotation for classes and properties that is kept only in source and is
 * absent from class files.
 */
package uwu.serenity.kittyconfig.util

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY)
annotation class DoNotStaticify
