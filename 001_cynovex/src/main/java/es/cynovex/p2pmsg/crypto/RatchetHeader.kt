package es.cynovex.p2pmsg.crypto

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.LectorBytes

/**
 * Cabecera del Double Ratchet.
 *
 * Contiene la clave publica actual de Diffie-Hellman junto con los contadores
 * de mensajes.
 *
 * Cabecera de tamaño FIJO (41 bytes).
 *
 * Layout: dhPub(32) || n(int) || prevChainLen(int) || bucketId(byte)
 */
data class RatchetHeader(
    /** Clave publica Diffie-Hellman del emisor. */
    val dhPub: ByteArray,
    /** Indice del mensaje en la cadena de envio actual. */
    val n: Int,
    /** Longitud de la cadena de envio anterior. */
    val prevChainLen: Int,
    /** Identificador de bucket, serializado en un byte. */
    val bucketId: Int,
) {
    /** Serializa a bytes con tamaño fijo. */
    fun toBytes(): ByteArray {
        // 32 + 4 + 4 + 1 = 41 bytes, the same size fromBytes requires.
        val buf = EscritorBytes(HEADER_PLAINTEXT_SIZE)
        buf.put(dhPub)
        buf.putInt(n)
        buf.putInt(prevChainLen)
        // Only the low 8 bits are written, so bucketId round-trips only within 0..255.
        buf.put(bucketId.toByte())
        return buf.array()
    }

    companion object {
        /** Reconstruye la cabecera desde sus 41 bytes. */
        fun fromBytes(bytes: ByteArray): RatchetHeader {
            require(bytes.size == HEADER_PLAINTEXT_SIZE) { "Cabecera de ratchet con tamaño inesperado: ${bytes.size}" }
            val buf = LectorBytes(bytes)
            val dhPub = ByteArray(32)
            buf.get(dhPub)
            val n = buf.getInt()
            val prevChainLen = buf.getInt()
            // Masked so the byte reads back as 0..255 instead of a negative value.
            val bucketId = buf.get().toInt() and 0xFF
            return RatchetHeader(dhPub, n, prevChainLen, bucketId)
        }
    }
}
