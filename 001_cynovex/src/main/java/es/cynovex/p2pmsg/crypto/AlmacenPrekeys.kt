package es.cynovex.p2pmsg.crypto

/**
 * Almacén de bundles de prekeys y de sus prekeys desechables.
 */
interface AlmacenPrekeys {

    /** Generación activa del bundle. */
    fun vigente(): PrekeyBundle.Companion.GeneratedBundle

    /** Todas las generaciones guardadas. */
    fun generaciones(): List<PrekeyBundle.Companion.GeneratedBundle>

    /** Crea una nueva prekey desechable para [inviteId] y devuelve su parte pública. */
    fun nuevaOtp(inviteId: String): ByteArray

    /** Prekey desechable privada que corresponde a [publica], si existe. */
    fun otpPrivada(publica: ByteArray): ClavePrivadaX25519?

    /** Elimina la prekey desechable [publica] una vez consumida. */
    fun consumirOtp(publica: ByteArray)

    /** Mantenimiento periódico de las generaciones guardadas. */
    fun mantenimiento(ahoraMs: Long = es.cynovex.p2pmsg.comun.ahoraMs()): Boolean
}
