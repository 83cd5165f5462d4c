package uwu.serenity.kittyconfig.validation

import uwu.serenity.kittyconfig.Validator

/**
 * Makes sure that the size of this collection is in a certain range
 */
@Validator([Collection::class])
@Target(AnnotationTarget.TYPE)
@Retention(AnnotationRetention.BINARY)
public annotation class SizeRange(val min: Int = Int.MIN_VALUE, val max: Int = Int.MAX_VALUE)
