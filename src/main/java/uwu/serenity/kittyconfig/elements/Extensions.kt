package uwu.serenity.kittyconfig.elements

import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.serializer
import uwu.serenity.kittyconfig.serialization.internal.impl
import uwu.serenity.kittyconfig.validation.ValidationResult

// Maps each element name of the category to its last validation result
val ConfigCategory.validationResultsByName: Map<String, ValidationResult>
    get() {
        // Each descriptor index is both the element's name and the key for its last validation, so
        // the two lookups stay aligned.
        val descriptor = serializer.descriptor
        return (0 until descriptor.elementsCount).associate {
            descriptor.getElementName(it) to serializer.impl.getLastValidation(it)
        }
    }

// Maps each element name of the config to its last validation result
val KittyConfig.validationResultsByName: Map<String, ValidationResult>
    get() {
        // Each descriptor index is both the element's name and the key for its last validation, so
        // the two lookups stay aligned.
        val descriptor = serializer.descriptor
        return (0 until descriptor.elementsCount).associate {
            descriptor.getElementName(it) to serializer.impl.getLastValidation(it)
        }
    }

// Iterate over all the fields in the config, both the ones inside and outside categories
fun KittyConfig.consumeValidationResults(
    consumer: (field: ConfigField<*>, result: ValidationResult) -> Unit
) {
    // Categories are walked recursively, so fields at any depth reach the consumer. Fields with no
    // validation result yet are skipped.
    for (index in 0 until serializer.descriptor.elementsCount) {
        when (val element = get(index)) {
            is ConfigCategory -> element.consumeValidationResults(consumer)
            is ConfigField<*> -> element.lastValidationResult?.let { result ->
                consumer(element, result)
            }
            // Indices with no element are skipped rather than failing.
            null -> {}
        }
    }
}

// Iterate over all the fields in the category, both the ones inside and outside other categories
private fun ConfigCategory.consumeValidationResults(
    consumer: (field: ConfigField<*>, result: ValidationResult) -> Unit
) {
    for (index in 0 until serializer.descriptor.elementsCount) {
        when (val element = get(index)) {
            is ConfigCategory -> element.consumeValidationResults(consumer)
            is ConfigField<*> -> element.lastValidationResult?.let { result ->
                consumer(element, result)
            }
            null -> {}
        }
    }
}

/**
 * Hidden from source, so callers bind to the member. Inside the getter, `path` also resolves to
 * the member, since members take precedence over extensions, so there is no recursion.
 */
@Deprecated("Use member instead", level = DeprecationLevel.HIDDEN)
inline val ConfigElement.path: Array<String>
    get() = path as Array<String>

fun KittyConfig.printTree(out: Appendable = System.out, indent: CharSequence = " ") {
    // the config itself is not wrapped in a block; its fields and categories start at the top level
    fields.forEach {
        out.append(it.name)
            .append(": ")
            .append(it.type.toString())
            .append(it.validators.toString())
            .append(" = ")
            .append(it.value.toString())
            .appendLine()
    }

    // Top-level categories start at depth 0, so with indent " " a category nested one level prints
    // its name after one space.
    categories.forEach { printCategory(out, indent, 0, it) }
}

/**
 * Relies on each element's own toString rather than the block layout of printTree.
 */
fun KittyConfig.toTreeString(): String = buildString {
    for (field in fields) appendLine(field)
    for (category in categories) appendLine(category)
}

// Resembles Css style output
private fun printCategory(out: Appendable, indent: CharSequence, depth: Int, category: ConfigCategory) {
    // With indent " " and depth 2, the name is preceded by two spaces.
    out.append(indent.repeat(depth)).append(category.name).append(" {").appendLine()
    val innerDepth = depth + 1
    category.fields.forEach {
        out.append(indent.repeat(innerDepth))
            .append(it.name)
            .append(": ")
            .append(it.type.toString())
            .append(" = ")
            .append(it.value.toString())
            .appendLine()
    }
    category.categories.forEach { printCategory(out, indent, innerDepth, it) }
    // The closing brace uses the outer depth so it lines up with the header.
    out.append(indent.repeat(depth)).append("}").appendLine()
}
