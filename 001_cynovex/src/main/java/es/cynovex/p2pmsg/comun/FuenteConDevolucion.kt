package es.cynovex.p2pmsg.comun

import java.io.InputStream

/**
 * Fuente que permite devolver bytes ya leídos para leerlos de nuevo, como
 * `PushbackInputStream`.
 */
class FuenteConDevolucion(private val entrada: InputStream, capacidad: Int) : InputStream() {
    // Los bytes devueltos se colocan desde el fondo; `pos` apunta al primero pendiente.
    private val devueltos = ByteArray(capacidad)
    /**
     * `pos` equal to the capacity means no bytes are pending.
     */
    private var pos = capacidad

    /**
     * The mask keeps byte 0xFF from being read as -1, which means end of stream.
     */
    override fun read(): Int = if (pos < devueltos.size) devueltos[pos++].toInt() and 0xFF else entrada.read()

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        var n = 0
        while (pos < devueltos.size && n < len) b[off + n++] = devueltos[pos++]
        // Pending bytes are returned alone, without also reading from `entrada`. The result can be
        // shorter than `len`.
        return if (n > 0) n else entrada.read(b, off, len)
    }

    /**
     * Pone estos bytes otra vez a la cabeza, para que se lean tal como vinieron.
     * Solo aguanta [capacidad] bytes de margen; más es un error de uso, no de red.
     */
    fun unread(b: ByteArray, off: Int, len: Int) {
        // The free room is the `pos` bytes in front of the pending ones.
        check(len <= pos) { "no caben $len bytes devueltos" }
        pos -= len
        // The new bytes sit just before the earlier pending ones, so they are read first.
        b.copyInto(devueltos, pos, off, off + len)
    }

    override fun close() = entrada.close()
}
