/*
 * Wraps JCA key agreement, signing, HMAC and AEAD calls, plus Bouncy Castle Argon2id, behind one
 * object so callers pass byte arrays or the ClavePrivada/ClavePublica wrappers instead of raw JCA
 * types. Key generation returns 32-byte little-endian raw public keys next to the wrapped JCA
 * keys. Raw keys are turned back into JCA keys by prepending a fixed 12-byte header and decoding
 * the result as X.509. Private keys are exported and imported as PKCS8 bytes. The only shared
 * state is a lazily created SecureRandom used by randomBytes.
 */
package es.cynovex.p2pmsg.crypto

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.EdECPublicKey
import java.security.interfaces.XECPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * Singleton de primitivas criptograficas. JCA para X25519/Ed25519/ChaCha20-Poly1305/HMAC,
 * Bouncy Castle para Argon2id.
 */
object Primitivas {

    /**
     * Prepended to a 32-byte raw Ed25519 key so KeyFactory can parse it as an X.509 encoding; the
     * result is 44 bytes.
     */
    private val ED25519_SPKI_PREFIX = byteArrayOf(
        0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00
    )
    /**
     * Plays the same role for X25519 keys; it differs from the Ed25519 header in one byte, so the
     * two cannot be swapped.
     */
    private val X25519_SPKI_PREFIX = byteArrayOf(
        0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x6E, 0x03, 0x21, 0x00
    )

    /** Tamano maximo de bloque por llamada a SecureRandom.nextBytes. */
    private const val MAX_RANDOM_CHUNK: Int = 32768

    /**
     * Created on first use and then reused by every randomBytes call.
     */
    private val secureRandom: SecureRandom by lazy { SecureRandom() }

    // ---- X25519 ----

    fun generateX25519(): CryptoPrimitives.X25519KeyPair {
        val kp = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        // The public key is kept as 32 raw bytes, while the private key is kept both as PKCS8
        // bytes and as a wrapped JCA key.
        val pubRaw = extractRawXECPublicKey(kp.public)
        val privPkcs8 = extractXECPrivateKeyPkcs8(kp.private)
        return CryptoPrimitives.X25519KeyPair(
            publicKey = pubRaw,
            privateKeyRaw = privPkcs8,
            jcaPrivate = ClavePrivadaX25519(kp.private)
        )
    }

    /**
     * Any JCA failure, such as an invalid peer key, is rethrown as IllegalArgumentException with
     * the cause attached. A peer key of the wrong length fails the require with the same exception
     * type.
     */
    fun x25519Agree(privateKey: ClavePrivadaX25519, peerPublicRaw: ByteArray): ByteArray {
        return try {
            val ka = KeyAgreement.getInstance("X25519")
            ka.init(privateKey.jca)
            // The true flag marks this as the last phase, since X25519 agreement has a single
            // phase.
            ka.doPhase(rawToX25519PublicKey(peerPublicRaw), true)
            ka.generateSecret()
        } catch (e: GeneralSecurityException) {
            throw IllegalArgumentException("clave X25519 invalida", e)
        }
    }

    private fun rawToX25519PublicKey(raw: ByteArray): PublicKey {
        require(raw.size == 32) { "Clave publica X25519 raw debe ser de 32 bytes" }
        val spki = X25519_SPKI_PREFIX + raw
        return KeyFactory.getInstance("X25519").generatePublic(X509EncodedKeySpec(spki))
    }

    private fun extractRawXECPublicKey(pub: PublicKey): ByteArray {
        return try {
            val xecPub = pub as XECPublicKey
            // BigInteger.toByteArray is big-endian and can add a leading sign byte (33 bytes) or
            // drop leading zero bytes. Only the last 32 bytes are kept, and shorter arrays are
            // zero-padded on the left; for example, a 31-byte u is copied to padded[1..31].
            val uBytes = xecPub.u.toByteArray()
            val raw = if (uBytes.size > 32) uBytes.copyOfRange(uBytes.size - 32, uBytes.size) else uBytes
            val padded = ByteArray(32)
            System.arraycopy(raw, 0, padded, 32 - raw.size, raw.size)
            // Reversing the array gives the little-endian byte order of a raw X25519 key.
            padded.reversedArray()
        } catch (e: Exception) {
            // This fallback runs when the cast fails. It reads the encoding reflectively and
            // strips the 12-byte header from a 44-byte encoding; any other length is returned
            // unchanged.
            val encoded = (pub.javaClass.getMethod("getEncoded").invoke(pub)) as ByteArray
            // Asumimos SPKI con prefijo de 12 bytes
            if (encoded.size == 44) encoded.copyOfRange(12, 44) else encoded
        }
    }

    private fun extractXECPrivateKeyPkcs8(priv: PrivateKey): ByteArray {
        // Devuelve el encoding PKCS8 completo de la clave privada.
        return priv.encoded
    }

    /**
     * Reverses x25519PrivateToPkcs8 and the privateKeyRaw field produced by generateX25519.
     */
    fun x25519PrivateFromPkcs8(pkcs8: ByteArray): ClavePrivadaX25519 {
        val priv = KeyFactory.getInstance("X25519").generatePrivate(PKCS8EncodedKeySpec(pkcs8))
        return ClavePrivadaX25519(priv)
    }

    fun x25519PrivateToPkcs8(clave: ClavePrivadaX25519): ByteArray = clave.jca.encoded

    // ---- Ed25519 ----

    fun generateEd25519(): CryptoPrimitives.Ed25519KeyPair {
        val kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val raw = try {
            val edPub = kp.public as EdECPublicKey
            val point = edPub.point
            // The y coordinate gets the same big-endian to little-endian, 32-byte treatment as the
            // X25519 u value.
            val yRaw = point.y.toByteArray()
            val yBytes = if (yRaw.size > 32) yRaw.copyOfRange(yRaw.size - 32, yRaw.size) else yRaw
            val padded = ByteArray(32)
            System.arraycopy(yBytes, 0, padded, 32 - yBytes.size, yBytes.size)
            val r = padded.reversedArray()
            // The parity of x is stored in the top bit of the last byte, which is the compressed
            // 32-byte Ed25519 public key form.
            if (point.isXOdd) r[31] = (r[31].toInt() or 0x80).toByte()
            r
        } catch (e: Exception) {
            // Same reflective fallback as for X25519: a 44-byte encoding loses its 12-byte header.
            val encoded = (kp.public.javaClass.getMethod("getEncoded").invoke(kp.public)) as ByteArray
            if (encoded.size == 44) encoded.copyOfRange(12, 44) else encoded
        }
        return CryptoPrimitives.Ed25519KeyPair(
            publicKeyRaw = raw,
            jcaPrivate = ClavePrivadaEd25519(kp.private),
            jcaPublic = ClavePublicaEd25519(kp.public)
        )
    }

    fun sign(privateKey: ClavePrivadaEd25519, data: ByteArray): ByteArray {
        val s = Signature.getInstance("Ed25519")
        s.initSign(privateKey.jca)
        s.update(data)
        return s.sign()
    }

    /**
     * Any exception, such as one from a malformed key or signature, becomes false, so callers only
     * ever see true or false.
     */
    fun verify(publicKey: ClavePublicaEd25519, data: ByteArray, signature: ByteArray): Boolean {
        return try {
            val s = Signature.getInstance("Ed25519")
            s.initVerify(publicKey.jca)
            s.update(data)
            s.verify(signature)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Reverses the raw form returned by generateEd25519: 32 raw bytes plus the 12-byte header give
     * the 44-byte X.509 input.
     */
    fun rawToEd25519PublicKey(raw: ByteArray): ClavePublicaEd25519 {
        val spki = ED25519_SPKI_PREFIX + raw
        return ClavePublicaEd25519(
            KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki))
        )
    }

    fun ed25519PrivateFromPkcs8(pkcs8: ByteArray): ClavePrivadaEd25519 =
        ClavePrivadaEd25519(
            KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(pkcs8))
        )

    fun ed25519PublicFromX509(x509: ByteArray): ClavePublicaEd25519 =
        ClavePublicaEd25519(
            KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(x509))
        )

    fun ed25519PrivateToPkcs8(clave: ClavePrivadaEd25519): ByteArray = clave.jca.encoded

    fun ed25519PublicToX509(clave: ClavePublicaEd25519): ByteArray = clave.jca.encoded

    // ---- HMAC-SHA256 ----

    fun hmacSha256(clave: ByteArray, datos: ByteArray): ByteArray {
        // A new Mac is created on each call, so no state is carried between calls.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(clave, "HmacSHA256"))
        return mac.doFinal(datos)
    }

    // ---- ChaCha20-Poly1305 ----

    fun chacha20Poly1305Cifrar(
        clave: ByteArray,
        nonce: ByteArray,
        aad: ByteArray,
        plaintext: ByteArray
    ): ByteArray {
        // A new Cipher is created on each call. The output is the ciphertext with the 16-byte
        // Poly1305 tag appended, and JCA rejects keys that are not 32 bytes or nonces that are not
        // 12 bytes.
        val cipher = Cipher.getInstance("ChaCha20-Poly1305")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(clave, "ChaCha20"),
            IvParameterSpec(nonce)
        )
        // The AAD must be given before doFinal; it is authenticated but not encrypted, and
        // decryption must pass the same bytes.
        cipher.updateAAD(aad)
        return cipher.doFinal(plaintext)
    }

    fun chacha20Poly1305Descifrar(
        clave: ByteArray,
        nonce: ByteArray,
        aad: ByteArray,
        ciphertext: ByteArray
    ): ByteArray {
        val cipher = Cipher.getInstance("ChaCha20-Poly1305")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(clave, "ChaCha20"),
            IvParameterSpec(nonce)
        )
        cipher.updateAAD(aad)
        // If the tag or AAD does not match, doFinal throws AEADBadTagException instead of
        // returning data.
        return cipher.doFinal(ciphertext)
    }

    /**
     * Fills n bytes in slices of at most 32768. For example, n = 70000 fills two full slices
     * through the reused chunk buffer, then a 4464-byte tail in a new array. When n = 0 the loop
     * is skipped and an empty array is returned.
     */
    fun randomBytes(n: Int): ByteArray {
        val out = ByteArray(n)
        // Because the buffer is sized to min(n, 32768), a request smaller than one slice always
        // takes the first branch.
        val chunk = ByteArray(minOf(n, MAX_RANDOM_CHUNK))
        var offset = 0
        while (offset < n) {
            val size = minOf(MAX_RANDOM_CHUNK, n - offset)
            if (size == chunk.size) {
                secureRandom.nextBytes(chunk)
                System.arraycopy(chunk, 0, out, offset, size)
            } else {
                val tail = ByteArray(size)
                secureRandom.nextBytes(tail)
                System.arraycopy(tail, 0, out, offset, size)
            }
            offset += size
        }
        return out
    }

    // ---- Argon2id ----

    fun argon2id(
        frase: CharArray,
        salt: ByteArray,
        memoriaKib: Int,
        iteraciones: Int,
        paralelismo: Int,
        longitud: Int
    ): ByteArray {
        // Uses Argon2id, version 1.3, with the caller's memory in KiB, iteration count, lane count
        // and salt.
        val generador = Argon2BytesGenerator()
        generador.init(
            Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withMemoryAsKB(memoriaKib)
                .withIterations(iteraciones)
                .withParallelism(paralelismo)
                .withSalt(salt)
                .build()
        )
        // The number of output bytes is exactly longitud.
        val salida = ByteArray(longitud)
        generador.generateBytes(frase, salida)
        return salida
    }
}
