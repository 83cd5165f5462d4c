/*
 * Reads a config's id and serializer through its KittyConfigImpl view, and reset hands the work to
 * that serializer.
 */
@file:UseSerializers(KittyConfigSerializer::class)

package uwu.serenity.kittyconfig

import kotlinx.serialization.UseSerializers
import uwu.serenity.kittyconfig.serialization.KittyConfigSerializer

interface KittyConfig

val KittyConfig.serializer
    get() = this.impl.`kittyConfigImpl$serializer`
val KittyConfig.id
    get() = this.impl.`kittyConfigImpl$id`
fun KittyConfig.reset() = serializer.reset()
