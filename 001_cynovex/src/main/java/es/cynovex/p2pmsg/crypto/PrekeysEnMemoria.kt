package es.cynovex.p2pmsg.crypto

import es.cynovex.p2pmsg.comun.Cerrojo

/** Almacén de prekeys en memoria con una sola generación; no rota (mantenimiento no hace nada). */
class PrekeysEnMemoria(
    private val generacion: PrekeyBundle.Companion.GeneratedBundle
) : AlmacenPrekeys {
    private val otps = LinkedHashMap<String, ClavePrivadaX25519>()
    private val cerrojo = Cerrojo()
    private val consumidas = HashSet<String>()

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
        return try { if (publica.toHex() in consumidas) null else otps[publica.toHex()] ?: generacion.oneTimePrekeysPrivate[publica.toHex()] } finally { cerrojo.soltar() }
    }

    override fun consumirOtp(publica: ByteArray) {
        cerrojo.tomar(); try { otps.remove(publica.toHex()); consumidas.add(publica.toHex()) } finally { cerrojo.soltar() }
    }

    override fun mantenimiento(ahoraMs: Long) = false
}
