package es.cynovex.p2pmsg.crypto

/**
 * Cursor del envío por trozos de un mensaje: lleva hasta dónde se ha enviado, hasta dónde
 * ha confirmado el par y cuántos ecos seguidos han llegado sin avance.
 */
class Cursor(var enviadoHasta: Int = 0, var confirmado: Int = 0, var sinAvance: Int = 0) {
    fun entregado(total: Int) = confirmado >= total

    /**
     * Siguiente trozo a emitir, como [inicio, longitud], o null si no hay qué mandar.
     * [libre] es el espacio disponible para el trozo.
     */
    fun siguiente(total: Int, libre: Int): IntArray? {
        // This returns null without changing the cursor, because only an emitted chunk advances
        // enviadoHasta.
        if (confirmado >= total || enviadoHasta >= total || libre <= 0) return null
        val resto = total - enviadoHasta
        val fin = enviadoHasta + minOf(libre, resto)
        // Trozo mínimo de 64 bytes: salvo el último tramo, uno menor se espera a que haya
        // más espacio libre.
        // For example, with total 1000, enviadoHasta 980 and libre 50, the 20-byte tail is sent.
        // With enviadoHasta 0 and libre 30, nothing is sent.
        if (fin - enviadoHasta < RatchetPq.TROZO_MINIMO && fin < total) return null
        val desde = enviadoHasta
        enviadoHasta = fin
        return intArrayOf(desde, fin - desde)
    }

    /** Eco del acuse: el par confirma tener lo suyo hasta [prefijo] del total. */
    fun eco(prefijo: Int, total: Int) {
        // The prefix is clamped so an echo beyond total never marks more than total as confirmed.
        val p = minOf(prefijo, total)
        if (p > confirmado) {
            confirmado = p; sinAvance = 0
            // This keeps the next chunk from resending bytes the peer already confirmed.
            if (enviadoHasta < confirmado) enviadoHasta = confirmado
        } else if (p == confirmado && enviadoHasta > confirmado) {
            // El eco no avanza: tras [TOPE] ecos iguales se reenvía desde lo confirmado.
            if (++sinAvance >= TOPE) {
                enviadoHasta = confirmado; sinAvance = 0
            }
        }
    }

    fun reiniciar() { enviadoHasta = 0; confirmado = 0; sinAvance = 0 }

    fun copia() = Cursor(enviadoHasta, confirmado, sinAvance)

    private companion object {
        /** Ecos sin avance antes de reenviar desde lo confirmado. */
        const val TOPE = 2
    }
}
