package es.cynovex.p2pmsg.comun

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile

/**
 * Operaciones de entrada y salida sobre ficheros que se apoyan en el API de
 * la JVM.
 */

/**
 * Hijos directos. `null` si no es carpeta o no se pudo leer.
 */
fun File.hijos(): List<File>? = listFiles()?.toList()

/**
 * Fichero completo a un `ByteArray`. Bloquea mientras lee.
 */
fun File.leerBytes(): ByteArray = readBytes()

/** Escribe [datos] de un golpe. Bloquea. */
fun File.escribirBytes(datos: ByteArray) = writeBytes(datos)

/** Formas de función de [File.leerBytes] y [File.escribirBytes]. */
@JvmName("leerBytesDe") fun leerBytes(f: File): ByteArray = f.leerBytes()
@JvmName("escribirBytesEn") fun escribirBytes(f: File, datos: ByteArray) = f.escribirBytes(datos)

/**
 * Borra la carpeta y todo su contenido. `false` si no llegó a borrarse algo.
 */
fun File.borrarRecursivo(): Boolean = deleteRecursively()

/**
 * Lector con bufer sobre este fichero. Lo cierra quien lo abre.
 */
fun File.abrirLectura(): InputStream {
    // Throws `FileNotFoundException` if the file does not exist or cannot be opened.
    return BufferedInputStream(FileInputStream(this))
}

/**
 * Escritor con bufer sobre este fichero. Trunca lo que hubiera (como
 * `FileOutputStream`). Lo cierra quien lo abre.
 */
fun File.abrirEscritura(): OutputStream {
    // Creates the file if it is absent. Throws `FileNotFoundException` if it cannot be opened, for
    // example when the folder is missing.
    return BufferedOutputStream(FileOutputStream(this))
}

/**
 * Lee toda la fuente hasta el final. No la cierra. Bloquea.
 */
fun InputStream.leerTodo(): ByteArray = readBytes()

/** Envuelve la fuente en un bufer si todavía no lo está. */
fun InputStream.enBufer(): InputStream =
        this as? BufferedInputStream ?: BufferedInputStream(this)

/** Envuelve el destino en un bufer si todavía no lo está. */
fun OutputStream.enBufer(): OutputStream =
        this as? BufferedOutputStream ?: BufferedOutputStream(this)

/**
 * Fuerza a disco lo escrito hasta ahora.
 */
fun RandomAccessFile.sincronizar() = fd.sync()

/** Forma de función de [RandomAccessFile.sincronizar]. */
@JvmName("sincronizarFichero")
fun sincronizar(raf: RandomAccessFile) = raf.sincronizar()

/**
 * Fuente de este fichero ya posicionada en [desde].
 *
 * `skip()` puede saltarse menos de lo pedido, así que se repite hasta haber
 * saltado todo. Si `skip()` deja de avanzar, se cierra y se devuelve `null`.
 */
fun File.abrirLecturaDesde(desde: Long): InputStream? {
    // The stream is opened before skipping. On failure it is closed here, so the caller gets
    // `null` and has nothing to close.
    val flujo = FileInputStream(this)
    var quedan = desde
    // With `desde` 0 or negative nothing is skipped, and reading starts at the beginning.
    while (quedan > 0L) {
        val saltado = flujo.skip(quedan)
        // A skip that does not advance would loop forever, so it ends the attempt.
        if (saltado <= 0L) {
            flujo.close()
            return null
        }
        // Example: `desde` 100000 may take two skips, 65536 and then 34464.
        quedan -= saltado
    }
    return flujo
}
