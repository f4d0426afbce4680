package es.cynovex.p2pmsg.crypto

/**
 * ML-KEM-768 (Kyber, FIPS 203), mecanismo de encapsulado de clave
 * post-cuántico.
 */
object MlKem {
    /** Bytes de una clave pública (ML-KEM-768). */
    const val PUBLIC_KEY_BYTES = 1184

    /** Bytes de un encapsulado / texto cifrado (ML-KEM-768). */
    const val CIPHERTEXT_BYTES = 1088

    /** Bytes del secreto compartido extraído. */
    const val SHARED_SECRET_BYTES = 32

    /**
     * Pairs the 32-byte shared secret with the 1088-byte ciphertext sent to the peer.
     */
    class Encapsulation(val sharedSecret: ByteArray, val ciphertext: ByteArray)

    class KeyPair(val publicKey: ByteArray, val privateKey: ByteArray)

    fun generateKeyPair(): KeyPair = MlKemNativo.generateKeyPair()

    fun encapsulate(peerPublicKey: ByteArray): Encapsulation {
        /**
         * The peer key must be exactly 1184 bytes.
         */
        require(peerPublicKey.size == PUBLIC_KEY_BYTES) {
            "clave ML-KEM de ${peerPublicKey.size} bytes, se esperaban 1184"
        }
        return MlKemNativo.encapsulate(peerPublicKey)
    }

    /**
     * Only the ciphertext length is checked. The private key is passed to MlKemNativo as given.
     */
    fun decapsulate(privateKey: ByteArray, ciphertext: ByteArray): ByteArray {
        require(ciphertext.size == CIPHERTEXT_BYTES) {
            "encapsulado de ${ciphertext.size} bytes, se esperaban 1088"
        }
        return MlKemNativo.decapsulate(privateKey, ciphertext)
    }

    // Variante de clave fija por semilla: el par puede recrearse desde su
    // semilla persistida.

    /** Semilla que fija por completo un par ML-KEM-768. */
    const val SEMILLA_BYTES = 64

    /** Par ML-KEM junto con la semilla que lo fija. */
    class ParConSemilla(val semilla: ByteArray, val publicKey: ByteArray)

    /**
     * The seed length is enforced at generation so a persisted seed is always accepted later by
     * publicaDeSemilla and decapsulateConSemilla.
     */
    fun generarConSemilla(): ParConSemilla {
        val par = MlKemNativo.generarConSemilla()
        require(par.semilla.size == SEMILLA_BYTES) {
            "semilla ML-KEM de ${par.semilla.size} bytes"
        }
        return par
    }

    /**
     * A 64-byte seed fixes the whole pair. Rebuilding from the same seed returns the same
     * 1184-byte public key.
     */
    fun publicaDeSemilla(semilla: ByteArray): ByteArray {
        require(semilla.size == SEMILLA_BYTES) {
            "semilla ML-KEM de ${semilla.size} bytes"
        }
        return MlKemNativo.publicaDeSemilla(semilla)
    }

    /** Contraparte del encapsulado: recupera el secreto compartido con la
     * semilla. */
    fun decapsulateConSemilla(semilla: ByteArray, ciphertext: ByteArray): ByteArray {
        require(semilla.size == SEMILLA_BYTES) {
            "semilla ML-KEM de ${semilla.size} bytes"
        }
        // Both lengths are checked before the native call: seed 64 bytes, ciphertext 1088 bytes.
        require(ciphertext.size == CIPHERTEXT_BYTES) {
            "encapsulado de ${ciphertext.size} bytes, se esperaban 1088"
        }
        return MlKemNativo.decapsulateConSemilla(semilla, ciphertext)
    }
}
