package es.cynovex.p2pmsg.crypto

/**
 * Estado del reensamblado de un mensaje tras recibir cualquier subconjunto de
 * sus fragmentos, en cualquier orden y con duplicados. Lo entregable es el
 * prefijo contiguo desde el 0.
 *
 * El buffer se dimensiona al [total] declarado. Recursos acotados: se limita el
 * número de rangos no contiguos aceptados (8); un fragmento que lo superaría sin
 * fusionarse se descarta ENTERO.
 */
class Reensamblado(
    val total: Int,
    /** Buffer del tamaño total — el prefijo contiguo es una vista. */
    val buffer: ByteArray = ByteArray(total),
    /** Rangos contiguos recibidos [desdeInclusivo, hastaExclusivo), ordenados y
     *  disjuntos. */
    val rangos: MutableList<IntArray> = mutableListOf(),
) {

    /** Copia una porción en su posición. Acepta por completo o DESCARTA ENTERO
     *  (false): un fragmento cuyo posicionamiento dejaría más de 8 rangos, o que
     *  desbordase el total, no escribe nada. */
    fun poner(offset: Int, datos: ByteArray): Boolean {
        // Rejects a negative offset, an empty fragment or one that would pass [total]; nothing is
        // written in those cases.
        if (offset < 0 || datos.isEmpty() || offset + datos.size > total) return false
        var desde = offset
        var hasta = offset + datos.size
        // ¿Toca algún rango existente? Fusionar = los duplicados quedan
        // absorbidos y no consumen rangos.
        val fusion = mutableListOf<IntArray>()
        for (r in rangos) {
            // The comparisons are inclusive, so touching ranges merge as well as overlapping ones:
            // [0,4) and [4,8) become [0,8).
            if (r[1] >= desde && r[0] <= hasta) { // contiguo o solapado
                desde = minOf(desde, r[0]); hasta = maxOf(hasta, r[1])
            } else {
                fusion.add(r)
            }
        }
        fusion.add(intArrayOf(desde, hasta))
        // The limit is checked before copying, so a rejected fragment leaves both buffer and
        // rangos unchanged.
        if (fusion.size > RatchetPq.RANGOS_MAX) return false
        // Commit: aceptar por completo y reordenar.
        datos.copyInto(buffer, offset)
        // Sorting keeps the range that starts at 0, if any, at the front, which prefijo() relies
        // on.
        fusion.sortBy { it[0] }
        rangos.clear()
        rangos.addAll(fusion)
        return true
    }

    /** Octetos contiguos recibidos desde el 0. */
    fun prefijo(): Int {
        val primero = rangos.firstOrNull() ?: return 0
        return if (primero[0] == 0) primero[1] else 0
    }

    fun completo(): Boolean = prefijo() == total

    /** Copia profunda, independiente del original. */
    fun copia(): Reensamblado =
        Reensamblado(total, buffer.copyOf(), rangos.mapTo(mutableListOf()) { it.copyOf() })
}
