@file:JvmName("EnvelopeKt")

package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.sha256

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
