package uwu.serenity.kittyconfig.validation

import java.math.BigInteger
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target
import uwu.serenity.kittyconfig.Validator

/**
 * Makes sure that this number is in a certain range
 */
@Validator([Byte::class, Short::class, Int::class, Long::class, Float::class, BigInteger::class])
@Target(AnnotationTarget.TYPE)
@Retention(AnnotationRetention.BINARY)
public annotation class Range(val min: Long = Long.MIN_VALUE, val max: Long = Long.MAX_VALUE)
