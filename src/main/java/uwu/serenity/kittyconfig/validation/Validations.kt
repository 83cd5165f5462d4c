/*
 * On first access, builds a lookup from each validator annotation class to its entry: built-in
 * validators are registered first, then each plugin's, and every builder is then turned into an
 * Entry in a read-only map.
 */
package uwu.serenity.kittyconfig.validation

import kotlin.reflect.KClass
import uwu.serenity.kittyconfig.plugins.Plugins

/**
 * Map of annotation types to their expected types and validator method
 */
@PublishedApi
internal object Validations {
    private val map: Map<Class<out Annotation>, Entry<*>>

    init {
        val builderMap = mutableMapOf<Class<out Annotation>, ValidatorRegistrar.Builder<*>>()
        val registry = ValidatorRegistrar(builderMap)
        registry.registerBuiltinValidators()
        Plugins.forEach { with(it) { registry.registerValidators() } }
        map = builderMap.mapValues { it.value.build() }
    }

    /**
     * Returns null for annotation classes with no registered validator.
     */
    operator fun get(klass: Class<out Annotation>) = map[klass]

    class Entry<A : Annotation>(
        val commentFactory: ((A) -> String)?,
        val validator: (A, Any?) -> ValidationResult,
        val types: List<KClass<*>>
    )
}
