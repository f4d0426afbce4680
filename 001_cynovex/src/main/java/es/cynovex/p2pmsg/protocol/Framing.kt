package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.aHex
import kotlin.uuid.Uuid

/** Versión del protocolo en cada paquete. */
const val PROTOCOL_VERSION: Byte = 2
/** Versión anterior del protocolo. */
const val PROTOCOL_VERSION_1X: Byte = 1
/** Octetos de cabecera que ocupa cada paquete dentro de su bucket. */
const val HEADER_SIZE = 26

/** Elige el bucket más pequeño capaz de albergar [payloadLen] bytes. */
fun pickBucket(payloadLen: Int): String {
    // The header counts against the bucket size: a 100-byte payload needs 126 bytes.
    val needed = payloadLen + HEADER_SIZE
    // The first bucket in ORDER that fits is returned, so ORDER's sequence decides which one is
    // picked.
    for (name in Buckets.ORDER) {
        if (needed <= Buckets.SIZES.getValue(name)) return name
    }
    // Only reached when even the last bucket in ORDER is too small.
    val maxSize = Buckets.SIZES.getValue(Buckets.ORDER.last())
    throw PacketError(
        "Payload de $payloadLen bytes excede el bucket máximo " +
            "($maxSize bytes) — debe fragmentarse antes"
    )
}

internal fun ByteArray.toHexString(): String = aHex()

/**
 * Divide un blob arbitrario en paquetes ATTACHMENT_FRAGMENT.
 * Un blob vacío produce un único fragmento vacío.
 */
fun fragmentAttachment(data: ByteArray, msgId: ByteArray? = null): List<Packet> {
    // Every fragment carries the same message id so the pieces can be grouped again.
    val mid = msgId ?: Uuid.random().toByteArray()
    // 1 MiB menos la cabecera
    val maxPayload = Buckets.ATTACHMENT_FRAGMENT - HEADER_SIZE

    // An empty blob still yields one empty fragment, with total 1.
    val chunks = if (data.isEmpty()) {
        listOf(ByteArray(0))
    } else {
        val result = mutableListOf<ByteArray>()
        var offset = 0
        while (offset < data.size) {
            // Chunks hold at most 1048550 bytes: a 2,000,000-byte blob splits into 1048550 and
            // 951450, total 2.
            val end = minOf(offset + maxPayload, data.size)
            result.add(data.copyOfRange(offset, end))
            offset = end
        }
        result
    }

    val total = chunks.size
    return chunks.mapIndexed { idx, chunk ->
        Packet(MsgType.ATTACHMENT_FRAGMENT, mid, idx, total, chunk,
            "ATTACHMENT_FRAGMENT")
    }
}

/** Bytes en red de un paquete de [bucket]: cuerpo + nonce AEAD + tag. */
fun wireSize(bucket: String): Int =
    Buckets.SIZES.getValue(bucket) + 12 + 16

/** Payload neto que cabe en [bucket], descontando nuestra cabecera. */
fun capacidadBucket(bucket: String): Int =
    Buckets.SIZES.getValue(bucket) - HEADER_SIZE

/** Un único paquete ATTACHMENT_FRAGMENT con los datos dados (índice 0, total 1). */
fun singleFragmentAttachment(data: ByteArray, msgId: ByteArray? = null): Packet =
    Packet(MsgType.ATTACHMENT_FRAGMENT, msgId ?: Uuid.random().toByteArray(),
        0, 1, data, pickBucket(data.size))
