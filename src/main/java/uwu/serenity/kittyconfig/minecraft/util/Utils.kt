/*
 * Helpers for delegated properties and text: factories for the constant and per-owner delegates,
 * operators that let a ThreadLocal back a nullable property, a blank-or-null string fallback, and
 * a protocol-mismatch message.
 */
package uwu.serenity.kittyconfig.minecraft.util

import kotlin.reflect.KProperty
import net.minecraft.network.chat.Component

internal fun <V> constant(constantValue: V): ConstantProperty<V> = ConstantProperty(constantValue)

/**
 * A lambda argument resolves to the initializer overload below, not this one.
 */
internal fun <I : Any, V> mapBacked(obj: V): MapBackedProperty<I, V> = MapBackedProperty.Defaulted(obj)

internal fun <I : Any, V> mapBacked(initializer: (I) -> V): MapBackedProperty<I, V> = MapBackedProperty.Initialized(initializer)

internal operator fun <T : Any> ThreadLocal<T>.getValue(thisRef: Any?, property: KProperty<*>): T? = get()

/**
 * Assigning null removes this thread's entry instead of storing null; set returns Unit, so remove
 * runs only for null.
 */
internal operator fun <T : Any> ThreadLocal<T>.setValue(thisRef: Any?, property: KProperty<*>, value: T?) = value?.let { set(it) } ?: remove()

/**
 * Whitespace-only strings count as blank, so "  " and null both yield default().
 */
internal inline fun String?.ifBlankOrNull(default: () -> String): String = if (this != null) if (isBlank()) default() else this else default()

internal fun protocolVersionMissed(expected: Int, actual: Int): Component = Component.m_237113_("""
        Received packet with incorrect protocol version $actual (expecting: $expected)
        This can be caused by mismatched mods
    """.trimIndent())
