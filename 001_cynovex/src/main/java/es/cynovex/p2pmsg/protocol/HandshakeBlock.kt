/*
 * Turns the sender's handshake block into bytes and back in one fixed field order: toBytes
 * validates, sizes an EscritorBytes exactly and writes each field, while read takes the same
 * fields from a LectorBytes, so both sides must change together. A flag byte marks the optional
 * one-time prekey, and a 16-bit prefix carries the address length.
 */
package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.crypto.MlDsa
import es.cynovex.p2pmsg.crypto.MlKem

/**
 * Bloque de handshake del emisor.
 *
 * Estructura serializada:
 * ```
 * senderEd25519  32 octetos
 * senderMlDsa    1952 octetos   (ML-DSA-65, FIPS 204)
 * senderX25519   32 octetos
 * ephemeralPublic 32 octetos (X25519)
 * hasOtp          1 octeto   (0x00 o 0x01)
 * [usedOtp]      32 octetos   (solo si hasOtp != 0)
 * kemCiphertext 1088 octetos   (ML-KEM-768)
 * inviteId       16 octetos
 * addrLen         2 octetos   (en octetos UTF-8)
 * senderAddress  variable (UTF-8)
 * ```
 */
data class HandshakeBlock(
    val senderEd25519: ByteArray,
    val senderMlDsa: ByteArray,
    val senderX25519: ByteArray,
    val ephemeralPublic: ByteArray,   // 32, eph pública X25519
    val usedOneTimePrekey: ByteArray?,
    val senderAddress: String,
    val inviteId: String,
    val kemCiphertext: ByteArray,     // 1088
) {

    fun toBytes(): ByteArray {
        val addrBytes = senderAddress.encodeToByteArray()
        // The length is written as an unsigned 16-bit prefix, so an address longer than 65535
        // bytes would not fit.
        require(addrBytes.size <= 0xFFFF) { "Direccion demasiado larga" }
        // Throws unless the id is exactly 32 hex characters, which gives 16 bytes.
        val inviteIdBytes = inviteId.hexToBytes(Invitation.INVITE_ID_BYTES)
        require(senderMlDsa.size == MlDsa.PUBLIC_KEY_BYTES) { "Clave ML-DSA del emisor con talla invalida" }

        // This is the exact total for the writer; the optional prekey adds its length only when it
        // is present.
        val size = 32 + MlDsa.PUBLIC_KEY_BYTES + 32 + 32 + 1 +
            (usedOneTimePrekey?.size ?: 0) +
            MlKem.CIPHERTEXT_BYTES + inviteIdBytes.size + 2 + addrBytes.size
        val buf = EscritorBytes(size)
        buf.put(senderEd25519)
        buf.put(senderMlDsa)
        buf.put(senderX25519)
        buf.put(ephemeralPublic)
        buf.put(if (usedOneTimePrekey != null) 1.toByte() else 0.toByte())
        usedOneTimePrekey?.let { buf.put(it) }
        buf.put(kemCiphertext)
        buf.put(inviteIdBytes)
        // toShort keeps the low 16 bits and read masks with 0xFFFF, so a length of 40000 is sent
        // as a negative short and read back as 40000.
        buf.putShort(addrBytes.size.toShort())
        buf.put(addrBytes)
        return buf.array()
    }

    companion object {
        /**
         * Leaves the reader just after the address, so the block can sit inside a larger buffer.
         */
        fun read(buf: LectorBytes): HandshakeBlock {
            val senderEd25519 = ByteArray(32).also { buf.get(it) }
            val senderMlDsa = ByteArray(MlDsa.PUBLIC_KEY_BYTES).also { buf.get(it) }
            val senderX25519 = ByteArray(32).also { buf.get(it) }
            val ephemeralPublic = ByteArray(32).also { buf.get(it) }
            // Any non-zero flag means that a 32-byte prekey follows.
            val hasOtp = buf.get() != 0.toByte()
            val usedOtp = if (hasOtp) ByteArray(32).also { buf.get(it) } else null
            val kemCiphertext = ByteArray(MlKem.CIPHERTEXT_BYTES).also { buf.get(it) }
            val inviteId = ByteArray(Invitation.INVITE_ID_BYTES).also { buf.get(it) }.toHex()
            val addrLen = buf.getShort().toInt() and 0xFFFF
            val addrBytes = ByteArray(addrLen).also { buf.get(it) }
            return HandshakeBlock(
                senderEd25519, senderMlDsa, senderX25519, ephemeralPublic,
                usedOtp, addrBytes.decodeToString(), inviteId, kemCiphertext,
            )
        }

        fun fromBytes(bytes: ByteArray): HandshakeBlock = read(LectorBytes(bytes))
    }
}
