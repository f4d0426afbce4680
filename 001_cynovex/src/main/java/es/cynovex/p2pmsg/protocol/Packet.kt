/*
 * Builds and parses the plaintext form of a protocol message, laid out as a fixed header, the
 * payload, an optional trailer, random padding and an optional tail, sized to exactly one bucket.
 * The factories create ordinary messages, acks and dummies, each with a random 16-byte msgId and
 * zeroed fragment fields. fromPlaintext reads back the header and payload. restoTrasLaCarga
 * returns the bytes that follow the payload, which fromPlaintext skips.
 */
package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import kotlin.uuid.Uuid

data class Packet(
    val msgType: MsgType,
    val msgId: ByteArray,
    val fragmentIndex: Int,
    val totalFragments: Int,
    val payload: ByteArray,
    val bucket: String,
) {

    fun toPlaintext(
        version: Byte = PROTOCOL_VERSION,
        remolque: ByteArray = ByteArray(0),
        cola: ByteArray = ByteArray(0),
    ): ByteArray {
        // getValue throws if bucket is not a key of Buckets.SIZES.
        val targetSize = Buckets.SIZES.getValue(bucket)

        // Cabecera fija de 26 bytes: versión, tipo, msgId (16), fragmento, total y longitud de la carga
        val buf = EscritorBytes(HEADER_SIZE + payload.size)
        buf.put(version)
        buf.put(msgType.value)
        buf.put(msgId)
        buf.putShort(fragmentIndex.toShort())
        buf.putShort(totalFragments.toShort())
        buf.putInt(payload.size)
        buf.put(payload)

        val body = buf.array()
        if (body.size > targetSize) throw PacketError("El contenido no entra en el bucket seleccionado")
        if (body.size + remolque.size + cola.size > targetSize) {
            throw PacketError("El remolque no entra en el hueco del bucket")
        }

        // Padding makes the result exactly targetSize. With a 100-byte bucket, a 40-byte body, a
        // 10-byte trailer and a 5-byte tail, 45 random bytes go between trailer and tail.
        val padding = CryptoPrimitives.randomBytes(targetSize - body.size - remolque.size - cola.size)
        return body + remolque + padding + cola
    }

    companion object {

        fun fromPlaintext(plaintext: ByteArray, bucket: String): Packet {
            val buf = LectorBytes(plaintext)
            val version = buf.get()
            if (version != PROTOCOL_VERSION) {
                throw PacketError("Versión de protocolo no soportada: $version")
            }

            val msgTypeByte = buf.get()
            val msgId = ByteArray(16)
            buf.get(msgId)
            // Fragment fields are read unsigned, so a stored short of -1 becomes 65535.
            val fragIdx = buf.getShort().toInt() and 0xFFFF
            val totFrag = buf.getShort().toInt() and 0xFFFF
            val payloadLen = buf.getInt()

            // The length is bounded by the bytes left after the header. Anything after the payload
            // is ignored here.
            if (payloadLen < 0 || payloadLen > buf.remaining()) {
                throw PacketError("payload_len de $payloadLen fuera del bucket", msgId)
            }

            val payload = ByteArray(payloadLen)
            buf.get(payload)
            // The type is decoded after msgId is read, so an unknown type is rethrown with that
            // msgId attached.
            val tipo = try {
                MsgType.fromByte(msgTypeByte)
            } catch (e: PacketError) {
                throw PacketError(e.message ?: "tipo desconocido", msgId)
            }
            return Packet(tipo, msgId, fragIdx, totFrag, payload, bucket)
        }

        fun restoTrasLaCarga(plaintext: ByteArray): ByteArray {
            if (plaintext.size < HEADER_SIZE) return ByteArray(0)
            // Offset 22 holds the 4-byte payload length, after version, type, msgId and both
            // fragment fields.
            val payloadLen = LectorBytes(plaintext, 22, 4).getInt()
            val desde = HEADER_SIZE + payloadLen
            // A negative or oversized length yields an empty array rather than an exception. For
            // example, a 100-byte plaintext with payload length 30 returns its last 44 bytes.
            return if (payloadLen >= 0 && payloadLen <= plaintext.size - HEADER_SIZE) {
                plaintext.copyOfRange(desde, plaintext.size)
            } else {
                ByteArray(0)
            }
        }

        fun newMessage(payload: ByteArray, msgType: MsgType = MsgType.MESSAGE): Packet {
            val bucket = pickBucket(payload.size)
            return Packet(
                msgType = msgType,
                msgId = Uuid.random().toByteArray(),
                fragmentIndex = 0,
                totalFragments = 0,
                payload = payload,
                bucket = bucket,
            )
        }

        /**
         * With a fragment index, the payload is the msgId plus two index bytes (18 bytes); without
         * one it is the msgId alone. parseAckPayload tells the two apart by length.
         */
        fun newAck(originalMsgId: ByteArray, fragmentIndex: Int? = null): Packet {
            val payload = if (fragmentIndex != null) {
                val buf = EscritorBytes(18)
                buf.put(originalMsgId)
                buf.putShort(fragmentIndex.toShort())
                buf.array()
            } else {
                originalMsgId
            }

            return Packet(
                msgType = MsgType.ACK,
                msgId = Uuid.random().toByteArray(),
                fragmentIndex = 0,
                totalFragments = 0,
                payload = payload,
                bucket = "TEXT",
            )
        }

        /**
         * The index is read big-endian, so bytes 0x01 0x02 give the key "<hex>-258".
         */
        fun parseAckPayload(payload: ByteArray): String = when (payload.size) {
            16 -> payload.toHexString()
            18 -> {
                val msgId = payload.copyOfRange(0, 16)
                val fragIdx = ((payload[16].toInt() and 0xFF) shl 8) or (payload[17].toInt() and 0xFF)
                "${msgId.toHexString()}-$fragIdx"
            }
            else -> throw PacketError("Payload de ack con longitud inesperada: ${payload.size}")
        }

        fun newDummy(bucket: String = weightedRandomBucket()): Packet {
            // maxPayload is the bucket size minus the header, the largest payload toPlaintext
            // accepts with no trailer or tail.
            val maxPayload = Buckets.SIZES.getValue(bucket) - HEADER_SIZE
            val fakeLen = CryptoPrimitives.randomInt(maxPayload + 1)
            return Packet(
                msgType = MsgType.DUMMY,
                msgId = Uuid.random().toByteArray(),
                fragmentIndex = 0,
                totalFragments = 0,
                payload = CryptoPrimitives.randomBytes(fakeLen),
                bucket = bucket,
            )
        }

        private fun weightedRandomBucket(): String {
            // The roll gives TEXT for 1–80, TEXT_LARGE for 81–95, ATTACHMENT_SMALL for 96–99 and
            // ATTACHMENT_FRAGMENT otherwise.
            val roll = CryptoPrimitives.randomInt(100) + 1
            return when {
                roll <= 80 -> "TEXT"
                roll <= 95 -> "TEXT_LARGE"
                roll <= 99 -> "ATTACHMENT_SMALL"
                else -> "ATTACHMENT_FRAGMENT"
            }
        }
    }
}
