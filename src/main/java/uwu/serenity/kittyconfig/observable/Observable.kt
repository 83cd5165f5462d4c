/*
 * Delegate holding a value whose callback runs only through update; plain assignment through the
 * delegate stores silently.
 */
package uwu.serenity.kittyconfig.observable

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class Observable<T>(private var value: T, private val alwaysFire: Boolean, private val action: (T) -> Unit) : ReadWriteProperty<Any?, T> {
  override operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value
  override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) { this.value = value }

  /**
   * The callback runs before storing, so reads still see the old value during it; with alwaysFire
   * false, update(3) while holding 3 skips the call.
   */
  fun update(value: T) { if (alwaysFire || value != this.value) action(value); this.value = value }
}

fun <T> observable(initial: T, alwaysFire: Boolean = true, onChanged: (T) -> Unit): Observable<T> = Observable(initial, alwaysFire, onChanged)
