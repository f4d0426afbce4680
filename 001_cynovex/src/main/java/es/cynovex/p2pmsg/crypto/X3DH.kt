package es.cynovex.p2pmsg.crypto

/**
 * X3DH — acuerdo inicial entre iniciador e iniciado.
 *
 *   DH1 = DH(IKₐ,   SPKᵦ)
 *   DH2 = DH(EKₐ,   IKᵦ)
 *   DH3 = DH(EKₐ,   SPKᵦ)
 *   DH4 = DH(EKₐ,   OPKᵦ)            ← solo si había OPK disponible
 *   KEM = ML-KEM.Encaps(PKKEMᵦ) → (ctKEM, KKEM)
 *   secretos = kdfRoot(F ‖ DH1‖DH2‖DH3 [‖ DH4] ‖ KKEM)
 *   Mensaje inicial: IKₐ ‖ EKₐ ‖ OPKᵦ usada? ‖ ctKEM
 */
object X3DH {

    /**
     * Lado iniciador. Verifica la firma del bundle remoto antes de cualquier DH
     * y lanza si falla.
     */
    fun initiate(
        myIdentity: IdentityKeyPair,
        peerBundle: PrekeyBundle,
    ): Pair<SessionSecrets, X3DHInitialMessage> {
        // The signature is checked before any key agreement, so an unverified bundle never feeds
        // the derived secrets.
        if (!peerBundle.verify()) {
            throw SecurityException("La signed prekey del peer no verifica su firma — posible MITM")
        }

        val ek = CryptoPrimitives.generateX25519()

        // DH1, DH2, DH3
        val dh1 = CryptoPrimitives.x25519Agree(myIdentity.x25519.jcaPrivate, peerBundle.signedPrekeyPublic)
        val dh2 = CryptoPrimitives.x25519Agree(ek.jcaPrivate, peerBundle.identity.x25519Public)
        val dh3 = CryptoPrimitives.x25519Agree(ek.jcaPrivate, peerBundle.signedPrekeyPublic)

        // respond must concatenate in exactly this order. Each DH here pairs with its mirror
        // there, e.g. dh2 (EKa with IKb) with dh2 (IKb private with EKa public).
        var material = F_PADDING + dh1 + dh2 + dh3
        var usedOtp: ByteArray? = null

        // DH4 — si hay OPK publicada
        if (peerBundle.oneTimePrekeysPublic.isNotEmpty()) {
            // The chosen public key travels in the message, and the responder finds the matching
            // private key by its hex.
            val selected = peerBundle.oneTimePrekeysPublic.random()
            usedOtp = selected
            val dh4 = CryptoPrimitives.x25519Agree(ek.jcaPrivate, selected)
            material += dh4
        }

        // PQ: encapsulación obligatoria. Su secreto se mezcla en el material de entrada
        // de kdfRoot.
        val kem = MlKem.encapsulate(peerBundle.kemPublic)
        // The KEM secret always goes last on both sides, after the optional DH4.
        material += kem.sharedSecret

        val secretos = kdfRoot(material)

        val msg = X3DHInitialMessage(
            senderIdentity = myIdentity.publicBundle(),
            senderEphemeralPublic = ek.publicKey,
            usedOneTimePrekey = usedOtp,
            kemCiphertext = kem.ciphertext,
        )

        return secretos to msg
    }

    /**
     * Lado iniciado. Reconstruye los secretos locales usando:
     *   - las claves privadas locales (signed prekey, OPKs, KEM)
     *   - la identidad del iniciador
     *   - la OPK referenciada, si la hay
     */
    fun respond(
        mySignedPrekeyPrivate: ClavePrivadaX25519,
        myOneTimePrekeysPrivate: Map<String, ClavePrivadaX25519>,
        myIdentity: IdentityKeyPair,
        initialMessage: X3DHInitialMessage,
        myKemPrivate: ByteArray,
    ): SessionSecrets {
        val dh1 = CryptoPrimitives.x25519Agree(mySignedPrekeyPrivate, initialMessage.senderIdentity.x25519Public)
        val dh2 = CryptoPrimitives.x25519Agree(myIdentity.x25519.jcaPrivate, initialMessage.senderEphemeralPublic)
        val dh3 = CryptoPrimitives.x25519Agree(mySignedPrekeyPrivate, initialMessage.senderEphemeralPublic)

        var material = F_PADDING + dh1 + dh2 + dh3

        if (initialMessage.usedOneTimePrekey != null) {
            // If the referenced OPK is missing locally, this throws rather than deriving without
            // DH4, which would not match the initiator's secrets.
            val otpPriv = myOneTimePrekeysPrivate[toHex(initialMessage.usedOneTimePrekey)]
                ?: throw IllegalStateException("OTP referenciada por el mensaje inicial no encontrada localmente")
            val dh4 = CryptoPrimitives.x25519Agree(otpPriv, initialMessage.senderEphemeralPublic)
            material += dh4
        }

        // Desencapsulación del encapsulado PQ del iniciador: debe producir el mismo secreto
        // compartido que obtuvo la encapsulación.
        material += MlKem.decapsulate(myKemPrivate, initialMessage.kemCiphertext)

        return kdfRoot(material)
    }
}

/** Relleno PQXDH: 32 bytes de 0xFF. */
private val F_PADDING = ByteArray(32) { 0xFF.toByte() }

/**
 * Deriva del secreto compartido, con HKDF, la clave raíz y cuatro claves más
 * de 32 bytes cada una.
 */
private fun kdfRoot(material: ByteArray): SessionSecrets {
    // 160 bytes give five consecutive 32-byte keys; the slices below must keep these offsets and
    // this order, or every derived key changes.
    val out = CryptoPrimitives.hkdf(
        ikm = material, salt = ByteArray(32), info = "pqxdh-root-key-he".encodeToByteArray(),
        length = 160,
    )
    return SessionSecrets(
        rootKey = out.copyOfRange(0, 32),
        headerKeyIniciador = out.copyOfRange(32, 64),
        headerKeyReceptor = out.copyOfRange(64, 96),
        sobreIniciador = out.copyOfRange(96, 128),
        sobreReceptor = out.copyOfRange(128, 160),
    )
}
