/*
 * Registers the built-in validators, each pairing an annotation type with comment text and a check
 * on values of one type. Every check returns Passed or a Failed with ERROR severity and a message
 * naming the broken bound, pattern or size.
 */
package uwu.serenity.kittyconfig.validation

internal fun ValidatorRegistrar.registerBuiltinValidators() {
  register<Range> {
    // With min at Long.MIN_VALUE and max 10 the comment is "Max: 10"; the full range appears only
    // when neither bound sits at its extreme.
    comment { range ->
      if (range.min == Long.MIN_VALUE) "Max: ${range.max}"
      else if (range.max == Long.MAX_VALUE) "Min: ${range.min}"
      else "Range: ${range.min} ~ ${range.max}"
    }
    // Comparison goes through toLong, so a fraction is truncated first: 5.9 against max 5 passes.
    validation<Number> { options, value ->
      if (value.toLong() < options.min) {
        ValidationResult.Failed(Severity.ERROR, "$value is below the minimum allowed value ${options.min}")
      } else if (value.toLong() > options.max) {
        ValidationResult.Failed(Severity.ERROR, "$value is above the maximum allowed value ${options.max}")
      } else {
        ValidationResult.Passed
      }
    }
  }

  register<DecimalRange> {
    comment {
      // -Double.MAX_VALUE serves as the open lower bound, because Double.MIN_VALUE is the smallest
      // positive value.
      if (it.min == -Double.MAX_VALUE) "Max: ${it.max}"
      else if (it.max == Double.MAX_VALUE) "Min: ${it.min}"
      else "Range: ${it.min} ~ ${it.max}"
    }
    // Both bound results are always built and then joined with ValidationResult's and. NaN fails
    // both comparisons, so it yields two Failed results.
    validation<Number> { options, value ->
      (if (value.toDouble() >= options.min) ValidationResult.Passed else ValidationResult.Failed(Severity.ERROR, "$value is below the minimum allowed value ${options.min}")) and
        (if (value.toDouble() <= options.max) ValidationResult.Passed else ValidationResult.Failed(Severity.ERROR, "$value is above the maximum allowed value ${options.max}"))
    }
  }

  register<Pattern> {
    comment = "Pattern: {value}"
    // matches needs the whole sequence to fit the pattern, and the Regex is compiled anew on each
    // call.
    validation<CharSequence> { options, value ->
      if (value.matches(options.value.toRegex())) ValidationResult.Passed else ValidationResult.Failed(Severity.ERROR, "String \"$value\" does not match pattern ${options.value}")
    }
  }

  register<Size> {
    comment = "Must contain exactly {size} elements"
    validation<Collection<*>> { options, value ->
      if (value.size == options.size) ValidationResult.Passed else ValidationResult.Failed(Severity.ERROR, "Expected ${options.size} elements got ${value.size}")
    }
  }

  register<SizeRange> {
    comment {
      "Can contain " + (if (it.min == Int.MIN_VALUE) "at most ${it.max}"
        else if (it.max == Int.MAX_VALUE) "at least ${it.min}"
        else "between ${it.min} and ${it.max}") +
        " elements"
    }
    // Both bounds are inclusive, so min 2 and max 4 accept sizes 2, 3 and 4.
    validation<Collection<*>> { options, value ->
      if (options.min <= value.size && value.size <= options.max) ValidationResult.Passed
      else ValidationResult.Failed(Severity.ERROR, "Expected between ${options.min} and ${options.max} elements got ${value.size}")
    }
  }
}
