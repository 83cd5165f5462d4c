/*
 * Helpers for writing validators: the assert builders return Passed or a Failed with the given
 * severity, and or/and combine results, merging two failures by keeping the higher severity and
 * joining their messages with a newline.
 */
package uwu.serenity.kittyconfig.validation

import uwu.serenity.kittyconfig.util.ValidatorDsl

internal fun getValidatorComments(validators: List<Annotation>) =
    validators
        .mapNotNull {
            // Annotations with no registered entry or no comment factory are dropped, so the
            // result can be shorter than the input.
            @Suppress("UNCHECKED_CAST") val entry = Validations[it.annotationClass.java] as? Validations.Entry<Annotation>
            entry?.commentFactory?.invoke(it)
        }

@ValidatorDsl
public inline fun assert(expression: Boolean, severity: Severity = Severity.ERROR, errorMessage: () -> String): ValidationResult =
    if (expression) ValidationResult.Passed else ValidationResult.Failed(severity, errorMessage())

@ValidatorDsl
public inline fun assertNotNull(value: Any?, severity: Severity = Severity.ERROR, errorMessage: () -> String = { "Value must not be null" }): ValidationResult =
    if (value != null) ValidationResult.Passed else ValidationResult.Failed(severity, errorMessage())

@ValidatorDsl
public inline fun assertEqual(
    one: Any?,
    two: Any?,
    severity: Severity = Severity.ERROR,
    errorMessage: () -> String = { "$one does not equal $two" }
): ValidationResult =
    if (one == two) ValidationResult.Passed else ValidationResult.Failed(severity, errorMessage())

/**
 * maxOf follows the enum's declaration order WARNING < ERROR < FATAL, so WARNING + FATAL gives
 * FATAL carrying both messages.
 */
public operator fun ValidationResult.Failed.plus(other: ValidationResult.Failed): ValidationResult.Failed =
    ValidationResult.Failed(maxOf(this.severity, other.severity), "${this.message}\n${other.message}")

/**
 * Passes if either side passes; only two failures yield a merged failure.
 */
@ValidatorDsl
public infix fun ValidationResult.or(other: ValidationResult): ValidationResult =
    if (this is ValidationResult.Failed && other is ValidationResult.Failed)
        this + other
    else ValidationResult.Passed

/**
 * Fails if either side fails, returning the single failure as is or merging both.
 */
@ValidatorDsl
public infix fun ValidationResult.and(other: ValidationResult): ValidationResult =
    if (this is ValidationResult.Failed && other is ValidationResult.Failed)
        this + other
    else if (this is ValidationResult.Failed)
        this
    else if (other is ValidationResult.Failed)
        other
    else ValidationResult.Passed
