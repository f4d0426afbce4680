package es.cynovex.privchat.escritorio

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.storage.SecureDelete
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.transport.PuentesTexto

import java.io.File

/**
 * Puentes de Tor: el texto, la clasificación y el modo viven en el módulo
 * compartido; aquí, la clave guardada y las rutas. Al guardar, se apunta
 * que el estado viejo de Tor hay que tirarlo en el próximo arranque.
 */
object Puentes {

    /**
     * Stored setting names; changing them orphans what is already saved.
     */
    const val CLAVE = "tor_bridges"
    const val AJUSTE_LIMPIAR = "limpiar_estado_arti_v1"

    val SOPORTADOS get() = PuentesTexto.SOPORTADOS
    fun normaliza(texto: String) = PuentesTexto.normaliza(texto)
    fun clasifica(lineas: String) = PuentesTexto.clasifica(lineas)
    fun modoDe(guardado: String, incorporados: String) = PuentesTexto.modoDe(guardado, incorporados)
    fun incorporados() = incorporadosPlataforma()

    /** Lo guardado, normalizado (vacío si no hay nada). */
    fun leer(storage: SecureStorage): String =
        PuentesTexto.normaliza(storage.getSetting(CLAVE) ?: "")

    /** Guarda y apunta la limpieza del estado de Tor para el próximo arranque. */
    fun guardar(storage: SecureStorage, lineas: String) {
        // Bridges are written before the flag. If the flag write fails, the new lines stay without
        // the cleanup. Exceptions reach the caller.
        storage.setSetting(CLAVE, PuentesTexto.normaliza(lineas))
        storage.setSetting(AJUSTE_LIMPIAR, "1")
    }

    /** La ruta del binario de transportes de la plataforma. */
    fun binarioTransportes(): String = binarioTransportesPlataforma()

    /**
     * Si se pidió al guardar, tira los guardianes de Tor y la base de caché
     * del directorio, y luego limpia el apunte.
     */
    fun limpiarSiSePidio(dir: File, storage: SecureStorage) {
        // A read error is logged and treated as no request, so nothing is deleted.
        val pedido = try {
            storage.getSetting(AJUSTE_LIMPIAR) == "1"
        } catch (t: Throwable) {
            Registro.w("Puentes", "No se pudo leer el apunte de limpieza", t)
            false
        }
        if (!pedido) return
        Registro.i("Puentes", "Aplicar puentes: se tiran guardianes y cache de directorio")
        // The guards file goes through SecureDelete; the cache files below are only deleted.
        SecureDelete.wipe(File(File(dir, "tor_state"), "state/guards.json"))
        val cache = File(dir, "tor_cache")
        // The SQLite side files go with the database so none is left beside a missing one. Missing
        // files and delete results are ignored.
        for (sufijo in listOf("", "-wal", "-shm", "-journal")) File(cache, "dir.sqlite3$sufijo").delete()
        try {
            // The flag is cleared only after the deletions, so a crash before this point repeats
            // the cleanup on the next start.
            storage.setSetting(AJUSTE_LIMPIAR, "0")
        } catch (t: Throwable) {
            // El apunte sigue vivo: el próximo arranque lo tirará otra vez.
            Registro.w("Puentes", "No se pudo consumir el apunte de limpieza", t)
        }
    }
}
