/*
 * Loads, shows, validates and saves one config class in two file formats. ExampleConfig makes its
 * id and serializer depend on the format it is built with. So the JSON5 and TOML instances read
 * and write separate files in the same folder, and an edit to one never reaches the other. Each
 * pass prints the element tree and reports failed validations. It then saves, so the values as
 * they stand after loading go back to that format's file.
 */
import java.nio.file.Path
import uwu.serenity.kittyconfig.Config
import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.KittyConfigImpl
import uwu.serenity.kittyconfig.annotations.Comment
import uwu.serenity.kittyconfig.elements.ConfigElement
import uwu.serenity.kittyconfig.elements.consumeValidationResults
import uwu.serenity.kittyconfig.elements.printTree
import uwu.serenity.kittyconfig.json5.Json5Format
import uwu.serenity.kittyconfig.load
import uwu.serenity.kittyconfig.save
import uwu.serenity.kittyconfig.serialization.ConfigFormat
import uwu.serenity.kittyconfig.serialization.internal.KittyConfigSerializerImpl
import uwu.serenity.kittyconfig.toml.TomlFormat
import uwu.serenity.kittyconfig.validation.DecimalRange
import uwu.serenity.kittyconfig.validation.Pattern
import uwu.serenity.kittyconfig.validation.Range
import uwu.serenity.kittyconfig.validation.SizeRange
import uwu.serenity.kittyconfig.validation.ValidationResult

enum class Difficulty { PEACEFUL, NORMAL, HARD }

/**
 * With the format prefix, the id becomes "json5/example" or "toml/example".
 */
@Config("example")
class ExampleConfig(format: ConfigFormat) : KittyConfig, KittyConfigImpl {
    @Comment("How fast the cat runs")
    var speed: @Range(0, 10) Int = 5
    @Comment("The cat's name")
    var name: @Pattern("[A-Za-z]+") String = "Kitty"
    var difficulty = Difficulty.NORMAL
    @Comment("Toys the cat plays with")
    var toys: @SizeRange(max = 3) List<String> = listOf("ball", "mouse")

    @Comment("How the cat is drawn")
    object Looks {
        // Both bounds are inclusive: 0.5 and 4.0 pass, 0.4 fails.
        var scale: @DecimalRange(0.5, 4.0) Double = 1.0
        var fluffy = true
    }

    // What the absent compiler step gave each @Config class. Each format keeps its file in a
    // sub-folder of its own: json5/example.json5 and toml/example.toml.
    override val `kittyConfigImpl$id` = format.fileExtension + "/" + javaClass.getAnnotation(Config::class.java).id
    override val `kittyConfigImpl$serializer` = KittyConfigSerializerImpl(this, format)
    @Suppress("UNCHECKED_CAST")
    override val `kittyConfigImpl$elementCache` =
        arrayOfNulls<ConfigElement>(`kittyConfigImpl$serializer`.descriptor.elementsCount) as Array<ConfigElement>
}

fun main(args: Array<String>) {
    val folder = Path.of(args.firstOrNull() ?: "example-configs")
    // A new instance per format keeps each format's id, serializer and element cache apart.
    for (format in listOf(Json5Format, TomlFormat)) {
        val config = ExampleConfig(format)
        config.load(folder)
        println("== ${format.fileExtension}")
        config.printTree()
        // Only Failed results are printed; passed fields are skipped.
        config.consumeValidationResults { field, result ->
            if (result is ValidationResult.Failed) println("invalid ${field.path.joinToString("/")}: [${result.severity}] ${result.message}")
        }
        config.save(folder)
    }
}
