package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.HashSha256
import es.cynovex.p2pmsg.comun.igualesTiempoConstante
import es.cynovex.p2pmsg.crypto.CryptoPrimitives

/**
 * Cola de buzon: un bloque de tamano FIJO que contiene, como mucho, la
 * direccion a la que reenviar.
 *
 * Identico en tamano sea cual sea su contenido, asi que una cola con
 * direccion y una vacia no se distinguen por su longitud. Lleva su propio
 * sello para que bytes sueltos no pasen por una direccion.
 */
object ColaBuzon {
    /** Tamano del bloque, en bytes: magia(3)+version(1)+hay(1)+largoDir(1)+direccion(64)+sello(8). */
    const val BYTES = 78

    /** Longitud maxima de una direccion, en bytes. */
    private const val MAX_DIRECCION = 64

    private val MAGIA = byteArrayOf('P'.code.toByte(), 'C'.code.toByte(), 'B'.code.toByte())
    private const val VERSION: Byte = 1
    private const val BANDERA_HAY = 0x01

    /** El sello del bloque, en bytes: HashSha256(DOMINIO || todo lo anterior) truncado. */
    private const val HASH_BYTES = 8

    /** Separacion de dominio del sello frente a otros tipos de bloque. */
    private val DOMINIO = "privchat-cola-buzon-v1".encodeToByteArray()

    /** Codifica la Cola. Sin direccion valida (null, vacia o de mas de [MAX_DIRECCION] bytes) queda con HAY=0. */
    fun codificar(direccion: String?): ByteArray {
        // An empty address, or one longer than 64 bytes, is treated as absent rather than
        // rejected, so the block is still encoded with HAY=0.
        val bytesDireccion = direccion?.encodeToByteArray()?.takeIf { it.isNotEmpty() && it.size <= MAX_DIRECCION }

        val buffer =
            EscritorBytes(BYTES)
                .put(MAGIA)
                .put(VERSION)
                .put((if (bytesDireccion != null) BANDERA_HAY else 0).toByte())
                .put((bytesDireccion?.size ?: 0).toByte())

        // Relleno ALEATORIO, no ceros, para que el modo descanso no sea un patron cantado.
        val direccionFija =
            CryptoPrimitives.randomBytes(MAX_DIRECCION).also { relleno ->
                if (bytesDireccion != null) bytesDireccion.copyInto(relleno)
            }
        buffer.put(direccionFija)

        // After 6 header bytes and 64 address bytes the position is 70, and the 8-byte seal fills
        // the block to exactly 78.
        val comprobado = buffer.position()
        return buffer.put(hash(buffer.array(), comprobado)).array()
    }

    class Leida(
        /** La direccion a la que avisar, o null si el bloque no lleva direccion. */
        val direccion: String?,
    )

    /** Lee la Cola de los [BYTES] bytes que terminan 57 bytes antes del final del hueco, o null si no es un bloque.
     *  El sello se compara en tiempo constante. */
    fun leer(hueco: ByteArray): Leida? {
        val fin = hueco.size - ColaCerca.BYTES
        val ini = fin - BYTES
        /**
         * hueco needs at least 78 + 57 = 135 bytes, otherwise the result is null. A 200-byte hueco
         * puts the block at 65 until 143.
         */
        if (ini < 0) return null
        val c = hueco.copyOfRange(ini, fin)

        // La magia y la version identifican el tipo de bloque.
        if (c[0] != MAGIA[0] || c[1] != MAGIA[1] || c[2] != MAGIA[2] || c[3] != VERSION) return null

        val comprobado = BYTES - HASH_BYTES
        /**
         * The seal covers the first 70 bytes, including the random padding, so changing any
         * covered byte fails the comparison.
         */
        if (!igualesTiempoConstante(hash(c, comprobado), c.copyOfRange(comprobado, BYTES))) return null

        /**
         * Only bit 0 of the flag byte is read. When that bit is clear, the length byte is ignored.
         */
        val hay = (c[4].toInt() and BANDERA_HAY) != 0
        /**
         * The 64 limit keeps 6 + length inside the address field, which ends at byte 70.
         */
        val largoDireccion = c[5].toInt() and 0xFF
        val direccion =
            if (!hay) {
                null
            } else if (largoDireccion == 0 || largoDireccion > MAX_DIRECCION) {
                // Direccion invalida: no es un bloque valido.
                return null
            } else {
                c.copyOfRange(6, 6 + largoDireccion).decodeToString()
            }
        return Leida(direccion)
    }

    // Sello: SHA-256 de DOMINIO y los primeros `hasta` bytes, truncado a HASH_BYTES.
    private fun hash(
        bytes: ByteArray,
        hasta: Int,
    ): ByteArray {
        val sha = HashSha256()
        sha.update(DOMINIO)
        sha.update(bytes, 0, hasta)
        return sha.digest().copyOfRange(0, HASH_BYTES)
    }
}
