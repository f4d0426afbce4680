package es.cynovex.p2pmsg.crypto

/** Mensaje inicial PQXDH: identidad del emisor, clave efímera, prekey de un solo uso y cifrado KEM. */
data class X3DHInitialMessage(
    val senderIdentity: PublicIdentity,
    val senderEphemeralPublic: ByteArray,
    val usedOneTimePrekey: ByteArray?,
    val kemCiphertext: ByteArray,
)
