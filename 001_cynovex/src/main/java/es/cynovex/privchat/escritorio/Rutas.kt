package es.cynovex.privchat.escritorio

import es.cynovex.p2pmsg.Registro
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.attribute.UserDefinedFileAttributeView

private const val TAG = "Rutas"

/**
 * Donde guarda sus datos el escritorio: una carpeta propia que depende del
 * sistema. La variable `PRIVCHAT_DATOS` permite apuntar a otra carpeta, por
 * ejemplo para tener dos perfiles en la misma maquina.
 */
object Rutas {

    /** Variable de entorno para apuntar a otra carpeta de datos. */
    const val VARIABLE = "PRIVCHAT_DATOS"

    enum class Sistema {
        WINDOWS, MAC, LINUX;

        companion object {
            fun actual(): Sistema {
                // Any system not recognised as Windows or macOS is treated as Linux.
                val so = System.getProperty("os.name").lowercase()
                return when {
                    so.startsWith("windows") -> WINDOWS
                    so.startsWith("mac") || so.contains("darwin") -> MAC
                    else -> LINUX
                }
            }
        }
    }

    /**
     * La carpeta de datos del perfil, por este orden de preferencia:
     * 1. `PRIVCHAT_DATOS`, si no esta vacia;
     * 2. en Windows, `%LOCALAPPDATA%\PrivChat` (o `AppData\Local\PrivChat` bajo el inicio);
     * 3. en macOS, `~/Library/Application Support/PrivChat`;
     * 4. en Linux, `$XDG_DATA_HOME/privchat` (o `~/.local/share/privchat`).
     */
    fun porDefecto(
        entorno: Map<String, String> = System.getenv(),
        inicio: String? = null,
        sistema: Sistema = Sistema.actual()
    ): File {
        // A blank variable is ignored and the system default is used.
        entorno[VARIABLE]?.takeIf { it.isNotBlank() }?.let { ruta ->
            return File(ruta)
        }
        val casa = inicio ?: System.getProperty("user.home")
        return when (sistema) {
            Sistema.WINDOWS -> {
                // A blank LOCALAPPDATA also falls back to AppData\Local under the home folder.
                val local = entorno["LOCALAPPDATA"]?.takeIf { it.isNotBlank() }
                    ?: File(casa, "AppData\\Local").absolutePath
                File(local, "PrivChat")
            }
            Sistema.MAC -> File(casa, "Library/Application Support/PrivChat")
            Sistema.LINUX -> {
                val datos = entorno["XDG_DATA_HOME"]
                    ?.takeIf { it.isNotBlank() }
                    ?: File(casa, ".local/share").absolutePath
                File(datos, "privchat")
            }
        }
    }

    fun esWindows(): Boolean = Sistema.actual() == Sistema.WINDOWS

    fun esMac(): Boolean = Sistema.actual() == Sistema.MAC

    /**
     * Atributo de usuario de macOS que pide al sistema no incluir el objeto en
     * las copias de Time Machine.
     */
    const val ATRIBUTO_SIN_COPIA = "com.apple.metadata:com_apple_backup_excludeItem"

    /**
     * Excluye la carpeta de las copias de Time Machine si corre en macOS,
     * escribiendo el atributo extendido con UserDefinedFileAttributeView.
     * Devuelve true si queda marcada (ya lo estaba o se marca ahora); false
     * fuera de macOS, si el sistema de archivos no admite atributos de usuario
     * o si la escritura falla (el fallo se registra).
     */
    fun marcarFueraDeCopias(dir: File, sistema: Sistema = Sistema.actual()): Boolean {
        if (sistema != Sistema.MAC) return false
        return try {
            val ruta = dir.toPath()
            val vista = Files.getFileAttributeView(
                ruta,
                UserDefinedFileAttributeView::class.java
            ) ?: return false
            // An existing attribute counts as success, so the value is only written the first
            // time.
            if (vista.list().contains(ATRIBUTO_SIN_COPIA)) return true
            val valor = ByteBuffer.wrap("com.apple.backupd".toByteArray(Charsets.UTF_8))
            vista.write(ATRIBUTO_SIN_COPIA, valor)
            true
        } catch (e: Throwable) {
            // No tumbar el arranque por el atributo, pero dejar traza del fallo.
            Registro.w("Rutas", "No se pudo excluir el perfil de Time Machine", e)
            false
        }
    }

    /**
     * Nube de sincronizacion que cubre esta carpeta, o null si no hay ninguna.
     */
    fun nubeQueLaSincroniza(
        dir: File,
        entorno: Map<String, String> = System.getenv(),
        inicio: String? = null,
        sistema: Sistema = Sistema.actual()
    ): String? {
        // Canonicalising resolves symlinks, so a profile reached through a link still matches its
        // cloud root. If that throws, the absolute path is used instead.
        val base = runCatching { dir.canonicalFile }.getOrDefault(dir.absoluteFile)
        for ((nombre, raiz) in raicesDeNube(entorno, inicio, sistema)) {
            val raizCanonica = runCatching { raiz.canonicalFile }.getOrDefault(raiz.absoluteFile)
            // The first root in list order that contains the folder names the service, so the
            // order in raicesDeNube decides the reported name.
            if (dentroDe(base, raizCanonica)) return nombre
        }
        return null
    }

    /** Si `hijo` es `padre` o esta dentro de el. */
    fun dentroDe(hijo: File, padre: File): Boolean {
        var cursor: File? = hijo
        while (cursor != null) {
            // File equality compares paths as the platform does, which is case-insensitive on
            // Windows and case-sensitive elsewhere.
            if (cursor == padre) return true
            cursor = cursor.parentFile
        }
        return false
    }

    /** Cada carpeta del disco que un cliente de nube vigila, con su nombre. */
    fun raicesDeNube(
        entorno: Map<String, String> = System.getenv(),
        inicio: String? = null,
        sistema: Sistema = Sistema.actual()
    ): List<Pair<String, File>> {
        val casa = File(inicio ?: System.getProperty("user.home"))
        val raices = mutableListOf<Pair<String, File>>()
        if (sistema == Sistema.MAC) {
            val movil = File(casa, "Library/Mobile Documents")
            raices += "iCloud" to movil
            // Con Escritorio y Documentos en iCloud, esas carpetas de casa tambien se sincronizan.
            if (File(movil, "com~apple~CloudDocs/Desktop").isDirectory) {
                raices += "iCloud" to File(casa, "Desktop")
                raices += "iCloud" to File(casa, "Documents")
            }
            File(casa, "Library/CloudStorage").listFiles()
                ?.filter { it.isDirectory }
                ?.forEach { raices += nombreDeServicio(it.name) to it }
        }
        // OneDrive declara su carpeta en el entorno; Dropbox, en su info.json.
        for (clave in listOf("OneDrive", "OneDriveCommercial", "OneDriveConsumer")) {
            entorno[clave]?.takeIf { it.isNotBlank() }?.let { raices += "OneDrive" to File(it) }
        }
        for (base: String in listOfNotNull(entorno["LOCALAPPDATA"], entorno["APPDATA"])) {
            val info = File(File(base), "Dropbox/info.json")
            if (info.isFile) {
                // JSON writes each Windows backslash doubled, so the pair is collapsed to one
                // before building the File. The lazy capture stops at the first closing quote.
                Regex(""""path"\s*:\s*"(.*?)"""").findAll(runCatching { info.readText() }.getOrDefault(""))
                    .forEach { raices += "Dropbox" to File(it.groupValues[1].replace("\\\\", "\\")) }
            }
        }
        File(casa, ".dropbox/info.json").let { info ->
            if (info.isFile) {
                // This is the Unix location, so the captured path is used as written.
                Regex(""""path"\s*:\s*"(.*?)"""").findAll(runCatching { info.readText() }.getOrDefault(""))
                    .forEach { raices += "Dropbox" to File(it.groupValues[1]) }
            }
        }
        // Carpetas habituales de los clientes bajo la carpeta de inicio.
        raices += "Google Drive" to File(casa, "Google Drive")
        raices += "Google Drive" to File(casa, "GoogleDrive")
        raices += "iCloud" to File(casa, "iCloudDrive")
        for (nube in listOf("Nextcloud", "ownCloud", "MEGA", "Dropbox", "OneDrive")) {
            raices += nube to File(casa, nube)
        }
        // Drops entries whose path is empty, for example an empty "path" value in info.json.
        return raices.filter { it.second.path.isNotBlank() }
    }

    /**
     * Maps a Library/CloudStorage folder name to a service by the text before the first dash. For
     * example, "GoogleDrive-x" gives "Google Drive" and "OneDrive-Personal" gives "OneDrive". A
     * name with no dash is returned whole, and so is one starting with a dash.
     */
    internal fun nombreDeServicio(carpeta: String): String = when (carpeta.substringBefore('-')) {
        "GoogleDrive" -> "Google Drive"
        "" -> carpeta
        else -> carpeta.substringBefore('-')
    }

}
