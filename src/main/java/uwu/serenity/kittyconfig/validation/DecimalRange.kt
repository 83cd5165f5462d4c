package uwu.serenity.kittyconfig.validation

import uwu.serenity.kittyconfig.Validator

/**
 * Makes sure that this decimal number is in a certain range
 */
@Validator([Float::class, Double::class])
@Target(AnnotationTarget.TYPE)
@Retention(AnnotationRetention.BINARY)
public annotation class DecimalRange(val min: Double = -Double.MAX_VALUE, val max: Double = Double.MAX_VALUE)
