package es.cynovex.p2pmsg.crypto

/**
 * ML-DSA-65 (Dilithium, FIPS 204): la clave se fija por su SEMILLA de 32
 * bytes, lo que permite PERSISTIR la identidad y recuperarla entre reinicios.
 */
object MlDsa {
    /** Bytes de la clave pública (ML-DSA-65). */
    const val PUBLIC_KEY_BYTES = 1952

    /** Bytes de una firma (ML-DSA-65). */
    const val SIGNATURE_BYTES = 3309

    /** Bytes de la semilla, que ES la clave privada. */
    const val SEED_BYTES = 32

    /** Par de clave pública y semilla. */
    class KeyPair(val publica: ByteArray, val semilla: ByteArray)

    /**
     * The key comes from system randomness. The caller must persist the returned seed to recover
     * the identity.
     */
    fun generar(): KeyPair = MlDsaNativo.generar()

    /** Obtiene la pública desde la semilla. */
    fun publicaDe(semilla: ByteArray): ByteArray {
        /**
         * The length is checked here so a bad seed fails with this message before it reaches
         * BouncyCastle.
         */
        require(semilla.size == SEED_BYTES) {
            "semilla ML-DSA de ${semilla.size} bytes, se esperaban 32"
        }
        return MlDsaNativo.publicaDe(semilla)
    }

    /** Firma [mensaje] con la clave expandida desde [semilla]. */
    fun firmar(semilla: ByteArray, mensaje: ByteArray): ByteArray {
        require(semilla.size == SEED_BYTES) {
            "semilla ML-DSA de ${semilla.size} bytes, se esperaban 32"
        }
        return MlDsaNativo.firmar(semilla, mensaje)
    }

    /** Falso ante longitudes inválidas o cualquier error de verificación. */
    fun verificar(publica: ByteArray, mensaje: ByteArray, firma: ByteArray): Boolean {
        // Only a 1952-byte key and a 3309-byte signature are accepted. Any other shape returns
        // false without calling the library.
        if (publica.size != PUBLIC_KEY_BYTES || firma.size != SIGNATURE_BYTES) return false
        // Library exceptions become false, so malformed input counts as an invalid signature, not
        // an error.
        return try {
            MlDsaNativo.verificar(publica, mensaje, firma)
        } catch (e: Exception) {
            false
        }
    }
}
