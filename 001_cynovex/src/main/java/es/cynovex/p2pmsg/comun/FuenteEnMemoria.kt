/*
 * Serves bytes from the shared array without copying it, advancing pos toward fin; once pos
 * reaches fin, any read of at least one byte returns -1.
 */
package es.cynovex.p2pmsg.comun

import java.io.InputStream

/**
 * `InputStream` sobre la ventana `[pos, fin)` de un array en memoria.
 */
class FuenteEnMemoria(
    private val datos: ByteArray,
    private var pos: Int = 0,
    private val fin: Int = datos.size,
) : InputStream() {

    override fun read(): Int =
        if (pos >= fin) -1 else datos[pos++].toInt() and 0xFF

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // A zero-length request returns 0 even at the end, before the end check runs.
        if (len == 0) return 0
        if (pos >= fin) return -1
        // The count is clamped to what is left: with pos 8, fin 10 and len 5, only 2 bytes are
        // copied and returned.
        val n = minOf(len, fin - pos)
        datos.copyInto(b, off, pos, pos + n)
        pos += n
        return n
    }

    override fun close() {}
}
