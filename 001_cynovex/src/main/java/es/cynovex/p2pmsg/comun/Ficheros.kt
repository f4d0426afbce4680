package es.cynovex.p2pmsg.comun

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile

/**
 * Operaciones de entrada y salida sobre ficheros y flujos, expuestas como
 * extensiones con tipos no nulos.
 */

/** Nombre del fichero o carpeta (último componente de la ruta). */
val File.name: String get() = getName()

/** Ruta tal como se indicó al construir el `File`. */
val File.path: String get() = getPath()

/** Ruta absoluta. */
val File.absolutePath: String get() = getAbsolutePath()

/** Carpeta que contiene el fichero. `null` si no tiene padre. */
val File.parentFile: File? get() = getParentFile()

/** Bytes disponibles en la partición donde cuelga el fichero. */
val File.usableSpace: Long get() = getUsableSpace()

/** Formas de función de las propiedades de arriba. */
@JvmName("nombreDe") fun getName(f: File): String = f.name
@JvmName("rutaAbsolutaDe") fun getAbsolutePath(f: File): String = f.absolutePath
@JvmName("carpetaDe") fun getParentFile(f: File): File? = f.parentFile
@JvmName("espacioLibreDe") fun getUsableSpace(f: File): Long = f.usableSpace

/** Escribe el array completo, como `write(byte[])` de Java. */
fun OutputStream.write(b: ByteArray) = write(b, 0, b.size)

/** Rellena el array desde el inicio y devuelve cuántos bytes leyó. */
fun InputStream.read(b: ByteArray): Int = read(b, 0, b.size)

/**
 * Copia el contenido de esta fuente al destino en bloques de [bufer] bytes
 * con un array propio. Devuelve el total copiado. No cierra ni la fuente ni
 * el destino (quien abrió cada uno cierra el suyo).
 */
fun InputStream.copiarA(destino: OutputStream, bufer: Int = 65536): Long {
    val b = ByteArray(bufer)
    var total = 0L
    while (true) {
        // A read of 0 bytes does not end the copy. Only a negative result means end of stream.
        val n = read(b, 0, b.size)
        if (n < 0) break
        // Only the `n` bytes just read are written. The rest of `b` still holds older data.
        destino.write(b, 0, n)
        // A `Long` total keeps copies larger than 2 GiB from overflowing.
        total += n
    }
    return total
}

/**
 * Lee hasta `largo` bytes en `destino` a partir de `desde`. Devuelve cuántos
 * bytes leyó: menos de `largo` solo si la fuente se acabó antes.
 */
fun InputStream.leerHasta(destino: ByteArray, desde: Int, largo: Int): Int {
    var total = 0
    // A single `read` may return fewer bytes than asked, so this loops until `largo` or end of
    // stream. With `largo` 0 it reads nothing.
    while (total < largo) {
        // The offset advances by what has been read, so each block lands right after the previous
        // one.
        val n = read(destino, desde + total, largo - total)
        if (n < 0) break
        total += n
    }
    return total
}

/** Escribe el array completo en su posición del fichero. */
fun RandomAccessFile.write(b: ByteArray) = write(b, 0, b.size)
