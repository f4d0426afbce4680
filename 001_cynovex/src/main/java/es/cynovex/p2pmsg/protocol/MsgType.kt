/*
 * Maps each packet type to its wire byte, and fromByte turns a received byte back into its type.
 */
package es.cynovex.p2pmsg.protocol

/** Tipos de paquete. */
enum class MsgType(val value: Byte) {
    MESSAGE(0x01),
    ACK(0x02),
    DUMMY(0x03),
    ATTACHMENT_FRAGMENT(0x04),
    GRUPO(0x05),
    PERFIL(0x06),
    BUZON(0x07);

    companion object {
        /**
         * An unknown byte raises PacketError rather than returning null.
         */
        @Throws(PacketError::class)
        fun fromByte(b: Byte): MsgType =
            entries.firstOrNull { it.value == b }
                ?: throw PacketError("Tipo de mensaje desconocido: $b")
    }
}
