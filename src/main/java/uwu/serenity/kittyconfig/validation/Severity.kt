package uwu.serenity.kittyconfig.validation

/**
 * This is an enum used by [ValidationResult.Failed]
 * to determine whether to throw an exception about
 * the value being illegal, warn the user that it
 * was illegal or silently revert the value.
 */
public enum class Severity(
    /**
     * Whether to load a value if validation failed
     * and this severity is used.
     */
    val loadInvalidValue: Boolean
) {
    /**
     * If the value is wrong:
     * load the value anyways
     * and also print a warning
     */
    WARNING(true),
    /**
     * If the value is wrong:
     * revert back to the
     * default value and
     * print an error
     */
    ERROR(false),
    /**
     * If the value is wrong:
     * throw an exception and
     * do not crash, but instead
     * print its message
     */
    FATAL(false);
}
