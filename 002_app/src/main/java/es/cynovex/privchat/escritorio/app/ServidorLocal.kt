package es.cynovex.privchat.escritorio.app

import com.sun.net.httpserver.HttpServer
import es.cynovex.p2pmsg.Registro
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Sirve vídeos al puente por HTTP local, con soporte de `Range` para que el `<video>` pida solo
 * el trozo que necesita. Escucha solo en la interfaz de loopback.
 */
object ServidorLocal {

    private class Contenido(val bytes: ByteArray, val tipo: String)

    /** clave → vídeo publicado. */
    private val contenidos = ConcurrentHashMap<String, Contenido>()
    private val azar = SecureRandom()

    /**
     * Created and started only on the first publicar, not when the object loads.
     */
    private val servidor: HttpServer by lazy {
        /**
         * Port 0 lets the system choose a free port; publicar reads it back from the bound
         * address.
         */
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex ->
            try {
                val ruta = ex.requestURI.path.trim('/')
                // Anything after the first dot is ignored, so "/abc.mov" and "/abc" find the same
                // entry.
                val clave = ruta.substringBefore('.')
                val c = contenidos[clave]
                if (c == null) {
                    ex.sendResponseHeaders(404, -1)
                    return@createContext
                }
                val total = c.bytes.size
                val rango = ex.requestHeaders.getFirst("Range")
                var desde = 0
                var hasta = total - 1
                val parcial = rango != null && rango.startsWith("bytes=")
                if (parcial) {
                    // Only the first range is used; a missing end means the last byte, e.g.
                    // "bytes=100-" on 1000 bytes gives 100–999, and a missing start asks for the
                    // last bytes: "bytes=-100" gives 900–999.
                    val partes = rango!!.removePrefix("bytes=").substringBefore(',').split('-')
                    val fin = partes.getOrNull(1)?.toIntOrNull()
                    if (partes.getOrNull(0).isNullOrEmpty() && fin != null) {
                        desde = (total - fin).coerceAtLeast(0)
                    } else {
                        desde = partes.getOrNull(0)?.toIntOrNull() ?: 0
                        hasta = fin?.coerceAtMost(total - 1) ?: total - 1
                    }
                }
                // Also rejects an empty video, where hasta starts at -1.
                if (desde > hasta || desde >= total) {
                    ex.responseHeaders.add("Content-Range", "bytes */$total")
                    ex.sendResponseHeaders(416, -1)
                    return@createContext
                }
                val largo = hasta - desde + 1
                ex.responseHeaders.add("Content-Type", c.tipo)
                ex.responseHeaders.add("Accept-Ranges", "bytes")
                if (parcial) ex.responseHeaders.add("Content-Range", "bytes $desde-$hasta/$total")

                // Un HEAD pide solo las cabeceras: se responde sin cuerpo.
                if (ex.requestMethod.equals("HEAD", ignoreCase = true)) {
                    ex.responseHeaders.add("Content-Length", largo.toString())
                    ex.sendResponseHeaders(if (parcial) 206 else 200, -1)
                    return@createContext
                }
                ex.sendResponseHeaders(if (parcial) 206 else 200, largo.toLong())
                ex.responseBody.use { it.write(c.bytes, desde, largo) }
            } catch (e: Exception) {
                Registro.w("VideoJvm", "Fallo sirviendo un video", e)
            } finally {
                // Closing in finally ends the exchange after a 404, a 416 or an exception.
                ex.close()
            }
        }
        /**
         * Daemon threads, so the server never keeps the JVM running at exit.
         */
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "privchat-video").apply { isDaemon = true } }
        s.start()
        s
    }

    /** Publica un vídeo y devuelve (clave, URL) para enseñarlo en el puente. */
    fun publicar(bytes: ByteArray, nombre: String): Pair<String, String> {
        // 32 random bytes become a 64-character hex key that also names the URL path.
        val raw = ByteArray(32).also { azar.nextBytes(it) }
        val clave = raw.joinToString("") { "%02x".format(it) }
        val ext = nombre.substringAfterLast('.', "mp4").lowercase()
        val tipo = when (ext) {
            "mov" -> "video/quicktime"
            "m4v" -> "video/x-m4v"
            else -> "video/mp4"
        }
        contenidos[clave] = Contenido(bytes, tipo)
        val puerto = servidor.address.port
        return clave to "http://127.0.0.1:$puerto/$clave.$ext"
    }

    /** Deja de servir el vídeo publicado con esa clave. */
    fun retirar(clave: String) {
        contenidos.remove(clave)
    }
}
