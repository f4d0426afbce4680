package es.cynovex.p2pmsg.crypto

/** Resultado del descifrado de un sobre del receptor. */
data class DecryptedPacket(val plaintext: ByteArray, val bucketId: Int)
