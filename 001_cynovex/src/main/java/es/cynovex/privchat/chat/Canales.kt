package es.cynovex.privchat.chat

private const val TAG = "Canales"

/**
 * These are the UTF-8 bytes of a four-character ASCII tag, built once.
 */
private val MAGIA_MATERIAL: ByteArray = "PCCM".encodeToByteArray()

private const val VERSION_MATERIAL: Byte = 2
