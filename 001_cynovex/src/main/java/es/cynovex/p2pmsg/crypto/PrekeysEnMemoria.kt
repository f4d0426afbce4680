package es.cynovex.p2pmsg.crypto

import es.cynovex.p2pmsg.comun.Cerrojo

/** Almacén de prekeys en memoria con una sola generación; no rota (mantenimiento no hace nada). */
class PrekeysEnMemoria(
    private val generacion: PrekeyBundle.Companion.GeneratedBundle
) : AlmacenPrekeys {
    /** Las prekeys desechables aún sin consumir: las del bundle y las de [nuevaOtp]. */
    private val otps = LinkedHashMap(generacion.oneTimePrekeysPrivate)
    private val cerrojo = Cerrojo()

    override fun vigente() = generacion
    override fun generaciones() = listOf(generacion)
    override fun nuevaOtp(inviteId: String): ByteArray = CryptoPrimitives.generateX25519()
        .let { par ->
            cerrojo.tomar()
            try { otps[par.publicKey.toHex()] = par.jcaPrivate } finally { cerrojo.soltar() }
            par.publicKey
        }

    override fun otpPrivada(publica: ByteArray): ClavePrivadaX25519? {
        cerrojo.tomar()
        return try { otps[publica.toHex()] } finally { cerrojo.soltar() }
    }

    override fun consumirOtp(publica: ByteArray) {
        cerrojo.tomar(); try { otps.remove(publica.toHex()) } finally { cerrojo.soltar() }
    }

    override fun mantenimiento(ahoraMs: Long) = false
}
