package es.cynovex.p2pmsg.crypto

import es.cynovex.p2pmsg.comun.ahoraMs

/**
 * Bundle de prekeys publicado por una identidad.
 *
 * Contiene una signedPrekey X25519, una lista de oneTimePrekeys X25519 y una
 * clave pública ML-KEM para encapsulación, todo firmado por la identidad.
 *
 * v2: la firma cubre identidad, signedPrekey y clave ML-KEM.
 * v3: la firma cubre además los bits de [capacidades] y la fecha [caduca],
 * de modo que ninguno de los dos se puede alterar sin invalidarla.
 *
 * [caduca] es un día Unix (días desde 1970); 0 significa que no caduca.
 */
class PrekeyBundle(
    val identity: PublicIdentity,
    val signedPrekeyPublic: ByteArray,        // X25519 (32 bytes)
    val oneTimePrekeysPublic: List<ByteArray>, // lista de llaves X25519 (32 bytes c/u)
    val kemPublic: ByteArray,                 // ML-KEM-768 encapsulación (1184 bytes)
    val firma: ByteArray,                     // firma v2: identity.sign(mensajeFirmado(...))
    /** Bits de capacidad; 0 en bundles sin ninguna capacidad declarada. */
    val capacidades: Int = 0,
    /** Día Unix de caducidad. 0 = nunca caduca. */
    val caduca: Int = 0,
    /** Firma v3 (null si el bundle solo trae firma v2): identity.sign(mensajeFirmadoV3(...)). */
    val firmaV3: ByteArray? = null
) {
    /**
     * @return true si la firma es válida para la identidad declarada: la firma v3 cuando el
     * bundle la trae (es la única que cubre [capacidades] y [caduca]); si no, la firma v2.
     */
    fun verify(): Boolean = if (firmaV3 != null) verifyV3() else verifyV2()

    /** Comprueba tamaños y la firma v2. */
    fun verifyV2(): Boolean {
        if (signedPrekeyPublic.size != 32 || kemPublic.size != MlKem.PUBLIC_KEY_BYTES || firma.size != FirmaHibrida.BYTES) return false
        return identity.verify(mensajeFirmado(identity, signedPrekeyPublic, kemPublic), firma)
    }

    /** Comprueba tamaños y la firma v3; false si no hay firma v3. */
    fun verifyV3(): Boolean {
        val f = firmaV3 ?: return false
        if (signedPrekeyPublic.size != 32 || kemPublic.size != MlKem.PUBLIC_KEY_BYTES) return false
        return identity.verify(mensajeFirmadoV3(identity, signedPrekeyPublic, kemPublic, capacidades, caduca), f)
    }

    /** true si el dueño del bundle acepta el sobre híbrido X25519+ML-KEM. */
    fun abreSobreHibrido(): Boolean = (capacidades and CAP_SOBRE_V4) != 0

    /** true si ya pasó el día de caducidad (los bundles con caduca = 0 nunca caducan). */
    fun caducada(diaUnixHoy: Int = diaUnix()): Boolean = caduca > 0 && diaUnixHoy > caduca

    companion object {
        private val INFO_PREKEYS = "privchat-prekeys-v2".encodeToByteArray()
        private val INFO_PREKEYS_V3 = "privchat-prekeys-v3".encodeToByteArray()

        fun diaUnix(ahoraMs: Long = ahoraMs()): Int = (ahoraMs / 86_400_000L).toInt()

        fun mensajeFirmado(identity: PublicIdentity, spk: ByteArray, kem: ByteArray): ByteArray =
            INFO_PREKEYS + identity.idHash + spk + kem

        /** v3: la firma liga TAMBIÉN la fecha de caducidad (no se puede alargar) y los bits de capacidades. */
        fun mensajeFirmadoV3(identity: PublicIdentity, spk: ByteArray, kem: ByteArray, capacidades: Int, caduca: Int): ByteArray =
            INFO_PREKEYS_V3 + identity.idHash + spk + kem +
                byteArrayOf(capacidades.toByte()) +
                byteArrayOf((caduca ushr 24).toByte(), (caduca ushr 16).toByte(), (caduca ushr 8).toByte(), caduca.toByte())

        /** @param ahoraMs instante de generación; por defecto, la hora actual. */
        fun generate(identityKp: IdentityKeyPair, numOneTime: Int = 10, ahoraMs: Long = ahoraMs()): GeneratedBundle {
            val spk = CryptoPrimitives.generateX25519()
            val otpPairs = (1..numOneTime).map { CryptoPrimitives.generateX25519() }
            val otpPublic = otpPairs.map { it.publicKey }
            val otpPrivate = otpPairs.associate { it.publicKey.toHex() to it.jcaPrivate }
            val kem = MlKem.generateKeyPair()
            val identidad = identityKp.publicBundle()
            val caduca = diaUnix(ahoraMs) + DIAS_DE_VALIDEZ
            val bundle = PrekeyBundle(
                identidad, spk.publicKey,
                otpPublic,
                kem.publicKey,
                identityKp.sign(mensajeFirmado(identidad, spk.publicKey, kem.publicKey)),
                capacidades = CAP_SOBRE_V4, // el dueño acepta sobre híbrido
                caduca = caduca,
                firmaV3 = identityKp.sign(mensajeFirmadoV3(identidad, spk.publicKey, kem.publicKey, CAP_SOBRE_V4, caduca))
            )
            return GeneratedBundle(bundle, spk.jcaPrivate, otpPrivate, kem.privateKey, creada = ahoraMs)
        }

        /** Bit de capacidad: sobre híbrido X25519+ML-KEM. */
        const val CAP_SOBRE_V4: Int = 1

        /** Días de validez de los bundles generados con [generate]. */
        const val DIAS_DE_VALIDEZ = 180 - 152

        data class GeneratedBundle(
            val bundle: PrekeyBundle,
            val signedPrekeyPrivateJca: ClavePrivadaX25519,
            val oneTimePrekeysPrivate: Map<String, ClavePrivadaX25519>, // hex(public) → private
            val kemPrivate: ByteArray,                           // privada ML-KEM
            val creada: Long = 0L                                // ms de creación
        )
    }
}
