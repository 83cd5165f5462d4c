/*
 * Exercises the config library through the Sample config: the generated descriptor, saving and
 * loading in JSON5, TOML and the no-op format, reset, the element tree API, validators, plugin
 * discovery, observable fields and serializer lookup. Tests that touch files write into a fresh
 * directory from tempDir, so one test's output is never seen by another. Each Sample instance gets
 * its own id. Sample.General and its Deep object are Kotlin objects shared by every instance, so a
 * test that changes them must put the value back itself or call reset.
 */
package uwu.serenity.kittyconfig

import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.reflect.typeOf
import kotlinx.serialization.builtins.ListSerializer
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uwu.serenity.kittyconfig.defaults.DefaultFormat
import uwu.serenity.kittyconfig.defaults.NoOpFormat
import uwu.serenity.kittyconfig.elements.ConfigCategory
import uwu.serenity.kittyconfig.elements.ConfigField
import uwu.serenity.kittyconfig.elements.categories
import uwu.serenity.kittyconfig.elements.consumeValidationResults
import uwu.serenity.kittyconfig.elements.elements
import uwu.serenity.kittyconfig.elements.fields
import uwu.serenity.kittyconfig.elements.get
import uwu.serenity.kittyconfig.elements.getCategory
import uwu.serenity.kittyconfig.elements.getField
import uwu.serenity.kittyconfig.elements.getFieldUnchecked
import uwu.serenity.kittyconfig.elements.printTree
import uwu.serenity.kittyconfig.elements.toTreeString
import uwu.serenity.kittyconfig.elements.validationResultsByName
import uwu.serenity.kittyconfig.json5.Json5Format
import uwu.serenity.kittyconfig.plugins.Plugins
import uwu.serenity.kittyconfig.plugins.pluginExtensionAccessor
import uwu.serenity.kittyconfig.serialization.ConfigFormat
import uwu.serenity.kittyconfig.serialization.ElementType
import uwu.serenity.kittyconfig.serialization.serializerOrContextual
import uwu.serenity.kittyconfig.serialization.serializerOrContextualResolveTypeArgs
import uwu.serenity.kittyconfig.toml.TomlFormat
import uwu.serenity.kittyconfig.validation.ValidationResult

/** One test per library job. */
class LibraryTest {
    @Test
    fun `a declared config describes every element`() {
        // The descriptor lists the top-level fields in declaration order and then the General
        // category, so index 0 is speed, 3 is mode, 4 is tags and 8 is General. Deep does not
        // appear here because it sits inside General.
        val descriptor = Sample().serializer.descriptor
        assertEquals(listOf("speed", "ratio", "name", "mode", "tags", "pair", "even", "watched", "General"),
            (0 until descriptor.elementsCount).map(descriptor::getElementName))
        assertEquals(ElementType.of<Int>(), descriptor.getElementType(0))
        assertTrue(descriptor.getElementType(3) is ElementType.ENUM)
        assertTrue(descriptor.getElementType(4) is ElementType.COLLECTION)
        assertTrue(descriptor.getElementType(8) is ElementType.CATEGORY)
        // The element comment joins the @Comment lines with newlines and then adds a line from the
        // Range validator (0 ~ 10) and a line with the default value 5.
        assertEquals("How fast\nthe cat runs\nRange: 0 ~ 10\nDefault: 5", descriptor.getElementComment(0))
        // Only the text after the last dot is compared, so the package prefix printed before the
        // annotation name is dropped, leaving "Range(min=0, max=10)".
        assertEquals("Range(min=0, max=10)", descriptor.getElementValidators(0).single().toString().substringAfterLast('.'))
    }

    @Test
    fun `save writes every value with its comment under the id`() {
        val dir = tempDir()
        // The prefix contains a slash, so the id becomes something like "nested/sample-3" and the
        // file lands in a subdirectory that save has to create.
        val config = Sample(Json5Format, "nested/sample")
        config.speed = 7
        config.save(dir)
        val text = dir.resolve(config.id + ".json5").readText()
        assertTrue(dir.resolve("nested").toFile().isDirectory)
        // Each expected line comes from a different source: the Range, Pattern, Size and SizeRange
        // validators, the Even comment registered by TestPlugin, the enum's possible values, and
        // the nested category objects.
        for (line in listOf("// How fast", "// the cat runs", "// Range: 0 ~ 10", "// Default: 5", "speed: 7",
            "// Possible values: EASY, HARD", "// Pattern: [a-z]+", "// Must contain exactly 2 elements",
            "// Can contain between 1 and 3 elements", "// Must be even", "General: {", "Deep: {", "flag: true")) {
            assertTrue(text.contains(line), "missing $line in\n$text")
        }
    }

    @Test
    fun `load reads values back, and writes defaults for a missing file`() {
        val dir = tempDir()
        val config = Sample(Json5Format)
        // The first load finds no file and writes one with the defaults, which the edit below then
        // rewrites.
        config.load(dir)
        val file = dir.resolve(config.id + ".json5")
        assertTrue(file.exists())
        // The edit replaces the exact default lines "speed: 5" and "volume: 50", so it depends on
        // the writer emitting them in that form.
        file.writeText(file.readText().replace("speed: 5", "speed: 8").replace("volume: 50", "volume: 20"))
        config.load(dir)
        assertEquals(8, config.speed)
        // General is an object, so the loaded volume is read through the class rather than through
        // the config instance.
        assertEquals(20, Sample.General.volume)
        // Values loaded from the file are validated too; 8 lies within 0..10, so Passed is
        // recorded.
        assertEquals(ValidationResult.Passed, config.getField<Int>("speed")!!.lastValidationResult)

        val notSaved = Sample(Json5Format)
        // With saveIfMissing set to false, loading a config that has no file leaves the directory
        // without one.
        loadConfig(notSaved, dir, saveIfMissing = false)
        assertTrue(!dir.resolve(notSaved.id + ".json5").exists())
        // Puts the shared object's value back to 50 so later tests see the default.
        Sample.General.volume = 50
    }

    @Test
    fun `TOML saves comments as hash lines and loads back`() {
        val dir = tempDir()
        val config = Sample(TomlFormat)
        config.name = "tom"
        config.save(dir)
        val file = dir.resolve(config.id + ".toml")
        val text = file.readText()
        // In TOML, comments become "#" lines, short lists are written inline with spaces inside
        // the brackets, and a category becomes a table header.
        assertTrue(text.contains("# Pattern: [a-z]+\n"), text)
        assertTrue(text.contains("tags = [ \"a\" ]"), text)
        assertTrue(text.contains("[General]"), text)
        file.writeText(text.replace("name = \"tom\"", "name = \"jerry\""))
        config.load(dir)
        assertEquals("jerry", config.name)
    }

    @Test
    fun `the default format is the one the highest plugin set, NoOp writes nothing and resets`() {
        // TestPlugin sets TOML in configure, but JSON5 from the higher-priority Forge plugin is
        // the format that stays.
        assertEquals("json5", DefaultFormat.fileExtension)
        val dir = tempDir()
        Sample().save(dir)
        // Sample() with no format argument uses DefaultFormat, so exactly one .json5 file appears
        // in the fresh directory.
        assertEquals(1, dir.toFile().list()!!.count { it.endsWith(".json5") })

        val config = Sample(NoOpFormat)
        config.save(dir)
        // NoOpFormat leaves an empty file named by the bare id, with no extension.
        assertEquals("", dir.resolve(config.id).readText())
        config.speed = 9
        // Loading through NoOpFormat resets the fields, so speed goes from 9 back to its default
        // of 5.
        config.load(dir)
        assertEquals(5, config.speed)
    }

    @Test
    fun `reset puts every field back, in categories too`() {
        val config = Sample()
        config.speed = 1
        Sample.General.Deep.flag = false
        // reset also reaches fields in nested categories, which is why Deep.flag returns to true.
        config.reset()
        assertEquals(5, config.speed)
        assertTrue(Sample.General.Deep.flag)
    }

    @Test
    fun `the element tree`() {
        val config = Sample()
        val speed = config.getField<Int>("speed")!!
        // getField checks the type: speed is an Int, so asking for a String gives null instead of
        // a cast failure.
        assertNull(config.getField<String>("speed"))
        // Lookups by index and by name return the very same element object, so state such as the
        // last validation result is shared among them.
        assertSame(speed, config.getFieldUnchecked(0))
        assertSame(speed, config.getField<Int>(0))
        // Setting the field's value writes through to the property on the config.
        speed.value = 3
        assertEquals(3, config.speed)
        // A field can act as a property delegate, so assigning to the local variable sets
        // config.speed.
        var delegated by speed
        delegated = 4
        assertEquals(4, config.speed)
        assertEquals("speed: Int[@uwu.serenity.kittyconfig.validation.Range(min=0, max=10)] = 4", speed.toString())
        assertEquals(listOf("speed"), speed.path.toList())
        assertEquals("How fast\nthe cat runs\nRange: 0 ~ 10\nDefault: 5", speed.comment)

        // The vararg get walks a path of names through categories. It returns a ConfigElement,
        // which may be a field or a category, hence the cast.
        val volume = config["General", "volume"] as ConfigField<*>
        assertEquals(listOf("General", "volume"), volume.path.toList())
        assertEquals(listOf("General", "Deep", "flag"), config["General", "Deep", "flag"]!!.path.toList())
        assertSame(config.getCategory("General"), volume.category)
        // The 9 top-level elements are the 8 fields plus General. Deep is not counted because it
        // lives inside General.
        assertEquals(9, config.elements.count())
        assertEquals(8, config.fields.count())
        assertEquals(listOf("General"), config.categories.map { it.name })
        assertTrue(config.getCategory("General").toString().startsWith("General {\n volume: Int[@uwu.serenity.kittyconfig.validation.Range(min=0, max=100)] = 50\n"))
        assertTrue(config.toTreeString().startsWith("speed: Int["))
        // printTree appends to the given builder. Each nesting level is indented by one more
        // space, and every category closes with a brace on its own line.
        val tree = StringBuilder().also { config.printTree(it) }.toString()
        assertTrue(tree.contains("mode: Mode[] = EASY\n"), tree)
        assertTrue(tree.contains("General {\n volume: Int = 50\n Deep {\n  flag: Boolean = true\n }\n}\n"), tree)
        assertTrue(config.getCategory("General")!!.validationResultsByName.values.all { it == ValidationResult.Passed })

        // 40 is outside 0..10, so the field records a Failed result, and validationResultsByName
        // reports that result under "speed".
        speed.value = 40
        assertTrue(config.validationResultsByName["speed"] is ValidationResult.Failed)
        val failed = mutableListOf<String>()
        // The lambda is called with each field and its last result; only speed failed, so it is
        // the only name collected.
        config.consumeValidationResults { field, result -> if (result is ValidationResult.Failed) failed += field.name }
        assertEquals(listOf("speed"), failed)
        assertTrue(config.getCategory("General")!!.annotations.isEmpty())
        // getCategory returns null for a name that belongs to a field, while get with a single
        // name returns the category.
        assertTrue(config.getCategory("speed") == null && config["General"] is ConfigCategory)
        assertTrue(config["General", "nope"] == null && config.getCategory("General")!!.getField<Int>("nope") == null)
    }

    @Test
    fun `built-in and plugin validators`() {
        val config = Sample()
        // There is one bad value per built-in validator: 11.0 is above the DecimalRange max of
        // 10.0, "Tom" has a capital letter outside [a-z]+, an empty list is below SizeRange's
        // minimum of 1, and a one-element list breaks Size(2).
        val cases = listOf<Pair<String, Any>>("ratio" to 11.0, "name" to "Tom", "tags" to listOf<String>(), "pair" to listOf(1))
        for ((name, bad) in cases) {
            // getFieldUnchecked skips the type check that getField does, so a single loop can
            // handle fields of four different types.
            val field = config.getFieldUnchecked(name) as ConfigField<Any>
            val old = field.value
            field.value = bad
            // A failed validation keeps the previous value, so the field still holds the old one.
            assertEquals(old, field.value, name)
            assertTrue(field.lastValidationResult is ValidationResult.Failed, name)
        }
        config.even = 2
        // 3 is odd, so the Even validator registered by TestPlugin gives a WARNING-severity
        // failure with the message "3 is odd".
        config.getField<Int>("even")!!.value = 3
        assertEquals(ValidationResult.Failed(uwu.serenity.kittyconfig.validation.Severity.WARNING, "3 is odd"),
            config.getField<Int>("even")!!.lastValidationResult)
    }

    @Test
    fun `plugins come by ServiceLoader in order of priority`() {
        // The expected order places TestPlugin, whose priority is 10, second, between the Forge
        // plugin and the two default-format plugins.
        assertEquals(listOf("KittyConfigForgePlugin", "TestPlugin", "TomlDefaultPlugin", "Json5DefaultPlugin"),
            Plugins.map { it.javaClass.simpleName })
        // The accessor yields the loaded plugins of the given type; single() asserts that exactly
        // one TestPlugin was found.
        val testPlugins by pluginExtensionAccessor<TestPlugin>()
        val plugin = testPlugins.single()
        val config = Sample()
        val dir = tempDir()
        config.save(dir)
        config.load(dir)
        // TestPlugin's afterSaveConfig and afterLoadConfig hooks record the config id, so both
        // lists must contain it.
        assertTrue(config.id in plugin.saved && config.id in plugin.loaded)
    }

    @Test
    fun `an observable field fires on set and on load`() {
        val dir = tempDir()
        val config = Sample(Json5Format)
        // Setting the value through the field calls the observer once, with 6.
        config.getField<Int>("watched")!!.value = 6
        assertEquals(listOf(6), config.fired)
        config.save(dir)
        config.load(dir)
        // Loading the saved 6 calls the observer again, so listeners also hear about values read
        // from a file.
        assertEquals(listOf(6, 6), config.fired)
        assertEquals(6, config.watched)
    }

    @Test
    fun `serializers for any type, contextual ones from the settings`() {
        val json = Json5Format.serialFormat
        assertEquals(listOf(1, 2), json.decodeFromString(serializerOrContextual<List<Int>>(), "[1, 2]"))
        val location = ResourceLocation("mymod", "thing")
        // ResourceLocation has no built-in serializer, so the contextual one from the settings'
        // serializers module is used; it writes "namespace:path".
        assertEquals("\"mymod:thing\"", json.encodeToString(serializerOrContextual<ResourceLocation>(), location))
        val list = serializerOrContextualResolveTypeArgs(typeOf<List<ResourceLocation>>()) as kotlinx.serialization.KSerializer<List<ResourceLocation>>
        assertEquals(listOf(location), json.decodeFromString(list, "[\"mymod:thing\"]"))
        assertTrue(ConfigFormat.serializersModule.getContextual(ResourceLocation::class) != null)
        assertEquals(ListSerializer(serializerOrContextual<ResourceLocation>()).descriptor, list.descriptor)
    }
}
