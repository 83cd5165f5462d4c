package uwu.serenity.kittyconfig.validation

import uwu.serenity.kittyconfig.Validator

/**
 * Makes sure that this collection has exactly [size] elements
 */
@Validator([Collection::class])
@Target(AnnotationTarget.TYPE)
@Retention(AnnotationRetention.BINARY)
public annotation class Size(val size: Int)
