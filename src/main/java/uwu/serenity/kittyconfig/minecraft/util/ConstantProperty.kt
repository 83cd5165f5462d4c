/*
 * Read-only delegate that returns the value it was built with on every read, whatever the owner.
 */
package uwu.serenity.kittyconfig.minecraft.util

import kotlin.reflect.KProperty

@JvmInline
internal value class ConstantProperty<V>(private val value: V) {
  operator fun getValue(thisRef: Any?, property: KProperty<*>): V = value
}
