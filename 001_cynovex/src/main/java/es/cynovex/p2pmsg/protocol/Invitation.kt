package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.aHex

/** Devuelve la representación hexadecimal de estos bytes. */
fun ByteArray.toHex(): String = aHex()

/**
 * Two hex digits per byte, so "0aff" with expectedLength 2 gives 0x0A, 0xFF.
 */
fun String.hexToBytes(expectedLength: Int): ByteArray {
    require(length == expectedLength * 2) {
        "Se esperaban ${expectedLength * 2} caracteres hex"
    }
    return ByteArray(expectedLength) { i ->
        substring(i * 2, i * 2 + 2).toInt(16).toByte()
    }
}
