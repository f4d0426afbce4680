package es.cynovex.privchat.agenda

/**
 * Acceso a las zonas horarias del aparato.
 *
 * Una zona es un texto y su desfase en segundos para el instante que se pida.
 * Todo lo demás se queda en [aLocal] y [aInstante].
 */
interface Zonas {
    /** La zona del aparato. */
    fun delAparato(): String

    /**
     * Desfase en segundos de [zona] respecto de UTC en el [instante] dado,
     * incluido el horario de verano.
     */
    fun desfase(zona: String, instante: Long): Int
}
