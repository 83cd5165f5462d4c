// Stand-in for Minecraft (host program, not rebuilt): only the members this project calls.
package net.minecraft.network

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** A byte buffer written by one side and read by the other (VarInts, UTF-8 strings, byte arrays). */
class FriendlyByteBuf(bytes: ByteArray = ByteArray(0)) {
    /**
     * Unlike Minecraft's buffer, reads see only the constructor's bytes, never what this object
     * writes.
     */
    private val input = ByteArrayInputStream(bytes)
    private val output = ByteArrayOutputStream()

    fun toByteArray(): ByteArray = output.toByteArray()

    private fun readByte(): Int = input.read().also { if (it < 0) throw IndexOutOfBoundsException("End of buffer") }

    fun writeVarInt(value: Int) {
        var rest = value
        while (rest and 0x7F.inv() != 0) {
            output.write(rest and 0x7F or 0x80)
            rest = rest ushr 7
        }
        output.write(rest)
    }

    /**
     * Unlike Minecraft, there is no five-byte limit, so an overlong VarInt does not throw.
     */
    fun readVarInt(): Int {
        var value = 0
        var shift = 0
        while (true) {
            val byte = readByte()
            value = value or (byte and 0x7F shl shift)
            if (byte and 0x80 == 0) return value
            shift += 7
        }
    }

    fun writeByteArray(bytes: ByteArray) {
        writeVarInt(bytes.size)
        output.write(bytes)
    }

    fun readByteArray(): ByteArray {
        val size = readVarInt()
        return input.readNBytes(size).also { if (it.size < size) throw IndexOutOfBoundsException("End of buffer") }
    }

    fun writeUtf(text: String) = writeByteArray(text.toByteArray())
    fun readUtf() = String(readByteArray())
    fun writeBoolean(value: Boolean) = output.write(if (value) 1 else 0)
    fun readBoolean() = readByte() != 0

    fun m_130130_(value: Int) = writeVarInt(value)
    fun m_130242_() = readVarInt()
    fun m_130087_(bytes: ByteArray) = writeByteArray(bytes)
    fun m_130052_() = readByteArray()
    fun m_130070_(text: String) = writeUtf(text)
    fun m_130277_() = readUtf()
}
