package es.cynovex.p2pmsg.comun

import java.io.IOException

/**
 * Sustituto mínimo de `DataOutputStream`: enteros en big-endian, booleanos y
 * cadenas en el formato de `writeUTF`.
 */
class EscritorDatos {
    private val out = SumideroEnMemoria()

    fun writeInt(v: Int): EscritorDatos {
        // Big-endian: most significant byte first, so 0x01020304 is written as 01, 02, 03, 04.
        out.write(v ushr 24)
        out.write(v ushr 16)
        out.write(v ushr 8)
        out.write(v)
        return this
    }

    fun writeLong(v: Long): EscritorDatos {
        // High 32 bits go first. `toInt()` keeps only the low 32 bits for the second word.
        writeInt((v ushr 32).toInt())
        writeInt(v.toInt())
        return this
    }

    fun writeBoolean(v: Boolean): EscritorDatos {
        out.write(if (v) 1 else 0)
        return this
    }

    /**
     * UTF-8 con el mismo marco que escribe `DataOutputStream.writeUTF` (dos
     * bytes con la longitud en UTF-8, y luego la cadena), para que el
     * receptor —si fuera una JVM— pueda leerlo con `DataInputStream.readUTF`.
     */
    fun writeUTF(s: String): EscritorDatos {
        fun bytesDe(c: Char) = when {
            // Code 0 is not counted as one byte. It falls into the two-byte branch, as in
            // `writeUTF`. Each surrogate of a pair counts as three bytes.
            c.code in 1..127 -> 1
            c.code <= 2047 -> 2
            else -> 3
        }
        val largo = s.sumOf(::bytesDe)
        // The length is checked before anything is written, so an overlong string leaves the
        // output unchanged.
        if (largo > 0xFFFF) throw IOException("cadena de $largo bytes: writeUTF no admite mas de 65535")
        out.write(largo ushr 8)
        out.write(largo)
        for (c in s) {
            val v = c.code
            when {
                v in 1..127 -> out.write(v)
                v <= 2047 -> {
                    // Example: 'é' (0xE9) becomes 0xC0|0x03 = C3, then 0x80|0x29 = A9.
                    out.write(0xC0 or (v shr 6))
                    out.write(0x80 or (v and 0x3F))
                }
                else -> {
                    out.write(0xE0 or (v shr 12))
                    out.write(0x80 or ((v shr 6) and 0x3F))
                    out.write(0x80 or (v and 0x3F))
                }
            }
        }
        return this
    }

    fun toByteArray(): ByteArray = out.toByteArray()
}
