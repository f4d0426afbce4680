package es.cynovex.p2pmsg.escaner

import kotlin.math.abs

/**
 * La guillotina: se dispara cuando el documento lleva [estableMs] milisegundos
 * quieto. "Quieto" admite que cada esquina se mueva hasta [tolerancia] en cada eje.
 */
class Estabilidad(
    private val estableMs: Long = 1_000L,
    private val tolerancia: Double = 0.02,
) {
    private var referencia: Cuadrilatero? = null
    private var desde = 0L

    /**
     * Registra la observación de este instante y devuelve `true` si lleva bastante
     * quieto como para disparar. Sin documento visible devuelve `false` y olvida la
     * referencia.
     */
    fun observar(q: Cuadrilatero?, ahoraMs: Long): Boolean {
        if (q == null) {
            referencia = null
            return false
        }
        val ref = referencia
        // Corners are compared by position in the list, so they must arrive in the same order on
        // every call. With no reference yet, the paper never counts as still.
        val quieto = ref != null && q.esquinas.zip(ref.esquinas).all { (a, b) ->
            abs(a.x - b.x) <= tolerancia && abs(a.y - b.y) <= tolerancia
        }
        if (!quieto) {
            // El papel se movió, o reaparece: el reloj empieza de cero.
            referencia = q
            // The reference only changes on movement. Tolerance is therefore measured against the
            // first frame of the still period, so slow drift eventually restarts the clock.
            desde = ahoraMs
            return false
        }
        // Keeps returning true on every later call until the paper moves or reiniciar is called.
        return ahoraMs - desde >= estableMs
    }

    /**
     * Llámalo tras cada disparo: olvida la referencia, así el reloj vuelve a empezar
     * con la siguiente observación en lugar de disparar otra vez enseguida.
     */
    fun reiniciar() {
        referencia = null
    }
}
