/*
 * Growable in-memory OutputStream: writes append to an internal buffer that grows when full, and
 * toByteArray returns a copy trimmed to the bytes written.
 */
package es.cynovex.p2pmsg.comun

import java.io.OutputStream
import kotlin.math.max

/**
 * Destino de escritura y almacén propio de memoria.
 */
class SumideroEnMemoria(capacidad: Int = 32) : OutputStream() {
    /**
     * Floored at 16 so doubling never starts from zero.
     */
    private var datos = ByteArray(max(capacidad, 16))
    private var count = 0

    private fun asegurar(extra: Int) {
        if (count + extra > datos.size) {
            // Takes the larger of double or exact need; for example size 16, count 10, extra 40
            // gives 50.
            datos = datos.copyOf(max(datos.size * 2, count + extra))
        }
    }

    override fun write(b: Int) {
        asegurar(1)
        datos[count] = b.toByte()
        count++
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        asegurar(len)
        b.copyInto(datos, count, off, off + len)
        count += len
    }

    override fun flush() {}

    override fun close() {}

    fun toByteArray(): ByteArray = datos.copyOf(count)

    fun size(): Int = count
}
