@file:JvmName("EnvelopeKt")

package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.sha256
import es.cynovex.p2pmsg.crypto.RatchetState

/**
 * The value 1 matches the 0x01 bit Envelope writes into the sealed header's flags when a handshake
 * block follows.
 */
private const val FLAG_HAS_HANDSHAKE = 1

/** Info de HKDF para derivar la clave del sobre clásico. */
internal val SEALED_SENDER_INFO = "privchat-sealed-sender-v1".encodeToByteArray()

/** Info de la derivación HÍBRIDA del sobre (DH ∥ KEM). */
internal val SEALED_SENDER_INFO_V2 = "privchat-sealed-sender-v2".encodeToByteArray()

/** Info de la clave del sobre de una SESIÓN. */
internal val SOBRE_SESION_INFO = "privchat-sobre-sesion-v1".encodeToByteArray()

/** AAD de una conversación: SHA-256 del contexto con emisor y destinatario. */
fun conversationAad(senderPeerId: String, recipientPeerId: String): ByteArray =
    sha256(("privchat/v1|$senderPeerId|$recipientPeerId").encodeToByteArray())

/**
 * Cifra [packet] con la sesión: tras la carga van el remolque post-cuántico de la sesión (en lo
 * que deje libre el bucket) y, al final, las [colas] de buzón y vecindad si las hay.
 */
fun encryptPacket(
    ratchet: RatchetState,
    packet: Packet,
    aad: ByteArray,
    version: Byte = PROTOCOL_VERSION,
    colas: ByteArray? = null,
): ByteArray {
    val cola = colas ?: ByteArray(0)
    val libre = Buckets.SIZES.getValue(packet.bucket) - HEADER_SIZE - packet.payload.size - cola.size
    val remolque = ratchet.pq.emitir(libre, abroSobres = true)
    val plaintext = packet.toPlaintext(version, remolque, cola)
    return ratchet.encrypt(plaintext, aad, Buckets.ORDER.indexOf(packet.bucket))
}

/**
 * Descifra los bytes de sesión: entrega el remolque post-cuántico a la sesión y las colas de
 * buzón y vecindad que traiga a sus manejadores.
 */
fun decryptPacket(
    ratchet: RatchetState,
    sessionBytes: ByteArray,
    aad: ByteArray,
    alColaBuzon: (ColaBuzon.Leida) -> Unit,
    alColaCerca: (ColaCerca.Cola) -> Unit,
): Packet {
    val descifrado = ratchet.decrypt(sessionBytes, aad)
    val bucket = Buckets.ORDER.getOrNull(descifrado.bucketId)
        ?: throw PacketError("Bucket desconocido: ${descifrado.bucketId}")
    val packet = Packet.fromPlaintext(descifrado.plaintext, bucket)
    val resto = Packet.restoTrasLaCarga(descifrado.plaintext)
    ratchet.pq.recibir(resto)
    ColaCerca.leer(resto)?.let { cola ->
        alColaCerca(cola)
        ColaBuzon.leer(resto)?.let(alColaBuzon)
    }
    return packet
}

/** [decryptPacket] sin manejadores de colas. */
fun RatchetState.decryptPacket(sessionBytes: ByteArray, aad: ByteArray): Packet =
    decryptPacket(this, sessionBytes, aad, {}, {})
