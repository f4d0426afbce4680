package es.cynovex.privchat.agenda

import java.time.Instant
import java.time.ZoneId

/**
 * La zona horaria declarada por el sistema.
 */
internal fun zonaDelAparato(): String =
    ZoneId.systemDefault().id

/**
 * Desfase en segundos de [zona] respecto de UTC en el [instante] dado.
 * Una zona que no se conoce vale 0.
 */
internal fun desfaseDeZona(zona: String, instante: Long): Int =
    try {
        // ZoneId.of throws for unknown or malformed ids, and ofEpochSecond throws for out-of-range
        // instants. Both yield 0, which behaves as UTC.
        val z = ZoneId.of(zona)
        z.rules.getOffset(Instant.ofEpochSecond(instante)).totalSeconds
    } catch (e: Throwable) {
        // Zona desconocida o ilegible: desfase 0.
        0
    }
