/*
 * Exception that can carry the msgId of the failing packet.
 */
package es.cynovex.p2pmsg.protocol

class PacketError(
    message: String,
    val msgId: ByteArray? = null,
) : Exception(message)
