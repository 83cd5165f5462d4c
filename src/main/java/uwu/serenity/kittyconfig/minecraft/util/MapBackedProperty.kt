/*
 * Read-write delegates that keep one value per owner in a weak map, so an owner's entry can be
 * dropped once the owner is unreachable. A read uses the stored value, else the subclass's initial
 * value.
 */
package uwu.serenity.kittyconfig.minecraft.util

import java.util.WeakHashMap
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal sealed class MapBackedProperty<I : Any, V> : ReadWriteProperty<I, V> {
  protected abstract fun getInitial(thisRef: I): V
  protected val map: MutableMap<I, V> = WeakHashMap<I, V>()

  /**
   * A stored null counts as absent, so getInitial runs again.
   */
  override fun getValue(thisRef: I, property: KProperty<*>): V = map[thisRef] ?: getInitial(thisRef)

  override fun setValue(thisRef: I, property: KProperty<*>, value: V) { map[thisRef] = value }

  internal class Initialized<I : Any, V>(val initializer: (I) -> V) : MapBackedProperty<I, V>() {
    /**
     * Stores the result, so the initializer runs once per owner unless it returns null.
     */
    override fun getInitial(thisRef: I): V = initializer(thisRef).also { map[thisRef] = it }
  }

  internal class Defaulted<I : Any, V>(val default: V) : MapBackedProperty<I, V>() {
    /**
     * Never stored: reads return this shared default until a set.
     */
    override fun getInitial(thisRef: I): V = default
  }
}
