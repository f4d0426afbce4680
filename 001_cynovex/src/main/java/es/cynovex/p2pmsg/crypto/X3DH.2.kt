package es.cynovex.p2pmsg.crypto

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
        skIdentityIni = out.copyOfRange(32, 64),
        skIdentityResp = out.copyOfRange(64, 96),
        chainKeyIni = out.copyOfRange(96, 128),
        chainKeyResp = out.copyOfRange(128, 160),
    )
}
