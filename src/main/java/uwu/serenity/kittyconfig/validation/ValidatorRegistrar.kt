/*
 * Collects validator definitions per annotation class into a shared map through a DSL. The reified
 * register creates a Builder, runs the caller's block on it, then passes it to the internal
 * register. That register requires the annotation class to carry Validator, copies that
 * annotation's types onto the builder and rejects a second registration of the same class. Each
 * Builder stays in the map until build turns its comment factory, validation function and types
 * into a Validations.Entry.
 */
package uwu.serenity.kittyconfig.validation

import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import uwu.serenity.kittyconfig.Validator
import uwu.serenity.kittyconfig.util.ValidatorDsl

@ValidatorDsl
class ValidatorRegistrar internal constructor(
    private val map: MutableMap<Class<out Annotation>, Builder<*>>
) {
    @ValidatorDsl
    inline fun <reified A : Annotation> register(
        builder: Builder<A>.() -> Unit
    ) {
        val b = Builder(A::class)
        builder(b)
        register(A::class.java, b)
    }

    @PublishedApi
    internal fun register(klass: Class<out Annotation>, entry: Builder<*>) {
        // Only annotation classes that carry Validator at runtime are accepted; any other throws.
        val validator = klass.getAnnotation(Validator::class.java) ?: throw IllegalArgumentException(
            "Annotation $klass is not a validator"
        )

        entry.types = validator.types.toList()

        if (map.containsKey(klass)) {
            throw IllegalArgumentException("Annotation $klass is already registered")
        }

        map[klass] = entry
    }

    @ValidatorDsl
    inner class Builder<A : Annotation> @PublishedApi internal constructor(private val klass: KClass<A>) {
        internal lateinit var types: List<KClass<*>>
        private var commentFactory: ((A) -> String)? = null

        /**
         * Lateinit: build throws unless validation was called first.
         */
        private lateinit var validator: (A, Any?) -> ValidationResult

        // Write-only; "{property}" placeholders are filled from the annotation's property values
        var comment: String
            get() = throw IllegalStateException("DSL builder value doesn't return anything you idiot")
            set(value) {
                val props = klass.declaredMemberProperties
                // Example: with a property max and comment "at most {max}", an annotation with max
                // = 5 yields "at most 5"; text without braces is returned as is.
                if (props.isNotEmpty() && Regex("\\{.*}").containsMatchIn(value)) {
                    commentFactory =
                        { ann -> props.fold(value) { str, prop -> str.replace("{${prop.name}}", "${prop.get(ann)}") } }
                } else {
                    commentFactory = { value }
                }
            }

        fun comment(commentFactory: (A) -> String) {
            this.commentFactory = commentFactory
        }

        fun validation(validationFunc: (A, Any?) -> ValidationResult) {
            validator = validationFunc
        }

        @JvmName("validationWithType")
        inline fun <reified T> validation(noinline validationFunc: (A, T) -> ValidationResult) {
            validation { options, value ->
                if (value !is T) {
                    return@validation ValidationResult.Failed(
                        Severity.FATAL,
                        "Incorrect type ${value?.javaClass?.name}, expected ${T::class.java.name}"
                    )
                }

                validationFunc(options, value)
            }
        }

        internal fun build(): Validations.Entry<A> {
            return Validations.Entry(commentFactory, validator, types)
        }
    }
}
