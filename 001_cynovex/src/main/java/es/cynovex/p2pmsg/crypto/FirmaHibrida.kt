package es.cynovex.p2pmsg.crypto

/**
 * Firma de identidad hibrida: Ed25519 seguida de ML-DSA.
 * Para verificar hacen falta las DOS; comprometer una no basta.
 */
object FirmaHibrida {
    const val ED25519_BYTES = 64
    const val BYTES = 3373

    fun firmar(ed25519Privada: ClavePrivadaEd25519, mlDsaSemilla: ByteArray, mensaje: ByteArray): ByteArray =
        CryptoPrimitives.sign(ed25519Privada, mensaje) + MlDsa.firmar(mlDsaSemilla, mensaje)

    fun verificar(identidad: PublicIdentity, mensaje: ByteArray, firma: ByteArray): Boolean {
        // Exact length: 64 Ed25519 bytes, then 3373 - 64 = 3309 ML-DSA bytes.
        if (firma.size != BYTES) return false
        val edOk = try {
            CryptoPrimitives.verify(
                CryptoPrimitives.rawToEd25519PublicKey(identidad.ed25519Public),
                mensaje, firma.copyOfRange(0, ED25519_BYTES))
        } catch (e: Exception) {
            // A malformed key or signature counts as a failed check instead of propagating.
            false
        }
        // Las dos se calculan antes de combinarlas: el ML-DSA corre siempre.
        val pqOk = MlDsa.verificar(identidad.mlDsaPublic, mensaje, firma.copyOfRange(ED25519_BYTES, BYTES))
        return edOk && pqOk
    }
}
