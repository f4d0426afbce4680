/*
 * Wraps BouncyCastle ML-KEM-768 key generation, encapsulation and decapsulation, with two ways to
 * keep a private key. One is the short seed from generarConSemilla, which is fed back to
 * publicaDeSemilla and decapsulateConSemilla. The other is the full private encoding from
 * generateKeyPair, which is fed back to decapsulate. Each method builds its BouncyCastle objects
 * anew from byte arrays, so the object holds no state beyond the fixed parameter set.
 */
package es.cynovex.p2pmsg.crypto

import java.security.SecureRandom
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters

/** ML-KEM-768 nativo (BouncyCastle) con semilla persistible. */
internal object MlKemNativo {

    /**
     * Every method uses this one parameter set, so both peers' keys and ciphertexts must come from
     * ML-KEM-768.
     */
    private val PARAMS = MLKEMParameters.ml_kem_768

    /** Genera un par ML-KEM-768 devolviendo la semilla (en vez del privado expandido). */
    fun generarConSemilla(): MlKem.ParConSemilla {
        val generador = MLKEMKeyPairGenerator()
        generador.init(MLKEMKeyGenerationParameters(SecureRandom(), PARAMS))
        val par = generador.generateKeyPair()
        val pub = par.public as MLKEMPublicKeyParameters
        val priv = par.private as MLKEMPrivateKeyParameters
        // Throws IllegalStateException if the generated private key carries no seed, instead of
        // returning a pair whose private half could not be rebuilt later.
        val semilla = priv.seed
            ?: error("BouncyCastle no conservo la semilla ML-KEM")
        return MlKem.ParConSemilla(semilla, pub.encoded)
    }

    /** Rehidrata la clave pública ML-KEM-768 a partir de la semilla (determinista). */
    fun publicaDeSemilla(semilla: ByteArray): ByteArray {
        // Rebuilding from the same seed yields the same public key each time, so only the seed
        // needs storing.
        val priv = MLKEMPrivateKeyParameters(PARAMS, semilla)
        return priv.publicKeyParameters.encoded
    }

    /** Decapsula con una clave ML-KEM rehidratada a partir de su semilla. */
    fun decapsulateConSemilla(semilla: ByteArray, ciphertext: ByteArray): ByteArray {
        val priv = MLKEMPrivateKeyParameters(PARAMS, semilla)
        val extractor = MLKEMExtractor(priv)
        return extractor.extractSecret(ciphertext)
    }

    fun generateKeyPair(): MlKem.KeyPair {
        val generator = MLKEMKeyPairGenerator()
        generator.init(MLKEMKeyGenerationParameters(SecureRandom(), PARAMS))
        val par = generator.generateKeyPair()
        val pub = par.public as MLKEMPublicKeyParameters
        val priv = par.private as MLKEMPrivateKeyParameters
        return MlKem.KeyPair(publicKey = pub.encoded, privateKey = priv.encoded)
    }

    fun encapsulate(peerPublicKey: ByteArray): MlKem.Encapsulation {
        val generator = MLKEMGenerator(SecureRandom())
        // The ciphertext goes to the peer, whose decapsulation with the matching private key
        // yields this same shared secret.
        val result = generator.generateEncapsulated(MLKEMPublicKeyParameters(PARAMS, peerPublicKey))
        return MlKem.Encapsulation(sharedSecret = result.secret, ciphertext = result.encapsulation)
    }

    fun decapsulate(privateKey: ByteArray, ciphertext: ByteArray): ByteArray {
        val extractor = MLKEMExtractor(MLKEMPrivateKeyParameters(PARAMS, privateKey))
        return extractor.extractSecret(ciphertext)
    }
}
