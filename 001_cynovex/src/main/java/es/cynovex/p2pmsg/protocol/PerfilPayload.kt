package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.FaltanBytes
import es.cynovex.p2pmsg.comun.LectorBytes

/**
 * Codec del payload de perfil (mensaje PERFIL y foto de grupo):
 * `[contador u64][flags u8][u32 largo foto][foto][nombre UTF-8 hasta el final]`.
 * Bit 0 de flags: hay foto; bit 1: hay nombre (puede ser vacío).
 */
object PerfilPayload {
    private const val FLAG_FOTO = 0x01
    private const val FLAG_NOMBRE = 0x02

    /** Perfil leído: versión (contador), foto y nombre, si los trae. */
    class Contenido(val contador: Long, val foto: ByteArray?, val nombre: String?)

    fun encode(contador: Long, foto: ByteArray?, nombre: String? = null): ByteArray {
        val nombreBytes = nombre?.encodeToByteArray() ?: ByteArray(0)
        val flags = (if (foto != null) FLAG_FOTO else 0) or (if (nombre != null) FLAG_NOMBRE else 0)
        return EscritorBytes(13 + (foto?.size ?: 0) + nombreBytes.size)
            .putLong(contador)
            .put(flags.toByte())
            .putInt(foto?.size ?: 0)
            .put(foto ?: ByteArray(0))
            .put(nombreBytes)
            .array()
    }

    /** Lee un perfil, o null si está truncado o mal formado. */
    fun decode(bytes: ByteArray): Contenido? = try {
        val r = LectorBytes(bytes)
        val contador = r.getLong()
        val flags = r.get().toInt() and 0xFF
        val largo = r.getInt()
        if (largo < 0 || largo > r.remaining()) null
        else {
            val foto = r.bytes(largo)
            val resto = r.bytes(r.remaining())
            Contenido(
                contador,
                if (flags and FLAG_FOTO != 0) foto else null,
                if (flags and FLAG_NOMBRE != 0) resto.decodeToString() else null,
            )
        }
    } catch (e: FaltanBytes) {
        null
    }
}
