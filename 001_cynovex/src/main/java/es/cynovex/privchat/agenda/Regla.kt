package es.cynovex.privchat.agenda

/**
 * Regla de repetición: **función pura**, sin estado.
 *
 * Regla válida: cada=SEMANAL → dias ⊆ {1..7}; para el resto de frecuencias
 * dias no se lee ni se escribe; intervalo ∈ [1,999].
 * hasta y veces son **opcionales y combinables**: ambas ausentes = repetición
 * indefinida.
 *
 * Forma canónica de representación: `cada;intervalo[;dias][;H=fecha]
 * [;N=n]`. `dias` solo se emite para SEMANAL; `H=`/`N=` son prefijos.
 */
data class Regla(
    val cada: Frecuencia,
    val intervalo: Int = 1,
    val dias: Set<Int> = emptySet(),
    val hasta: Fecha? = null,
    val veces: Int? = null,
) {
    enum class Frecuencia(val letra: Char) {
        DIARIA('D'),
        SEMANAL('S'),
        MENSUAL('M'),
        ANUAL('A'),
    }

    /** Forma canónica de representación. */
    fun aTexto(): String = buildString {
        // Example: SEMANAL, intervalo 2, dias {1,3}, veces 5 gives "S;2;LX;N=5".
        append(cada.letra).append(';').append(intervalo)
        if (cada == Frecuencia.SEMANAL && dias.isNotEmpty()) {
            append(';')
            // Sorting makes equal day sets give equal text. Each day must be in 1..7, or the index
            // falls outside LETRAS_DIA.
            for (d in dias.sorted()) append(LETRAS_DIA[d - 1])
        }
        if (hasta != null) append(";H=").append(hasta.aTexto())
        if (veces != null) append(";N=").append(veces)
    }

    /**
     * Primeras [tope] ocurrencias ≥ [desde]. Se calculan por bloques, con un
     * tope estricto de seguridad de [SALTOS_MAX] periodos.
     *
     * @param inicio la fecha de inicio de la regla.
     * @param hastaFecha tope externo opcional (p. ej. la ventana visible del
     *   dispositivo).
     */
    fun ocurrencias(inicio: Fecha, desde: Fecha, tope: Int, hastaFecha: Fecha? = null): List<Fecha> {
        // The capacity is capped at 64 and clamped to 0 before the tope check, because a negative
        // capacity would throw.
        val salida = ArrayList<Fecha>(minOf(tope, 64).coerceAtLeast(0))
        if (tope <= 0) return salida
        // `hasta` es inclusivo; la regla deja de dar ocurrencias en cuanto
        // se pasa el menor de los dos extremos.
        val fin = listOfNotNull(hasta, hastaFecha).minOrNull()
        // Días de la semana a los que cae la regla; sin días, el del inicio.
        val diasSemana = when (cada) {
            // An empty dias on a weekly rule means the weekday of inicio. deTexto leaves dias
            // empty when the days are omitted.
            Frecuencia.SEMANAL -> dias.sorted().ifEmpty { listOf(inicio.diaDeLaSemana()) }
            else -> emptyList()
        }
        // Periodo del primer candidato posible (si desde ≤ inicio, el periodo 0).
        var k = periodoDe(inicio, desde)
        var saltos = 0
        // The loop is bounded by SALTOS_MAX periods even when every candidate is filtered out, so
        // a far-off desde can return fewer than tope dates.
        while (saltos < SALTOS_MAX && salida.size < tope) {
            saltos++
            val delPeriodo = when (cada) {
                Frecuencia.DIARIA -> listOf(inicio.masDias(k * intervalo))
                Frecuencia.SEMANAL -> {
                    // Week k starts k*intervalo weeks after the Monday of the week of inicio. Day
                    // d lands d-1 days after that Monday.
                    val lunes = inicio.lunes().masDias(k * intervalo * 7)
                    diasSemana.map { lunes.masDias(it - 1L) }
                }
                // Día del mes fijado = `inicio.dia`.
                Frecuencia.MENSUAL -> listOf(inicio.masMeses(k * intervalo, inicio.dia))
                Frecuencia.ANUAL -> listOf(inicio.masMeses(k * intervalo * 12, inicio.dia))
            }
            for ((j, f) in delPeriodo.withIndex()) {
                if (f < inicio) continue // los días de la semana previos al inicio
                // La primera fecha pasado el fin cierra la regla: las que
                // vinieran después caen todas fuera.
                if (fin != null && f > fin) return salida
                // N=: la cuenta es desde el inicio de la regla, no desde `desde`.
                if (veces != null && indice(inicio, diasSemana, k, j) >= veces) return salida
                // Dates before desde are not returned but still go through the N= check above, so
                // the count stays anchored at inicio.
                if (f >= desde && salida.size < tope) salida.add(f)
            }
            // Salvaguarda de tamaño válido: un tope de seguridad de fechas.
            if (delPeriodo.last().anio > ANIO_MAX) return salida
            k++
        }
        return salida
    }

    /**
     * Índice del periodo anterior al de [desde], contado desde el periodo
     * del inicio y nunca menor que 0.
     */
    private fun periodoDe(inicio: Fecha, desde: Fecha): Long {
        // The division below ignores the day of the month and the weekday, so the scan starts one
        // period early rather than risk skipping one. Dates before desde are dropped in
        // ocurrencias.
        if (desde <= inicio) return 0
        return when (cada) {
            Frecuencia.DIARIA -> (desde.aDias() - inicio.aDias()) / intervalo
            Frecuencia.SEMANAL -> (desde.lunes().aDias() - inicio.lunes().aDias()) / 7 / intervalo
            Frecuencia.MENSUAL -> mesesEntre(inicio, desde) / intervalo
            // Example: inicio in March 2020, desde in February 2023, intervalo 1. That is 35
            // months, 35 / 12 = 2, and minus 1 gives period 1.
            Frecuencia.ANUAL -> (mesesEntre(inicio, desde) / 12) / intervalo
        }.let { maxOf(0L, it - 1) }
    }

    /**
     * Índice global de una ocurrencia teniendo en cuenta el periodo-0
     * **parcial**: en una regla semanal el inicio puede caer a mitad de semana
     * y ese primer periodo tiene menos ocurrencias que el resto.
     */
    private fun indice(inicio: Fecha, diasSemana: List<Int>, k: Long, j: Int): Long {
        // Non-weekly rules give one date per period, so the period index is the occurrence index.
        if (cada != Frecuencia.SEMANAL) return k
        val primera = diasSemana.count { it >= inicio.diaDeLaSemana() }
        // Week 0 skips the days before the weekday of inicio. Example: dias {1,3,5} with inicio on
        // a Wednesday gives primera = 2, so Wednesday (j=1) is 0, Friday is 1 and the Monday of
        // week 1 is 2.
        return if (k == 0L) (j - (diasSemana.size - primera)).toLong()
        else primera + (k - 1) * diasSemana.size + j
    }

    companion object {
        /** L=1 … D=7 (ISO). */
        private const val LARGO_MAX = 64

        /**
         * Position plus one is the ISO day number, from L=1 to D=7.
         */
        private const val LETRAS_DIA = "LMXJVSD"

        /** Tope de periodos recorridos en la búsqueda por bloques. */
        const val SALTOS_MAX = 1_000

        const val INTERVALO_MAX = 999

        const val VECES_MAX = 9_999

        /** Año más allá del cual no se calcula: salvaguarda de tamaño válido. */
        private const val ANIO_MAX = 9_998

        fun deTexto(texto: String?): Regla? {
            // Checking the length before splitting bounds the number of tokens.
            if (texto.isNullOrEmpty() || texto.length > LARGO_MAX) return null
            val p = texto.split(';')
            // cada;intervalo, después los días (solo SEMANAL y justo en tercera
            // posición) y H= / N= en cualquier orden, una sola vez cada uno.
            if (p.size < 2 || p[0].length != 1) return null
            val cada = Frecuencia.entries.firstOrNull { it.letra == p[0][0] } ?: return null
            val intervalo = entero(p[1]) ?: return null
            if (intervalo !in 1..INTERVALO_MAX) return null
            var dias = emptySet<Int>()
            var hasta: Fecha? = null
            var veces: Int? = null
            for (i in 2 until p.size) {
                val t = p[i]
                when {
                    // A second H= or an unreadable date rejects the whole text.
                    t.startsWith("H=") ->
                        if (hasta != null) return null else hasta =
                            Fecha.deTexto(t.substring(2)) ?: return null
                    t.startsWith("N=") ->
                        if (veces != null) return null else {
                            val n = entero(t.substring(2)) ?: return null
                            if (n !in 1..VECES_MAX) return null
                            veces = n
                        }
                    // Days are read only in third position of a weekly rule. Anywhere else a bare
                    // token falls to the else branch and is rejected.
                    i == 2 && cada == Frecuencia.SEMANAL -> {
                        if (t.isEmpty() || t.length > 7) return null
                        val leidos = t.map { LETRAS_DIA.indexOf(it) + 1 }
                        // Unknown letters (0 after the +1) and repeated letters are rejected, so
                        // "S;1;LL" is invalid.
                        if (leidos.any { it == 0 } || leidos.toSet().size != leidos.size)
                            return null
                        dias = leidos.toSet()
                    }
                    // Todo token desconocido, venga donde venga, es inválido.
                    else -> return null
                }
            }
            return Regla(cada, intervalo, dias, hasta, veces)
        }

        /** Meses enteros entre dos fechas, ignorando el día. */
        private fun mesesEntre(a: Fecha, b: Fecha): Long =
            b.anio.toLong() * 12 + b.mes - (a.anio.toLong() * 12 + a.mes)

        private fun entero(t: String): Int? {
            // At most four digits keeps n ≤ 9999 with no Int overflow. Signs and spaces are
            // rejected; leading zeros are accepted.
            if (t.isEmpty() || t.length > 4) return null
            var n = 0
            for (c in t) {
                if (c !in '0'..'9') return null
                n = n * 10 + (c - '0')
            }
            return n
        }
    }
}
