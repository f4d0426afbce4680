/*
 * Connects to a Meshtastic node over TCP: `conectar` opens the socket within a timeout and returns
 * null on any failure, and the constructor starts a daemon thread that feeds every byte read to
 * one unwrapper, which passes each packet to `alMensaje`. `enviar` wraps packets and writes them
 * under a lock. The `abierto` flag is shared by the reader, `enviar` and `cerrar`. However the
 * reader stops, it clears the flag, closes the socket and invokes `alCerrar`.
 */
package es.cynovex.privchat.malla

import es.cynovex.p2pmsg.Registro
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Tubo a la malla por TCP hacia un nodo Meshtastic: cada paquete viaja
 * envuelto por [Meshtastic.Cable].
 */
class TuboTcp private constructor(
    private val socket: Socket,
    private val alMensaje: (ByteArray) -> Unit,
) : TuboMalla {

    private val salida = socket.getOutputStream()
    @Volatile private var abierto = true

    /** Se llama cuando se cierra la conexión. */
    @Volatile var alCerrar: (() -> Unit)? = null

    init {
        thread(isDaemon = true, name = "malla-tcp-lector") {
            // Un solo desenvolvedor para todas las lecturas de la conexión.
            val desenvolvedor = Meshtastic.Cable.Desenvolvedor { m ->
                runCatching { alMensaje(m) }
                    .onFailure { Registro.w(TAG, "Mensaje del nodo descartado", it) }
            }
            val buf = ByteArray(4096)
            try {
                val entrada = socket.getInputStream()
                while (abierto) {
                    val n = entrada.read(buf)
                    if (n < 0) break
                    // The buffer is reused on the next read, so only the `n` bytes just read are
                    // copied. The unwrapper keeps its state between reads, so a packet split
                    // across reads is still joined.
                    desenvolvedor.recibir(buf.copyOf(n))
                }
            } catch (e: IOException) {
                // If `abierto` is already false, the close came from `cerrar`, so the exception is
                // expected and not logged.
                if (abierto) Registro.w(TAG, "Tubo TCP cerrado: ${e.message}")
            } finally {
                abierto = false
                runCatching { socket.close() }
                alCerrar?.invoke()
            }
        }
    }

    override val activo get() = abierto

    override fun enviar(mensaje: ByteArray): Boolean {
        if (!abierto) return false
        return try {
            // Locking on the stream keeps concurrent callers from interleaving the bytes of two
            // wrapped packets.
            synchronized(salida) {
                salida.write(Meshtastic.Cable.envolver(mensaje))
                salida.flush()
            }
            true
        } catch (e: IOException) {
            Registro.w(TAG, "No se pudo escribir al nodo: ${e.message}")
            false
        }
    }

    override fun cerrar() {
        // The flag is cleared before the socket closes, so the reader's resulting exception is not
        // logged and later `enviar` calls return false.
        abierto = false
        runCatching { socket.close() }
    }

    companion object {
        private const val TAG = "TuboTcp"

        /** Conecta al nodo; null si no hay nadie escuchando. */
        fun conectar(
            host: String,
            puerto: Int,
            alMensaje: (ByteArray) -> Unit,
            plazoMs: Int = 5000,
        ): TuboTcp? = runCatching {
            val s = Socket()
            s.connect(InetSocketAddress(host, puerto), plazoMs)
            // Disables Nagle's delay so each small packet goes out at once.
            s.tcpNoDelay = true
            TuboTcp(s, alMensaje)
        }.onFailure {
            Registro.w(TAG, "Sin nodo en $host:$puerto: ${it.message}")
        }.getOrNull()
    }
}
