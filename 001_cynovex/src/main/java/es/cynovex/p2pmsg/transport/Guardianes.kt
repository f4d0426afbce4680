package es.cynovex.p2pmsg.transport

import es.cynovex.p2pmsg.comun.ArrayJson
import es.cynovex.p2pmsg.comun.ObjetoJson
import es.cynovex.p2pmsg.comun.escribirBytes
import es.cynovex.p2pmsg.comun.leerBytes
import java.io.File

/**
 * Rehabilitación de guardianes deshabilitados en el estado persistido de Arti.
 */
object Guardianes {
    private val MUESTRAS = listOf("default", "restricted", "bridges")

    /** Texto rehabilitado y cuántas marcas `disabled` retiró. */
    class Resultado(val texto: String, val rehabilitados: Int)

    /**
     * Retira la marca `disabled` de cada guardián en `guards` de las muestras
     * conocidas. Devuelve null si el texto no es JSON o no había nada que cambiar.
     */
    fun rehabilitar(texto: String): Resultado? {
        val raiz = try {
            ObjetoJson(texto)
        } catch (e: Exception) {
            return null
        }
        var r = 0
        for (nombre in MUESTRAS) {
            if (!raiz.has(nombre) || raiz.isNull(nombre)) continue
            // A sample or guards entry that is not the expected type is skipped instead of
            // rejecting the whole file.
            val muestra = try { raiz.getObjeto(nombre) } catch (e: Exception) { continue }
            if (!muestra.has("guards") || muestra.isNull("guards")) continue
            val guardianes = try { muestra.getArray("guards") } catch (e: Exception) { continue }
            val nuevos = ArrayJson()
            for (i in 0 until guardianes.length()) {
                val guardian = guardianes.getObjeto(i)
                // Only guards whose disabled value is present and non-null are counted.
                if (guardian.has("disabled") && !guardian.isNull("disabled")) {
                    guardian.put("disabled", null)
                    r++
                }
                nuevos.put(guardian)
            }
            muestra.put("guards", nuevos)
            raiz.put(nombre, muestra)
        }
        // Null when nothing changed, so the caller does not rewrite the file.
        return if (r == 0) null else Resultado(raiz.toString(), r)
    }

    /**
     * Aplica [rehabilitar] al [fichero] en su sitio, escribiendo en un temporal y
     * renombrándolo. Devuelve los guardianes rehabilitados; 0 si no había nada que
     * cambiar, no es un fichero o no se pudo leer o escribir.
     */
    fun sanearFichero(fichero: File): Int {
        if (!fichero.isFile) return 0
        val texto = try {
            fichero.leerBytes().decodeToString()
        } catch (e: Exception) {
            return 0
        }
        val resultado = rehabilitar(texto) ?: return 0
        // The new text goes to a temporary file first, so a failed write leaves the original
        // untouched.
        val temporal = File(fichero.absolutePath + ".tmp")
        return try {
            temporal.escribirBytes(resultado.texto.encodeToByteArray())
            // If renaming onto the existing file fails, the file is deleted and the rename is
            // tried once more.
            if (!temporal.renameTo(fichero)) {
                fichero.delete()
                if (!temporal.renameTo(fichero)) {
                    if (runCatching { fichero.escribirBytes(texto.encodeToByteArray()) }.isSuccess) temporal.delete()
                    return 0
                }
            }
            resultado.rehabilitados
        } catch (_: Exception) {
            temporal.delete()
            0
        }
    }
}
