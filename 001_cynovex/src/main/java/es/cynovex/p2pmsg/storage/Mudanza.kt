package es.cynovex.p2pmsg.storage

import java.io.InputStream

/** Lee hasta `largo` bytes en `destino` a partir de `desde`; menos si el flujo se acaba. */
internal fun InputStream.readNBytes(destino: ByteArray, desde: Int, largo: Int): Int {
    var total = 0
    // A single read may return fewer bytes than requested, so it keeps reading.
    while (total < largo) {
        val n = read(destino, desde + total, largo - total)
        if (n < 0) break
        total += n
    }
    return total
}
