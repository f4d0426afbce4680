package es.cynovex.privchat.escritorio

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.transport.ArtiNative
import java.io.File

/** Etiqueta de los registros de carga de la librería nativa. */
private const val TAG = "Nativo"

/**
 * Carga de la librería nativa de Arti (`privchat_arti`), por plataforma.
 *
 * Si no se encuentra, se registra y se devuelve `false`.
 *
 * **Dónde se busca**, por orden:
 *  1. La carpeta de `compose.application.resources.dir`.
 *  2. `-Dprivchat.nativo=<carpeta>`.
 *  3. La carpeta `nativo/<plataforma>` (y `../nativo/<plataforma>`).
 */
object Nativo {
    /** Propiedad que apunta a la carpeta donde buscar la librería nativa. */
    const val PROPIEDAD = "privchat.nativo"

    /** Nombre de la librería nativa según el sistema. */
    fun nombre(): String =
        when (Rutas.Sistema.actual()) {
            Rutas.Sistema.WINDOWS -> "privchat_arti.dll"
            Rutas.Sistema.MAC -> "libprivchat_arti.dylib"
            Rutas.Sistema.LINUX -> "libprivchat_arti.so"
        }

    /** Etiqueta de la plataforma, p. ej. `linux-x86_64` o `macos-aarch64`. */
    fun plataforma(): String {
        val arcoOriginal = System.getProperty("os.arch").lowercase()
        // The JVM reports amd64/arm64 on some systems; these are mapped so the folder label is
        // x86_64 or aarch64 everywhere.
        val arco = when (arcoOriginal) {
            "amd64" -> "x86_64"
            "arm64" -> "aarch64"
            else -> arcoOriginal
        }
        val so =
            when (Rutas.Sistema.actual()) {
                Rutas.Sistema.WINDOWS -> "windows"
                Rutas.Sistema.MAC -> "macos"
                Rutas.Sistema.LINUX -> "linux"
            }
        return "$so-$arco"
    }

    /** Rutas candidatas de la librería, por orden de prioridad (las que no existan se ignoran). */
    fun candidatos(cual: String = nombre()): List<File> =
        buildList {
            // Junto a los otros recursos del paquete.
            System.getProperty("compose.application.resources.dir")
                ?.takeIf { it.isNotBlank() }?.let { add(File(it, cual)) }
            // Blank values are skipped instead of being turned into a path.
            System.getProperty(PROPIEDAD)?.takeIf { it.isNotBlank() }?.let { add(File(it, cual)) }
            // Relative to the working directory; the ".." variant covers starting from a subfolder
            // of the project.
            add(File("nativo/${plataforma()}/$cual"))
            add(File("../nativo/${plataforma()}/$cual"))
        }

    /**
     * Carga la librería nativa y registra su ruta en el puente. Devuelve `false` si falta o no
     * se pudo cargar.
     */
    fun cargar(): Boolean {
        // Runs first and whether or not the Arti library is found.
        prepararSqlite()
        val elegida =
            candidatos().firstOrNull { it.isFile } ?: run {
                Registro.w(TAG, "No se encuentra ${nombre()} para ${plataforma()}: sin red")
                return false
            }
        // The canonical absolute path is passed so later loading does not depend on the working
        // directory.
        ArtiNative.setRuta(elegida.canonicalFile.absolutePath)
        return ArtiNative.load().also {
            if (!it) Registro.w(TAG, "No se pudo cargar ${elegida.absolutePath}")
        }
    }

    /** Nombre de la nativa de SQLite según el sistema. */
    fun nombreSqlite(): String =
        when (Rutas.Sistema.actual()) {
            Rutas.Sistema.WINDOWS -> "sqlitejdbc.dll"
            Rutas.Sistema.MAC -> "libsqlitejdbc.dylib"
            Rutas.Sistema.LINUX -> "libsqlitejdbc.so"
        }

    /**
     * Apunta sqlite-jdbc a la nativa del paquete mediante `org.sqlite.lib.path` y
     * `org.sqlite.lib.name`. No hace nada si la propiedad ya estaba, si no hay
     * `compose.application.resources.dir` o si la nativa no está allí.
     */
    fun prepararSqlite() {
        // A path already set, e.g. on the command line, is never overridden.
        if (System.getProperty("org.sqlite.lib.path") != null) return
        val dir = System.getProperty("compose.application.resources.dir")?.takeIf { it.isNotBlank() } ?: return
        val fichero = File(dir, nombreSqlite()).takeIf { it.isFile } ?: return
        // sqlite-jdbc takes the folder and the file name in separate properties.
        System.setProperty("org.sqlite.lib.path", fichero.canonicalFile.parent)
        System.setProperty("org.sqlite.lib.name", fichero.name)
        Registro.i(TAG, "SQLite: nativa del paquete, ${fichero.name}")
    }
}
