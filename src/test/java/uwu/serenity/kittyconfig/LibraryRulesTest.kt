/*
 * Checks library-wide rules through configs saved to and loaded from temporary folders. It covers
 * how each severity behaves on load and on set, and how settings keep their first value. It also
 * covers plugin vetoes, how validation results combine, loading from an explicit path, TOML
 * inlining and the default bound of DecimalRange. Log output is checked by capturing System.err.
 * Settings and plugins are shared across the JVM, so some checks depend on values already set.
 */
package uwu.serenity.kittyconfig

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uwu.serenity.kittyconfig.defaults.DefaultFormat
import uwu.serenity.kittyconfig.elements.getField
import uwu.serenity.kittyconfig.json5.Json5Format
import uwu.serenity.kittyconfig.plugins.Plugins
import uwu.serenity.kittyconfig.plugins.SettingsImpl
import uwu.serenity.kittyconfig.toml.AbstractTomlFormat
import uwu.serenity.kittyconfig.validation.Severity
import uwu.serenity.kittyconfig.validation.ValidationException
import uwu.serenity.kittyconfig.validation.ValidationResult
import uwu.serenity.kittyconfig.validation.or
import uwu.serenity.kittyconfig.validation.plus

/** The rules that the library jobs rest on. */
class LibraryRulesTest {
    /**
     * The old stream is restored in finally, so a throwing block still leaves System.err intact;
     * autoflush makes the text complete before it is read.
     */
    private fun stderrOf(block: () -> Unit): String {
        val old = System.err
        val out = ByteArrayOutputStream()
        System.setErr(PrintStream(out, true))
        try { block() } finally { System.setErr(old) }
        return out.toString()
    }

    @Test
    fun `each severity on load and on set`() {
        val dir = tempDir()
        val config = Sample(Json5Format)
        config.save(dir)
        val file = dir.resolve(config.id + ".json5")
        // The replacements match the text exactly as the save above wrote it; a different layout
        // would leave the file unchanged.
        file.writeText(file.readText().replace("speed: 5", "speed: 50").replace("even: 2", "even: 3"))
        config.load(dir)
        assertEquals(5, config.speed, "ERROR keeps the old value")
        assertEquals(3, config.even, "WARNING stores it")
        config.getField<Int>("speed")!!.value = -1
        config.getField<Int>("even")!!.value = 5
        assertEquals(5, config.speed)
        assertEquals(5, config.even)

        val fatal = FatalConfig()
        val fatalFile = dir.resolve(fatal.id + ".json5")
        fatalFile.writeText("{ guarded: 2, plain: 3 }")
        // The FATAL value on guarded aborts the load and logs it, so plain also keeps 1 although
        // the file says 3.
        val log = stderrOf { fatal.load(dir) }
        assertTrue(log.contains("Error loading config ${fatal.id}"), log)
        assertEquals(1, fatal.guarded)
        assertEquals(1, fatal.plain, "the load stops at the FATAL value")
        // Setting guarded directly throws rather than logging, with the message naming the
        // validator class.
        val thrown = assertThrows(ValidationException::class.java) { fatal.getField<Int>("guarded")!!.value = 4 }
        assertEquals("Validator uwu.serenity.kittyconfig.Unregistered is not registered", thrown.message)
    }

    @Test
    fun `settings keep the first value set, and failures log from the minimum severity up`() {
        assertEquals(Json5Format.fileExtension, DefaultFormat.fileExtension)
        assertEquals(Severity.ERROR, SettingsImpl.minimumLogSeverity)
        SettingsImpl.minimumLogSeverity = Severity.FATAL
        assertEquals(Severity.ERROR, SettingsImpl.minimumLogSeverity)

        val config = Sample()
        val warning = stderrOf { config.getField<Int>("even")!!.value = 7 }
        assertEquals("", warning)
        val error = stderrOf { config.getField<Int>("speed")!!.value = 70 }
        assertTrue(error.contains("ERROR ${Sample::class.qualifiedName} - Error(s) in field speed:\n\t70 is above the maximum allowed value 10"), error)
    }

    @Test
    fun `a plugin vetoes loads and saves, and hooks run only after success`() {
        val plugin = Plugins.filterIsInstance<TestPlugin>().single()
        val dir = tempDir()
        val config = Sample(Json5Format, "vetoed")
        config.speed = 9
        val file = dir.resolve(config.id + ".json5")
        file.writeText("{ speed: 2 }")
        config.save(dir)
        assertEquals("{ speed: 2 }", file.readText())
        config.load(dir)
        assertEquals(9, config.speed)
        assertFalse(config.id in plugin.loaded || config.id in plugin.saved)
    }

    @Test
    fun `validation results combine`() {
        val warning = ValidationResult.Failed(Severity.WARNING, "a")
        val fatal = ValidationResult.Failed(Severity.FATAL, "b")
        assertEquals(ValidationResult.Failed(Severity.FATAL, "a\nb"), warning + fatal)
        assertEquals(ValidationResult.Passed, warning or ValidationResult.Passed)
        assertEquals(warning + fatal, warning or fatal)
        assertEquals(ValidationResult.Failed(Severity.ERROR, "no"), uwu.serenity.kittyconfig.validation.assertEqual(1, 2) { "no" })
    }

    @Test
    fun `loadFromFile(Any, Path) loads a config like its siblings`() {
        val dir = tempDir()
        val config = Sample(Json5Format)
        val file = dir.resolve("any.json5")
        file.writeText("{ speed: 6 }")
        loadFromFile(config, file)
        assertEquals(6, config.speed)
    }

    @Test
    fun `TOML's inlineObjects flag inlines objects when true`() {
        val dir = tempDir()
        @Suppress("DEPRECATION")
        val inline = PointConfig(object : AbstractTomlFormat(inlineObjects = true) {})
        inline.save(dir)
        assertTrue(dir.resolve(inline.id + ".toml").readText().contains("point = { x = 0, y = 0 }"))
        @Suppress("DEPRECATION")
        val tables = PointConfig(object : AbstractTomlFormat(inlineObjects = false) {})
        tables.save(dir)
        assertTrue(dir.resolve(tables.id + ".toml").readText().contains("[point]"))
    }

    @Test
    fun `DecimalRange is open below by default`() {
        val config = Sample()
        val ratio = config.getField<Double>("ratio")!!
        for (value in listOf(0.0, -3.5)) {
            ratio.value = value
            assertEquals(ValidationResult.Passed, ratio.lastValidationResult)
            assertEquals(value, config.ratio)
        }
        assertTrue(ratio.comment!!.startsWith("Max: 10.0\n"))
    }
}
