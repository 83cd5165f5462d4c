/*
 * Declares the fixtures for the library tests: two validator annotations (one registered by
 * TestPlugin, one never registered), a plugin that records load and save hooks, and several config
 * classes. Each config class implements KittyConfigImpl by hand. It builds an id, a
 * KittyConfigSerializerImpl over itself, and an element cache with one slot per element of that
 * serializer's descriptor. The shared COUNTER gives every instance a different id within the JVM.
 */
package uwu.serenity.kittyconfig

import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import net.minecraft.core.Registry
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import uwu.serenity.kittyconfig.annotations.Comment
import uwu.serenity.kittyconfig.defaults.DefaultFormat
import uwu.serenity.kittyconfig.elements.ConfigElement
import uwu.serenity.kittyconfig.minecraft.extensions.AdditionalRegistriesPluginExtension
import uwu.serenity.kittyconfig.observable.observable
import uwu.serenity.kittyconfig.plugins.KittyConfigPlugin
import uwu.serenity.kittyconfig.serialization.ConfigFormat
import uwu.serenity.kittyconfig.serialization.internal.KittyConfigSerializerImpl
import uwu.serenity.kittyconfig.toml.TomlFormat
import uwu.serenity.kittyconfig.validation.DecimalRange
import uwu.serenity.kittyconfig.validation.Pattern
import uwu.serenity.kittyconfig.validation.Range
import uwu.serenity.kittyconfig.validation.Severity
import uwu.serenity.kittyconfig.validation.Size
import uwu.serenity.kittyconfig.validation.SizeRange
import uwu.serenity.kittyconfig.validation.assert

/** A validator that TestPlugin registers; an odd value fails with WARNING. */
@Validator([Int::class])
@Target(AnnotationTarget.TYPE)
annotation class Even

/** A validator that nothing registers. */
@Validator([Int::class])
@Target(AnnotationTarget.TYPE)
annotation class Unregistered

/**
 * Cat has no members; it serves only as the element type for CAT_REGISTRY and for the tag
 * serializer tests.
 */
class Cat

val CAT_REGISTRY: ResourceKey<Registry<Cat>> = ResourceKey.createRegistryKey(ResourceLocation("test", "cat"))

class TestPlugin : KittyConfigPlugin, AdditionalRegistriesPluginExtension {
    // The priority decides where this plugin sits among the plugins found by ServiceLoader;
    // LibraryTest expects it to come second.
    override val priority = 10
    // The loaded and saved lists receive the id of each config, appended by the after-load and
    // after-save hooks.
    val loaded = mutableListOf<String>()
    val saved = mutableListOf<String>()

    override fun KittyConfigPlugin.Settings.configure() {
        // Loses to the Forge plugin's JSON5, which was set first
        defaultFormat = TomlFormat
        minimumLogSeverity = Severity.ERROR
    }

    override fun uwu.serenity.kittyconfig.validation.ValidatorRegistrar.registerValidators() {
        register<Even> {
            comment = "Must be even"
            // assert passes when the value is even; otherwise it fails with WARNING and builds the
            // message, so 3 gives "3 is odd".
            validation<Int> { _, value -> assert(value % 2 == 0, Severity.WARNING) { "$value is odd" } }
        }
    }

    // Configs whose id starts with "vetoed" are refused for both loading and saving; every other
    // config is allowed.
    override fun shouldLoadConfig(config: KittyConfig) = !config.id.startsWith("vetoed")
    override fun shouldSaveConfig(config: KittyConfig) = !config.id.startsWith("vetoed")
    override fun afterLoadConfig(config: KittyConfig) { loaded += config.id }
    override fun afterSaveConfig(config: KittyConfig) { saved += config.id }

    override fun AdditionalRegistriesPluginExtension.Context.additionalRegistries() {
        // Links the Cat class to CAT_REGISTRY, the registry whose tags
        // TagKeySerializer(Cat::class) handles in ModTest.
        register(Cat::class, CAT_REGISTRY)
    }
}

enum class Mode { EASY, HARD }

/**
 * The counter is shared by every config class here, so no two instances ever get the same numeric
 * suffix.
 */
private val COUNTER = AtomicInteger()

/**
 * Each call creates a new, empty directory, so file checks start clean.
 */
fun tempDir() = Files.createTempDirectory("kittyconfig")

/** Each instance has an id of its own, since the mod's registry refuses a second one. */
@Config("sample")
class Sample(format: ConfigFormat = DefaultFormat, idPrefix: String = "sample") : KittyConfig, KittyConfigImpl {
    // fired collects every value passed to the observer of watched, in order.
    val fired = mutableListOf<Int>()

    @Comment("How fast", "the cat runs")
    var speed: @Range(0, 10) Int = 5
    var ratio: @DecimalRange(max = 10.0) Double = 1.0
    var name: @Pattern("[a-z]+") String = "kitty"
    var mode = Mode.EASY
    var tags: @SizeRange(1, 3) List<String> = listOf("a")
    var pair: @Size(2) List<Int> = listOf(1, 2)
    var even: @Even Int = 2
    // The observable starts at 1, and its callback appends each new value to fired.
    var watched by observable(1) { fired += it }

    // Nested objects become categories. Because they are objects, their values are shared by all
    // Sample instances.
    object General {
        var volume: @Range(0, 100) Int = 50

        object Deep {
            var flag = true
        }
    }

    // With the prefix "nested/sample" and a counter value of 3, the id is "nested/sample-3".
    override val `kittyConfigImpl$id` = "$idPrefix-${COUNTER.incrementAndGet()}"
    override val `kittyConfigImpl$serializer` = KittyConfigSerializerImpl(this, format)
    // The cache has one slot per top-level element, and the cast hides the fact that the slots
    // start out null.
    @Suppress("UNCHECKED_CAST")
    override val `kittyConfigImpl$elementCache` =
        arrayOfNulls<ConfigElement>(`kittyConfigImpl$serializer`.descriptor.elementsCount) as Array<ConfigElement>
}

@Config("fatal")
class FatalConfig : KittyConfig, KittyConfigImpl {
    var guarded: @Unregistered Int = 1
    var plain = 1

    override val `kittyConfigImpl$id` = "fatal-${COUNTER.incrementAndGet()}"
    override val `kittyConfigImpl$serializer` = KittyConfigSerializerImpl(this)
    @Suppress("UNCHECKED_CAST")
    override val `kittyConfigImpl$elementCache` =
        arrayOfNulls<ConfigElement>(`kittyConfigImpl$serializer`.descriptor.elementsCount) as Array<ConfigElement>
}

/**
 * Both properties have defaults, so kotlinx.serialization decodes a missing x or y as 0.
 */
@kotlinx.serialization.Serializable
data class Point(val x: Int = 0, val y: Int = 0)

@Config("point")
class PointConfig(format: ConfigFormat) : KittyConfig, KittyConfigImpl {
    var point = Point()

    override val `kittyConfigImpl$id` = "point-${COUNTER.incrementAndGet()}"
    override val `kittyConfigImpl$serializer` = KittyConfigSerializerImpl(this, format)
    @Suppress("UNCHECKED_CAST")
    override val `kittyConfigImpl$elementCache` =
        arrayOfNulls<ConfigElement>(`kittyConfigImpl$serializer`.descriptor.elementsCount) as Array<ConfigElement>
}
