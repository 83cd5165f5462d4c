package uwu.serenity.kittyconfig.validation

import uwu.serenity.kittyconfig.Validator

/**
 * Makes sure that this string matches the regular expression [value] as a whole
 */
@Validator([String::class])
@Target(AnnotationTarget.TYPE)
@Retention(AnnotationRetention.BINARY)
public annotation class Pattern(val value: String)
