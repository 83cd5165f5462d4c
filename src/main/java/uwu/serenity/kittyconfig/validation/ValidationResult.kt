package uwu.serenity.kittyconfig.validation

/**
 * This indicates the result of a [Validator]
 *
 * There can be multiple ways that the validator
 * determines what to do with non-validating values
 *
 * If a value does not validate:
 *
 * - It either gets replaced with a default/old value and a warning is displayed
 * - It does not get changed and a warning is displayed
 * - An exception is thrown that gets displayed and KittyConfig does NOT end the program
 */
sealed class ValidationResult {
    data object Passed : ValidationResult()
    data class Failed(
        /**
         * What action to take about a value
         * that failed the validation
         *
         * @see Severity
         */
        val severity: Severity,
        /**
         * The message that gets shown to
         * the user
         */
        val message: String,
    ) : ValidationResult()

    /**
     * Passed always allows setting the field. FATAL throws, WARNING returns true so the invalid
     * value is kept, and ERROR returns false so the field is not set.
     */
    @PublishedApi
    internal fun canSetFieldThrowIfError(): Boolean = when (this) {
        is Failed -> when (this.severity) {
            Severity.FATAL -> throw ValidationException(this)
            else -> this.severity.loadInvalidValue
        }

        else -> true
    }
}
