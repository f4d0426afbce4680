@file:JvmName("ZonasKt")

package es.cynovex.privchat.agenda

/**
 * Instante → reloj de pared en [zona] (la del aparato si no se dice).
 */
internal fun Zonas.aLocal(instante: Long, zona: String? = null): Momento {
    val z = zona ?: delAparato()
    // Adding the offset in force at the instant itself turns UTC seconds into wall-clock seconds.
    return Momento.deSegundosUtc(instante + desfase(z, instante))
}

/**
 * Reloj de pared en [zona] → instante. Inversa de [aLocal].
 *
 * Una hora del reloj puede no existir ese día o existir dos veces: el salto de
 * primavera se come una hora y el de otoño la repite. Si existe dos veces se da
 * el instante más temprano; si no existe, el primer instante tras el salto.
 */
internal fun Zonas.aInstante(local: Momento, zona: String? = null): Long {
    val z = zona ?: delAparato()
    val p = local.comoSiFueraUtc()
    // El desfase a un día de distancia por cada lado: hace falta para
    // distinguir un reloj imposible de otro que es válido y ambiguo.
    val antes = desfase(z, p - 86_400)
    val despues = desfase(z, p + 86_400)
    val s0 = p - antes // con el desfase de antes
    val s1 = p - despues // con el desfase de después
    // A candidate is valid only if the offset found at it equals the offset used to build it. In a
    // repeated hour both are valid; in a skipped hour neither is.
    val valida0 = desfase(z, s0) == antes
    val valida1 = desfase(z, s1) == despues
    return when {
        // Las dos valen: se toma la más temprana.
        valida0 && valida1 -> minOf(s0, s1)
        valida0 -> s0
        valida1 -> s1
        // Ninguna vale: la hora cae en un hueco.
        else -> {
            // Búsqueda binaria del instante en que cambia el desfase.
            var bajo = minOf(s0, s1)
            var alto = maxOf(s0, s1)
            val antesDelSalto = desfase(z, bajo)
            var pasos = 0
            // The gap spans at most the offset difference, so 40 halvings are more than enough.
            // The cap only bounds the loop.
            while (alto - bajo > 1 && pasos < 40) {
                val medio = bajo + (alto - bajo) / 2
                if (desfase(z, medio) == antesDelSalto) bajo = medio else alto = medio
                pasos++
            }
            // `alto` es el primer instante con el desfase nuevo.
            alto
        }
    }
}
