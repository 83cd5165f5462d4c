/*
 * Small helpers: a check that a descriptor index names a non-category element, a null-filled array
 * cast to a reified element type, and a fixed NotImplementedError.
 */
package uwu.serenity.kittyconfig.util

import kotlin.NotImplementedError
import kotlin.PublishedApi
import uwu.serenity.kittyconfig.serialization.ElementType
import uwu.serenity.kittyconfig.serialization.KittyConfigSerialDescriptor

/**
 * True only for indices 0 to elementsCount-1 whose type is not CATEGORY, so with zero elements
 * every index is false.
 */
@PublishedApi
internal fun KittyConfigSerialDescriptor.checkIndexIsField(index: Int): Boolean =
  index in 0 until elementsCount && getElementType(index) !is ElementType.CATEGORY

/**
 * Allocates Array<Any?>, so the runtime class stays Object[] whatever T is.
 */
@Suppress("NOTHING_TO_INLINE", "UNCHECKED_CAST")
@PublishedApi
internal inline fun <reified T> unbrokenArrayOfNulls(size: Int): Array<T?> =
  arrayOfNulls<Any?>(size) as Array<T?>

/**
 * Always throws; stands in for the implementation or serializer the compiler plugin is expected to provide.
 */
internal fun implError(): Nothing = throw NotImplementedError(
  "Kittyconfig instance missing implementation or serializer. " +
    "Make sure it's annotated with @Config and the compiler plugin is present"
)
