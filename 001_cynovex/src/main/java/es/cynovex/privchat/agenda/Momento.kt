package es.cynovex.privchat.agenda

/**
 * Un momento del calendario: día y hora en reloj de pared, sin zona.
 */
data class Momento(val fecha: Fecha, val minutos: Int) : Comparable<Momento> {

    val hora: Int get() = minutos / 60
    val minuto: Int get() = minutos % 60

    /**
     * Segundos desde 1970 tomando la hora de pared como si fuera UTC. Vale para ordenar.
     */
    fun comoSiFueraUtc(): Long = fecha.aDias() * 86400 + minutos * 60L

    /**
     * Compares wall-clock readings, not instants, so two Momentos fixed in different zones are
     * ordered by their clocks alone.
     */
    override fun compareTo(other: Momento): Int = comoSiFueraUtc().compareTo(other.comoSiFueraUtc())

    /** Formato `2026-08-31T21:47`. */
    fun aTexto(): String = "${fecha.aTexto()}T${cifras(hora, 2)}:${cifras(minuto, 2)}"

    /**
     * Negative seconds fall on the previous day: -60 gives 1969-12-31 at 23:59. Minutes always
     * stay in 0..1439.
     */
    companion object {
        /** El momento correspondiente a unos segundos desde 1970, descartando los segundos sueltos. */
        fun deSegundosUtc(segundos: Long): Momento =
            Momento(Fecha.deDias(segundos.floorDiv(86400)), (segundos.floorMod(86400) / 60).toInt())

        /** Acepta `2026-08-31T21:47`. Null si no es un momento válido. */
        fun deTexto(texto: String): Momento? {
            // The separators are checked by position first. The date part then goes through
            // Fecha.deTexto with its 1970..9999 limit.
            if (texto.length != 16 || texto[10] != 'T' || texto[13] != ':') return null
            val fecha = Fecha.deTexto(texto.substring(0, 10)) ?: return null
            val h = numero(texto, 11, 13) ?: return null
            val m = numero(texto, 14, 16) ?: return null
            if (h !in 0..23 || m !in 0..59) return null
            return Momento(fecha, h * 60 + m)
        }
    }
}
