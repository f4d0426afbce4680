package es.cynovex.privchat.escritorio

import java.io.RandomAccessFile
import java.nio.channels.FileLock

/**
 * El candado exclusivo de una carpeta: [soltar] libera el lock y cierra el fichero sin lanzar.
 */
class CerrojoDeCarpeta(
    private val fichero: RandomAccessFile,
    private val lock: FileLock,
) {
    fun soltar() {
        // Each step is guarded on its own, so a failed release still closes the file.
        runCatching { lock.release() }
        runCatching { fichero.close() }
    }
}
