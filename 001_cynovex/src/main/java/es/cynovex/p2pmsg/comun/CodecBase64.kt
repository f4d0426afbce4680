/*
 * Turns bytes into Base64 text and back over the 64-character alphabet it is given. Encoding packs
 * each three bytes into a 24-bit number and emits four 6-bit symbols. Decoding runs a bit
 * accumulator that consumes six bits per character and emits a byte whenever eight are available.
 */
package es.cynovex.p2pmsg.comun

/**
 * Codec Base64 implementado a mano sobre un alfabeto dado.
 *
 *   - [descodificar] ignora el relleno final y lanza `IllegalArgumentException`
 *     ante un último grupo incompleto o un carácter fuera del alfabeto.
 *   - [codificar] sin relleno si [relleno] es false.
 */
open class CodecBase64(
    private val alfabeto: String,
    private val relleno: Boolean,
) {
    /**
     * Reverse lookup from character code to symbol value. Entries left at -1 mark characters
     * outside the alphabet, and the table covers only codes below 128.
     */
    private val valores = IntArray(128) { -1 }.also { t ->
        alfabeto.forEachIndexed { i, c -> t[c.code] = i }
    }

    fun codificar(datos: ByteArray): String {
        // Capacity is the padded length. For example, 5 bytes give (7/3)*4 = 8 characters.
        val sb = StringBuilder(((datos.size + 2) / 3) * 4)
        var i = 0
        while (i + 3 <= datos.size) {
            val n = ((datos[i].toInt() and 0xFF) shl 16) or
                    ((datos[i + 1].toInt() and 0xFF) shl 8) or
                    (datos[i + 2].toInt() and 0xFF)
            sb.append(alfabeto[(n ushr 18) and 63]).append(alfabeto[(n ushr 12) and 63])
                .append(alfabeto[(n ushr 6) and 63]).append(alfabeto[n and 63])
            i += 3
        }
        // One leftover byte yields two symbols, and two leftover bytes yield three. For example, a
        // single 0xFF gives n=0xFF0000, so the symbols are 63 and 48.
        when (datos.size - i) {
            1 -> {
                val n = (datos[i].toInt() and 0xFF) shl 16
                sb.append(alfabeto[(n ushr 18) and 63]).append(alfabeto[(n ushr 12) and 63])
                if (relleno) sb.append("==")
            }
            2 -> {
                val n = ((datos[i].toInt() and 0xFF) shl 16) or ((datos[i + 1].toInt() and 0xFF) shl 8)
                sb.append(alfabeto[(n ushr 18) and 63]).append(alfabeto[(n ushr 12) and 63])
                    .append(alfabeto[(n ushr 6) and 63])
                if (relleno) sb.append('=')
            }
        }
        return sb.toString()
    }

    fun descodificar(texto: String): ByteArray {
        var fin = texto.length
        // Trailing '=' characters are dropped without checking how many there were.
        while (fin > 0 && texto[fin - 1] == '=') fin--
        if (fin % 4 == 1) throw IllegalArgumentException("base64: ultimo grupo incompleto")
        // For example, fin=6 gives 1*3 + 1 = 4 bytes.
        val out = ByteArray((fin / 4) * 3 + when (fin % 4) { 2 -> 1; 3 -> 2; else -> 0 })
        var o = 0
        var acc = 0
        var bits = 0
        for (idx in 0 until fin) {
            val c = texto[idx]
            // Non-ASCII characters are rejected before they can index the 128-entry table.
            val v = if (c < '\u0080') valores[c.code] else -1
            if (v < 0) throw IllegalArgumentException("base64: caracter invalido '$c'")
            acc = (acc shl 6) or v
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out[o++] = (acc ushr bits).toByte()
                // Only the bits not yet emitted are kept, so the accumulator never holds more than
                // 12 bits. Leftover bits at the end are discarded unchecked.
                acc = acc and ((1 shl bits) - 1)
            }
        }
        return out
    }
}
