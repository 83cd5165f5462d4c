/*
 * Provides property delegates that expose, as an Iterable, the elements of a ConfigCategory or
 * KittyConfig whose runtime type is the reified Element type. Each iterator() call builds a fresh
 * lazy sequence over indices 0 until the serializer descriptor's elementsCount, so elements are
 * read from thisRef only as iteration advances.
 */
package uwu.serenity.kittyconfig.elements

import kotlin.reflect.KProperty
import kotlinx.serialization.ExperimentalSerializationApi
import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.serializer

public object ConfigElementIteration {
    @Suppress("OPT_IN_USAGE") @OptIn(ExperimentalSerializationApi::class)
    internal inline operator fun <reified Element : ConfigElement> getValue(thisRef: ConfigCategory, property: KProperty<*>) =
        object : Iterable<Element> {
            override fun iterator(): Iterator<Element> = sequence {
                for (i in 0 until thisRef.serializer.descriptor.elementsCount) {
                    val element = thisRef[i]
                    // Elements of any other type are skipped silently, so the result may be empty.
                    if (element is Element) yield(element)
                }
            }.iterator()
        }

    @Suppress("OPT_IN_USAGE") @OptIn(ExperimentalSerializationApi::class)
    internal inline operator fun <reified Element : ConfigElement> getValue(thisRef: KittyConfig, property: KProperty<*>) =
        object : Iterable<Element> {
            override fun iterator(): Iterator<Element> = sequence {
                for (i in 0 until thisRef.serializer.descriptor.elementsCount) {
                    val element = thisRef[i]
                    if (element is Element) yield(element)
                }
            }.iterator()
        }
}
