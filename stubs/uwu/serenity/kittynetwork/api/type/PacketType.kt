// Stand-in for the maker's networking library (not served): a small working replacement written
// from its callers. Every packet is encoded to bytes and decoded again before its handler runs.
package uwu.serenity.kittynetwork.api.type

import net.minecraft.network.FriendlyByteBuf

/** How packets of one class are written to and read from a buffer. */
interface PacketType<T : Any> {
    val clazz: Class<T>
    fun decode(buf: FriendlyByteBuf): T
    fun T.encode(buf: FriendlyByteBuf)
}
