package es.cynovex.privchat.escritorio

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.transport.PuentesTexto
import java.io.File

private const val TAG = "Puentes"

internal fun incorporadosPlataforma(): String {
    return try {
        val texto = Puentes::class.java.getResourceAsStream("/puentes_incorporados.txt")
            ?.bufferedReader()
            ?.use { it.readText() }
            ?: return ""
        PuentesTexto.incorporadosDe(texto)
    } catch (t: Throwable) {
        // Un recurso ilegible no es fatal: se sigue sin puentes incorporados.
        Registro.w(TAG, "no se pudieron leer los puentes incorporados", t)
        ""
    }
}

fun Puentes.nombreLyrebird(): String =
    if (Rutas.esWindows()) "lyrebird.exe" else "lyrebird"

/**
 * Ruta absoluta del binario `lyrebird`, o cadena vacía si no está o no se
 * puede ejecutar.
 *
 * Orden: la carpeta de recursos que declara Compose, la propiedad
 * `privchat.nativo`, y luego el árbol de trabajo.
 */
fun binarioTransportesPlataforma(): String {
    val nombre = Puentes.nombreLyrebird()
    val candidatos = listOfNotNull(
        System.getProperty("compose.application.resources.dir")?.let { File(it, nombre) },
        System.getProperty("privchat.nativo")?.let { File(it, nombre) },
        File("nativo/${Nativo.plataforma()}/$nombre"),
        File("../nativo/${Nativo.plataforma()}/$nombre"),
    )
    // Only the first existing file counts; if it cannot be made executable, later candidates are
    // never tried.
    val binario = candidatos.firstOrNull { it.isFile } ?: return ""
    return Puentes.rutaSiEjecutable(binario)
}

/**
 * Ruta canónica del binario, intentando darle el bit de ejecución si no lo
 * tiene. Devuelve cadena vacía si sigue sin poder ejecutarse.
 */
fun Puentes.rutaSiEjecutable(binario: File): String {
    // Setting the bit may fail silently or throw, so executability is checked again.
    if (!binario.canExecute()) runCatching { binario.setExecutable(true) }
    if (!binario.canExecute()) {
        Registro.w(TAG, "lyrebird esta en ${binario.path} pero no se puede ejecutar: sin obfs4")
        return ""
    }
    // The canonical form resolves the relative working-tree candidates against the current
    // directory.
    return binario.canonicalFile.absolutePath
}
