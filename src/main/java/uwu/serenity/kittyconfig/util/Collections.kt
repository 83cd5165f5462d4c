/*
 * Returns a map value, or computes and stores one when get returns null, which includes stored
 * nulls.
 */
package uwu.serenity.kittyconfig.util

internal inline fun <K, V> MutableMap<K, V>.getOrCompute(key: K, compute: (K) -> V): V {
  val value = get(key)
  return if (value == null) {
    val answer = compute(key)
    put(key, answer)
    answer
  } else {
    value
  }
}
