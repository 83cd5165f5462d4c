/*
 * Wraps a failed validation result as an exception; resultOrThrow throws itself for FATAL,
 * otherwise reports whether the invalid value loads.
 */
package uwu.serenity.kittyconfig.validation

public class ValidationException(message: String, public val severity: Severity) : Exception(message) {
    public constructor(result: ValidationResult.Failed) : this(result.message, result.severity)

    public val resultOrThrow: Boolean
        get() {
            if (severity == Severity.FATAL) {
                throw this
            }
            return severity.loadInvalidValue
        }
}
