package es.cynovex.p2pmsg.transport

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

/**
 * Un [CanalCerca] sobre un flujo de entrada y otro de salida. Al cerrar se
 * cierran ambos y se avisa a [alCerrar], ignorando los fallos de cada paso.
 * Si el otro extremo cierra a mitad de una lectura, se lanza EOFException.
 */
class CanalFlujos(
    private val entrada: InputStream,
    private val salida: OutputStream,
    private val alCerrar: () -> Unit,
    override val descripcion: String,
) : CanalCerca {

    /**
     * When n is 0, an empty array is returned without reading.
     */
    override fun leerExacto(n: Int): ByteArray {
        val b = ByteArray(n)
        var leidos = 0
        while (leidos < n) {
            // read may return fewer bytes than requested, so loop until n. A negative result means
            // the peer closed.
            val r = entrada.read(b, leidos, n - leidos)
            if (r < 0) throw EOFException(
                "el otro extremo cerró ($descripcion)")
            leidos += r
        }
        return b
    }

    override fun escribir(datos: ByteArray) {
        salida.write(datos)
        // Flushing makes buffered bytes reach the peer before the caller waits for a reply.
        salida.flush()
    }

    override fun cerrar() {
        // Each step is isolated, so a failing close never skips the next one or alCerrar.
        runCatching { entrada.close() }
        runCatching { salida.close() }
        runCatching { alCerrar() }
    }
}
