@file:JvmName("RatchetStateCodecKt")

package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.comun.aHex

/** Hex de los bytes. */
fun ByteArray.hex(): String = aHex(this)

/** Inversa de [hex]; un carácter final sobrante se ignora. */
fun String.unhex(): ByteArray {
    // An odd length drops the last character, so "abc" gives one byte, 0xab.
    val out = ByteArray(length / 2)
    for (i in out.indices) {
        out[i] = substring(i * 2, i * 2 + 2).toInt(16).toByte()
    }
    return out
}
