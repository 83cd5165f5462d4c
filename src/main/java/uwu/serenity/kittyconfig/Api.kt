package uwu.serenity.kittyconfig

import kotlin.reflect.KClass

/**
 * Marks a config class; [id] names its file (a '/' in it makes sub-folders).
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Config(val id: String)

/**
 * Marks an annotation as a validator of values of the given [types].
 */
@Target(AnnotationTarget.ANNOTATION_CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Validator(val types: Array<KClass<*>>)
