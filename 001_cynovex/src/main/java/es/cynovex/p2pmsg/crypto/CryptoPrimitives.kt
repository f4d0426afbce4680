package es.cynovex.p2pmsg.crypto

/**
 * Primitivas criptográficas de la aplicación. Valida los argumentos y delega la
 * implementación en [Primitivas].
 */
object CryptoPrimitives {
    private const val HASH_LEN = 32

    // --- Acuerdo de claves X25519 ---------------------------------------------------------

    data class X25519KeyPair(val publicKey: ByteArray, val privateKeyRaw: ByteArray, val jcaPrivate: ClavePrivadaX25519)

    /** Genera un par de claves X25519 nuevo. */
    fun generateX25519(): X25519KeyPair = Primitivas.generateX25519()

    /** Deriva el secreto compartido X25519 entre [privateKey] y la clave pública raw [peerPublicRaw]. */
    fun x25519Agree(privateKey: ClavePrivadaX25519, peerPublicRaw: ByteArray): ByteArray =
        Primitivas.x25519Agree(privateKey, peerPublicRaw)

    // --- Firmas Ed25519 -------------------------------------------------------------------

    data class Ed25519KeyPair(val publicKeyRaw: ByteArray, val jcaPrivate: ClavePrivadaEd25519, val jcaPublic: ClavePublicaEd25519)

    fun generateEd25519(): Ed25519KeyPair = Primitivas.generateEd25519()

    fun sign(privateKey: ClavePrivadaEd25519, data: ByteArray): ByteArray = Primitivas.sign(privateKey, data)

    fun verify(publicKey: ClavePublicaEd25519, data: ByteArray, signature: ByteArray): Boolean =
        Primitivas.verify(publicKey, data, signature)

    /** Reconstruye una clave pública Ed25519 desde sus 32 bytes crudos. */
    fun rawToEd25519PublicKey(raw: ByteArray): ClavePublicaEd25519 {
        require(raw.size == 32) { "Clave pública Ed25519 raw debe ser de 32 bytes" }
        return Primitivas.rawToEd25519PublicKey(raw)
    }

    // --- (de)serialización de las claves ---------------------------------------------------

    fun ed25519PrivateFromPkcs8(pkcs8: ByteArray) = Primitivas.ed25519PrivateFromPkcs8(pkcs8)
    fun ed25519PublicFromX509(x509: ByteArray) = Primitivas.ed25519PublicFromX509(x509)
    fun x25519PrivateFromPkcs8(pkcs8: ByteArray) = Primitivas.x25519PrivateFromPkcs8(pkcs8)

    fun x25519PrivateToPkcs8(clave: ClavePrivadaX25519) = Primitivas.x25519PrivateToPkcs8(clave)
    fun ed25519PrivateToPkcs8(clave: ClavePrivadaEd25519) = Primitivas.ed25519PrivateToPkcs8(clave)
    fun ed25519PublicToX509(clave: ClavePublicaEd25519) = Primitivas.ed25519PublicToX509(clave)

    // --- HKDF (RFC 5869) sobre HMAC-SHA-256 -----------------------------------------------

    fun hkdfExtract(salt: ByteArray, ikm: ByteArray): ByteArray {
        // An empty salt is replaced by HASH_LEN zero bytes, the HKDF default, so the HMAC key is
        // never empty.
        val effectiveSalt = if (salt.isEmpty()) ByteArray(HASH_LEN) else salt
        return Primitivas.hmacSha256(effectiveSalt, ikm)
    }

    /** HKDF-Expand: deriva [length] bytes de material a partir de un PRK y un contexto [info]. */
    fun hkdfExpand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
        // This is ceiling division by HASH_LEN. For example, length 42 gives n = 2 blocks (64
        // bytes), which are then truncated to 42.
        val n = (length + HASH_LEN - 1) / HASH_LEN
        // The block counter is a single byte, so output is capped at 255 blocks, which is 8160
        // bytes.
        require(n <= 255) { "HKDF: longitud solicitada demasiado grande" }
        var previous = ByteArray(0)
        val output = ByteArray(n * HASH_LEN)
        for (i in 1..n) {
            // Each block is HMAC(prk, previous block || info || counter), and the first block uses
            // an empty previous block.
            previous = Primitivas.hmacSha256(prk, previous + info + byteArrayOf(i.toByte()))
            previous.copyInto(output, destinationOffset = (i - 1) * HASH_LEN)
        }
        return output.copyOf(length)
    }

    /** HKDF completo (extract + expand) en una sola llamada. */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray =
        hkdfExpand(hkdfExtract(salt, ikm), info, length)

    // --- AEAD: ChaCha20-Poly1305 ----------------------------------------------------------

    /**
     * Cifra en el formato `nonce(12) || ciphertext||tag`. El nonce se
     * genera aleatoriamente y viaja con el paquete.
     */
    fun aeadEncrypt(messageKey: ByteArray, aad: ByteArray, plaintext: ByteArray): ByteArray {
        // A new random nonce is made on every call and prepended, so aeadDecrypt reads it from the
        // first 12 bytes.
        val nonce = randomBytes(12)
        return nonce + Primitivas.chacha20Poly1305Cifrar(messageKey, nonce, aad, plaintext)
    }

    /** Descifra el formato `nonce(12) || ciphertext||tag`. Lanza si la autenticación falla. */
    fun aeadDecrypt(messageKey: ByteArray, aad: ByteArray, nonceAndCiphertext: ByteArray): ByteArray {
        // At least one byte must follow the 12-byte nonce, and shorter input is rejected before
        // decryption.
        require(nonceAndCiphertext.size > 12) { "Paquete AEAD demasiado corto: falta nonce o ciphertext" }
        val nonce = nonceAndCiphertext.copyOfRange(0, 12)
        val ciphertext = nonceAndCiphertext.copyOfRange(12, nonceAndCiphertext.size)
        return Primitivas.chacha20Poly1305Descifrar(messageKey, nonce, aad, ciphertext)
    }

    /** Deriva una clave a partir de una frase con Argon2id. */
    fun argon2id(
        frase: CharArray,
        salt: ByteArray,
        memoriaKib: Int,
        iteraciones: Int,
        paralelismo: Int,
        longitud: Int = HASH_LEN,
    ): ByteArray {
        // All cost parameters and the output length must be positive.
        require(memoriaKib > 0 && iteraciones > 0 && paralelismo > 0 && longitud > 0)
        return Primitivas.argon2id(frase, salt, memoriaKib, iteraciones, paralelismo, longitud)
    }

    /**
     * Cifra con un nonce concreto de 12 bytes. Un nonce no debe reutilizarse con la
     * misma clave.
     */
    fun aeadCifrarConNonce(clave: ByteArray, nonce: ByteArray, aad: ByteArray, claro: ByteArray): ByteArray {
        // Unlike aeadEncrypt, the caller supplies the nonce here, so its size is checked.
        require(nonce.size == 12) { "nonce de ${nonce.size} bytes" }
        return Primitivas.chacha20Poly1305Cifrar(clave, nonce, aad, claro)
    }

    /** Descifra un ciphertext con un nonce explícito. Lanza si la autenticación falla. */
    fun aeadDescifrarConNonce(clave: ByteArray, nonce: ByteArray, aad: ByteArray, cifrado: ByteArray): ByteArray {
        require(nonce.size == 12) { "nonce de ${nonce.size} bytes" }
        return Primitivas.chacha20Poly1305Descifrar(clave, nonce, aad, cifrado)
    }

    /**
     * Entero aleatorio en [0, limite). Descarta los valores por encima del último múltiplo
     * de [limite] para que el módulo no tenga sesgo.
     */
    fun randomInt(limite: Int): Int {
        require(limite > 0) { "limite $limite" }
        // tope is the largest multiple of limite not above Int.MAX_VALUE. For example, limite 10
        // gives 2147483640, so values 0 to 2147483639 map evenly onto 0..9.
        val tope = Int.MAX_VALUE - (Int.MAX_VALUE % limite)
        while (true) {
            val b = Primitivas.randomBytes(4)
            // Masking the top byte with 0x7F makes v a non-negative 31-bit value, so v % limite is
            // never negative.
            val v = ((b[0].toInt() and 0x7F) shl 24) or
                ((b[1].toInt() and 0xFF) shl 16) or
                ((b[2].toInt() and 0xFF) shl 8) or
                (b[3].toInt() and 0xFF)
            if (v < tope) return v % limite
        }
    }

    /** Genera [n] bytes aleatorios. */
    fun randomBytes(n: Int): ByteArray {
        // Zero is accepted, and only negative counts are rejected.
        require(n >= 0) { "No se pueden pedir $n bytes" }
        return Primitivas.randomBytes(n)
    }
}
