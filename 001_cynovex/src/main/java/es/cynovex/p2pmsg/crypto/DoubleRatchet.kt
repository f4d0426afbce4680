package es.cynovex.p2pmsg.crypto

const val HEADER_PLAINTEXT_SIZE = 41
const val ENCRYPTED_HEADER_SIZE = 69

internal fun hkdfChainStep(chainKey: ByteArray): Pair<ByteArray, ByteArray> {
    // Bytes 0-31 and 32-63 of the 64-byte output become the pair, in that order.
    val out = CryptoPrimitives.hkdf(chainKey, ByteArray(32), "dr-chain-step".encodeToByteArray(), 64)
    return out.copyOfRange(0, 32) to out.copyOfRange(32, 64)
}

/**
 * Paso del raiz: la salida DH y, si lo hay, el secreto KEM entran juntos en la
 * misma derivacion HKDF, con el rootKey vigente como sal. Sin secreto KEM se
 * deriva solo de la salida DH con otra etiqueta.
 */
internal fun hkdfRootStep(rootKey: ByteArray, dhOutput: ByteArray, ss: ByteArray? = null): PasoRaiz {
    val out = if (ss == null) {
        CryptoPrimitives.hkdf(dhOutput, rootKey, "dr-root-step-he".encodeToByteArray(), 128)
    } else {
        // DH output goes before the KEM secret, and both sides must concatenate in this order.
        CryptoPrimitives.hkdf(dhOutput + ss, rootKey, "dr-root-step-pq".encodeToByteArray(), 128)
    }
    return PasoRaiz(
        out.copyOfRange(0, 32),
        out.copyOfRange(32, 64),
        out.copyOfRange(64, 96),
        out.copyOfRange(96, 128),
    )
}
