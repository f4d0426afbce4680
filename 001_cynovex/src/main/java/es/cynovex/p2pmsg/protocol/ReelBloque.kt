package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.aHex

/**
 * Bloque de historia (reel) que viaja en la cola de un adjunto: id de la historia (16 bytes),
 * índice del clip (u16), publicación y caducidad (ms, 8 bytes cada una). Siempre [BYTES] bytes.
 */
class ReelBloque(val reelId: String, val indice: Int, val publicadoEn: Long, val caducaEn: Long) {

    /** Los [BYTES] bytes del bloque. */
    fun encode(): ByteArray = EscritorBytes(BYTES)
        .put(hexToBytes(reelId, 16))
        .putShort(indice.toShort())
        .putLong(publicadoEn)
        .putLong(caducaEn)
        .array()

    companion object {
        const val BYTES = 34

        /** Lee un bloque; null si no tiene [BYTES] bytes o si caduca antes de publicarse. */
        fun decode(bytes: ByteArray): ReelBloque? {
            if (bytes.size != BYTES) return null
            val r = LectorBytes(bytes)
            val id = r.bytes(16).aHex()
            val indice = r.getShort().toInt() and 0xFFFF
            val publicado = r.getLong()
            val caduca = r.getLong()
            if (caduca <= publicado) return null
            return ReelBloque(id, indice, publicado, caduca)
        }
    }
}
