package es.cynovex.p2pmsg.crypto

import es.cynovex.p2pmsg.comun.aHex

// Wrappers de hash/hex sobre las funciones de `comun`.

fun sha256(data: ByteArray): ByteArray = es.cynovex.p2pmsg.comun.sha256(data)

/**
 * Hex of the 32-byte digest, so 64 characters.
 */
fun sha256Hex(data: ByteArray): String = sha256(data).toHex()

fun ByteArray.toHex(): String = aHex()

/** Forma de función de [ByteArray.toHex]. */
@JvmName("toHexDe")
fun toHex(bytes: ByteArray): String = bytes.toHex()
