package es.cynovex.p2pmsg.comun

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Ejecutor con un solo hilo daemon de nombre [nombre]: las tareas se ejecutan
 * en orden, una tras otra.
 */
class HiloUnico(nombre: String) {
    // Hilo daemon: no retiene el proceso al terminar.
    private val ejecutor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, nombre).apply { isDaemon = true } }

    /** Encola [tarea]. `false` si ya se apagó. */
    fun ejecutar(tarea: () -> Unit): Boolean = try {
        // After `apagar` or `apagarYa`, `execute` throws `RejectedExecutionException`.
        ejecutor.execute { tarea() }
        true
    } catch (_: RejectedExecutionException) {
        // The rejection becomes `false`, so callers need no try/catch.
        false
    }

    /** Deja acabar lo encolado y no acepta más. */
    fun apagar() = ejecutor.shutdown()

    /** Descarta lo encolado e interrumpe la tarea en curso. */
    fun apagarYa() {
        // Tasks not yet started are dropped, along with the list `shutdownNow` returns. The
        // running task stops only if it responds to interruption.
        ejecutor.shutdownNow()
    }
}
