/*
 * Wraps BouncyCastle's ML-DSA-65 API for MlDsa. Key generation returns the encoded public key and
 * the private seed, and signing and public-key derivation rebuild the private key from that seed
 * on every call. Verification rebuilds the public key from its encoding. All operations share the
 * fixed parameter set, and generation and signing also share one lazily created SecureRandom.
 */
package es.cynovex.p2pmsg.crypto

import java.security.SecureRandom
import org.bouncycastle.crypto.params.ParametersWithRandom
import org.bouncycastle.pqc.crypto.mldsa.MLDSAKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAKeyPairGenerator
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner

/**
 * Operaciones ML-DSA-65 de [MlDsa] sobre BouncyCastle; la clave privada se
 * representa por su semilla.
 */
object MlDsaNativo {
    private val PARAMS = MLDSAParameters.ml_dsa_65
    /**
     * Created on first use and shared by generar and firmar; verificar never touches it.
     */
    private val secureRandom by lazy { SecureRandom() }

    fun generar(): MlDsa.KeyPair {
        val generador = MLDSAKeyPairGenerator()
        generador.init(MLDSAKeyGenerationParameters(secureRandom, PARAMS))
        val par = generador.generateKeyPair()
        // copyOf hands the caller a new array rather than the one returned by seed.
        val privada = par.private as MLDSAPrivateKeyParameters
        return MlDsa.KeyPair(
            publica = (par.public as MLDSAPublicKeyParameters).encoded,
            semilla = privada.seed.copyOf(),
        )
    }

    fun publicaDe(semilla: ByteArray): ByteArray =
        MLDSAPrivateKeyParameters(PARAMS, semilla).publicKeyParameters.encoded

    fun firmar(semilla: ByteArray, mensaje: ByteArray): ByteArray {
        val firmante = MLDSASigner()
        // Supplying secureRandom makes signing randomized, so two signatures of the same message
        // can differ while both verify.
        firmante.init(true, ParametersWithRandom(MLDSAPrivateKeyParameters(PARAMS, semilla), secureRandom))
        firmante.update(mensaje, 0, mensaje.size)
        return firmante.generateSignature()
    }

    fun verificar(publica: ByteArray, mensaje: ByteArray, firma: ByteArray): Boolean {
        val verificador = MLDSASigner()
        verificador.init(false, MLDSAPublicKeyParameters(PARAMS, publica))
        verificador.update(mensaje, 0, mensaje.size)
        return verificador.verifySignature(firma)
    }
}
