/*
 * A singleton config, with id "kittyconfig" and version 1, holding the player settings for editing
 * server configs from a client. Its id comes from its own Config annotation, and its serializer is
 * built from the object itself. The element cache is sized from that serializer's descriptor, so
 * the serializer must be initialized first.
 */
package uwu.serenity.kittyconfig.minecraft.config

import uwu.serenity.kittyconfig.Config
import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.KittyConfigImpl
import uwu.serenity.kittyconfig.annotations.Comment
import uwu.serenity.kittyconfig.elements.ConfigElement
import uwu.serenity.kittyconfig.serialization.internal.KittyConfigSerializerImpl
import uwu.serenity.kittyconfig.version.ConfigVersion

@Config("kittyconfig")
@ConfigVersion(1)
object KittyConfigConfig : KittyConfig, KittyConfigImpl {

    @Comment("Default required player permission level to edit server configs from client.")
    var requiredPermissionLevel = -1
    @Comment(
        "Players allowed to edit the config from their client regardless of permission level",
        "Can contain UUIDs and names")
    var allowedPlayers = listOf<String>()
    @Comment(
        "Players denied from editing server configs regardless of permission level",
        "Can contain UUIDs and names")
    var deniedPlayers = listOf<String>()
    @Comment("Server config permissions overrides. Not yet implemented")
    var overrides = listOf<PermissionsOverride>()

    // What the absent compiler step gave each @Config class
    override val `kittyConfigImpl$id` = javaClass.getAnnotation(Config::class.java).id
    /**
     * Declared before the element cache because initializers run in declaration order and the
     * cache reads this serializer.
     */
    override val `kittyConfigImpl$serializer` = KittyConfigSerializerImpl(this)
    /**
     * One slot per descriptor element, each null when the array is created.
     */
    @Suppress("UNCHECKED_CAST")
    override val `kittyConfigImpl$elementCache` =
        arrayOfNulls<ConfigElement>(`kittyConfigImpl$serializer`.descriptor.elementsCount) as Array<ConfigElement>
}
