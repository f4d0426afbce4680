/*
 * Decodes big-endian integers, booleans and Java modified-UTF-8 strings from an in-memory byte
 * array, pulling one byte at a time from a private LectorBytes. Every read advances that shared
 * position, so values must be read in the order they were written.
 */
package es.cynovex.p2pmsg.comun

import java.io.EOFException
import java.io.IOException

/**
 * Lector que emula [java.io.DataInputStream] (big-endian e UTF de Java) sobre
 * un array de bytes en memoria.
 */
class LectorDatos(datos: ByteArray) {
    private val lector = LectorBytes(datos)

    /**
     * Masks the signed byte to 0..255 so the shifts in callers never sign-extend, and throws
     * EOFException instead of reading past the end.
     */
    private fun readUnsignedByte(): Int {
        if (!lector.hasRemaining()) throw EOFException("se acabaron los datos")
        return lector.get().toInt() and 0xFF
    }

    fun readInt(): Int =
        (readUnsignedByte() shl 24) or
            (readUnsignedByte() shl 16) or
            (readUnsignedByte() shl 8) or
            readUnsignedByte()

    /**
     * The low word is masked because toLong sign-extends: without the mask a low int of -1 would
     * set every high bit.
     */
    fun readLong(): Long = (readInt().toLong() shl 32) or (readInt().toLong() and 0xFFFFFFFFL)

    fun readBoolean(): Boolean = readUnsignedByte() != 0

    fun readUTF(): String {
        // The two-byte length counts encoded bytes, not characters, so i tracks bytes consumed;
        // for example 0xC3 0xA9 has length 2 but yields one char.
        val largo = (readUnsignedByte() shl 8) or readUnsignedByte()
        val sb = StringBuilder(largo)
        var i = 0
        while (i < largo) {
            val a = readUnsignedByte()
            i++
            when {
                a < 0x80 -> sb.append(a.toChar())

                (a and 0xE0) == 0xC0 -> {
                    // Rejects a two-byte lead whose continuation byte would fall outside the
                    // declared length.
                    if (i >= largo) throw IOException("UTF malformado")
                    val b = readUnsignedByte()
                    i++
                    if ((b and 0xC0) != 0x80) throw IOException("UTF malformado")
                    sb.append(((a and 0x1F) shl 6 or (b and 0x3F)).toChar())
                }

                (a and 0xF0) == 0xE0 -> {
                    if (i + 1 >= largo) throw IOException("UTF malformado")
                    val b = readUnsignedByte()
                    val c = readUnsignedByte()
                    i += 2
                    if ((b and 0xC0) != 0x80 || (c and 0xC0) != 0x80) throw IOException("UTF malformado")
                    // Example: 0xE2 0x82 0xAC gives (0x2 shl 12) or (0x02 shl 6) or 0x2C = 0x20AC.
                    sb.append(((a and 0x0F) shl 12 or ((b and 0x3F) shl 6) or (c and 0x3F)).toChar())
                }

                else -> throw IOException("UTF malformado")
            }
        }
        return sb.toString()
    }
}
