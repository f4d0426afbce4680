package es.cynovex.p2pmsg.transport

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.crypto.ClavePrivadaX25519
import es.cynovex.p2pmsg.crypto.CryptoPrimitives

/**
 * Derivación de claves y sellos para el descubrimiento P2P por cercanía.
 */
object Cerca {

    const val VERSION: Byte = 1

    // El sello son los 16 bytes del HKDF de cada periodo
    const val SELLO_BYTES: Int = 16

    // Cada PERIODO_MS el sello rota
    const val PERIODO_MS: Long = 10L * 60L * 1000L

    // Clave compartida del par: el acuerdo X25519 da a ambos lados el mismo
    // secreto DH, y los ids se ordenan para que el info coincida en los dos
    fun claveDelPar(
        miPrivada: ClavePrivadaX25519,
        suPublica: ByteArray,
        miPeerId: String,
        suPeerId: String
    ): ByteArray {
        val dh = CryptoPrimitives.x25519Agree(miPrivada, suPublica)
        // String comparison gives both peers the same order, so info is byte-identical on each
        // side
        val lados = if (miPeerId < suPeerId) miPeerId to suPeerId else suPeerId to miPeerId
        return CryptoPrimitives.hkdf(
            ikm = dh,
            salt = SIN_SAL,
            info = INFO_CLAVE + lados.first.encodeToByteArray() + lados.second.encodeToByteArray(),
            length = 32
        )
    }

    // Clave de v2: se deriva de una semilla en lugar del DH. La diferencia
    // de etiqueta (`-v1` vs `-v2`) separa las claves de las dos versiones
    fun claveDelParV2(semilla: ByteArray, miPeerId: String, suPeerId: String): ByteArray {
        val lados = if (miPeerId < suPeerId) miPeerId to suPeerId else suPeerId to miPeerId
        return CryptoPrimitives.hkdf(
            ikm = semilla,
            salt = SIN_SAL,
            info = INFO_CLAVE_V2 + lados.first.encodeToByteArray() + lados.second.encodeToByteArray(),
            length = 32
        )
    }

    /**
     * Clave del paquete de una invitación. Sale solo del inviteId, así que
     * emisor y receptor la derivan igual.
     */
    fun claveDeInvitacion(inviteId: String): ByteArray = CryptoPrimitives.hkdf(
        ikm = inviteId.encodeToByteArray(),
        salt = SIN_SAL,
        info = INFO_INVITACION,
        length = 32
    )

    /**
     * Índice del periodo de PERIODO_MS al que pertenece ahoraMs.
     */
    fun periodo(ahoraMs: Long): Long = ahoraMs / PERIODO_MS

    fun sello(clave: ByteArray, periodo: Long): ByteArray =
        CryptoPrimitives.hkdf(
            ikm = clave,
            salt = SIN_SAL,
            info = INFO_SELLO + int64(periodo),
            length = SELLO_BYTES
        )

    fun selloActual(clave: ByteArray, ahoraMs: Long): ByteArray = sello(clave, periodo(ahoraMs))

    fun sellosEsperados(clave: ByteArray, ahoraMs: Long): List<ByteArray> {
        val p = periodo(ahoraMs)
        // Accepting the previous, current and next period lets two clocks differ by up to one
        // period. For example, ahoraMs 1,500,000 is period 2, so seals for periods 1, 2 and 3
        // match
        return listOf(sello(clave, p - 1), sello(clave, p), sello(clave, p + 1))
    }

    /**
     * Las tres claves de un enlace: la de MAC y una por cada sentido.
     */
    class ClavesEnlace(val mac: ByteArray, val aHaciaB: ByteArray, val bHaciaA: ByteArray)

    fun clavesDeEnlace(clave: ByteArray, nonceA: ByteArray, nonceB: ByteArray): ClavesEnlace {
        /**
         * Both sides must join the salt as nonceA then nonceB, or they derive different keys. The
         * 96 bytes split into three 32-byte keys: MAC, A to B, and B to A
         */
        val m = CryptoPrimitives.hkdf(
            ikm = clave,
            salt = nonceA + nonceB,
            info = INFO_ENLACE,
            length = 96
        )
        return ClavesEnlace(
            mac = m.copyOfRange(0, 32),
            aHaciaB = m.copyOfRange(32, 64),
            bHaciaA = m.copyOfRange(64, 96)
        )
    }

    private val INFO_ENLACE: ByteArray = "privchat-cerca-enlace-v1".encodeToByteArray()

    /**
     * Clave del paquete, derivada de la clave del par.
     */
    fun claveDePaquete(clave: ByteArray): ByteArray = CryptoPrimitives.hkdf(
        ikm = clave,
        salt = SIN_SAL,
        info = INFO_PAQUETE,
        length = 32
    )

    // Etiquetas
    private val INFO_CLAVE: ByteArray = "privchat-cerca-v1".encodeToByteArray()
    private val INFO_SELLO: ByteArray = "privchat-cerca-sello-v1".encodeToByteArray()
    private val INFO_PAQUETE: ByteArray = "privchat-paquete-v1".encodeToByteArray()
    private val INFO_INVITACION: ByteArray = "privchat-cerca-invitacion-v1".encodeToByteArray()
    private val INFO_CLAVE_V2: ByteArray = "privchat-cerca-v2".encodeToByteArray()
    private val SIN_SAL = ByteArray(0)

    // El periodo codificado en 8 bytes
    private fun int64(v: Long): ByteArray = EscritorBytes(8).putLong(v).array()

    /**
     * Clave de anuncio y claves aceptadas. `aceptadas` empieza por `anuncio`
     * y no repite claves iguales.
     */
    class ClavesDelPar(val anuncio: ByteArray, aceptadas: List<ByteArray>) {

        // distinctBy uses toList because ByteArray equality compares references, not contents. It
        // keeps the first occurrence, so anuncio always stays at index 0
        val aceptadas: List<ByteArray> =
            (listOf(anuncio) + aceptadas).distinctBy { it.toList() }

        companion object {
            /**
             * With an empty list, aceptadas holds only clave
             */
            fun solo(clave: ByteArray): ClavesDelPar = ClavesDelPar(clave, emptyList())
        }
    }
}
