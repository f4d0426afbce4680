package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.comun.hijos
import es.cynovex.p2pmsg.comun.sincronizar
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.min

/**
 * Borrado seguro de ficheros: sobrescribe el contenido con bytes aleatorios
 * antes de desvincularlo.
 */
object SecureDelete {
    private const val CHUNK = 64 * 1024

    /**
     * Sobrescribe [file] con bytes aleatorios (una pasada) y fuerza la
     * escritura a disco. No hace nada si [file] no es un fichero regular.
     */
    fun overwrite(file: File) {
        if (!file.isFile) return
        // "rws" mode pushes every write, content and metadata, to storage synchronously.
        RandomAccessFile(file, "rws").use { raf ->
            val buf = ByteArray(CHUNK)
            // The length is read once, and only the existing bytes are overwritten, in 64 KiB
            // chunks with a shorter last chunk. The file size never changes.
            var remaining = raf.length()
            raf.seek(0)
            while (remaining > 0) {
                val n = min(remaining, buf.size.toLong()).toInt()
                CryptoPrimitives.randomBytes(n).copyInto(buf)
                raf.write(buf, 0, n)
                remaining -= n
            }
            sincronizar(raf)
        }
    }

    /** Sobrescribe y borra [file]; un fallo al sobrescribir no impide el borrado. */
    fun wipe(file: File) {
        // Any exception from overwrite is swallowed so that delete still runs.
        try {
            overwrite(file)
        } catch (e: Exception) {
        }
        file.delete()
    }

    /** Borra un directorio entero recursivamente (mismo patrón). */
    fun wipeDirectory(directory: File) {
        // With a null listing nothing is wiped, and only the delete of the directory itself is
        // attempted.
        directory.hijos()?.forEach { child ->
            if (child.isDirectory) wipeDirectory(child) else wipe(child)
        }
        directory.delete()
    }
}
