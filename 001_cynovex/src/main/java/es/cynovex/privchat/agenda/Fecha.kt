package es.cynovex.privchat.agenda

/**
 * Fecha civil sin hora ni zona.
 */
data class Fecha(val anio: Int, val mes: Int, val dia: Int) : Comparable<Fecha> {

    /** Días desde el 1 de enero de 1970, negativos si es anterior. */
    fun aDias(): Long {
        // January and February count as months 11 and 12 of the previous year, so the leap day
        // falls at the end of a counted year.
        val a = if (mes <= 2) anio.toLong() - 1 else anio.toLong()
        val era = a.floorDiv(400)
        val anioDeEra = a - era * 400
        // Days since 1 March: (153*m+2)/5 over m = 0..11 gives 0, 31, 61, 92 … 337, the cumulative
        // lengths from March.
        val diaDelAnio = (153 * (mes + (if (mes > 2) -3 else 9)) + 2) / 5 + dia - 1
        val diaDeEra = anioDeEra * 365 + anioDeEra / 4 - anioDeEra / 100 + diaDelAnio
        // 146097 is the number of days in 400 Gregorian years. 719468 makes 1970-01-01 give 0 (era
        // 4, day of era 135080).
        return era * 146097 + diaDeEra - 719468
    }

    /**
     * Día de la semana: 1 = lunes … 7 = domingo.
     *
     * El 1 de enero de 1970 fue jueves, que es el 4.
     */
    fun diaDeLaSemana(): Int = ((aDias() + 3).floorMod(7L) + 1).toInt()

    /** Suma días, atravesando los cambios de mes y de año como tales. */
    fun masDias(n: Long): Fecha = deDias(aDias() + n)

    /**
     * Suma meses conservando el día y, a falta de él, el último del mes. El 31 de enero más un mes da el
     * 28 (o el 29) de febrero. Al revés no vuelve: el 31 de marzo, ida y vuelta, queda en el 30 de
     * marzo.
     */
    fun masMeses(n: Long, diaPedido: Int = dia): Fecha {
        // Counting months from year 0 lets negative n cross years: 2026-01 minus one month gives
        // 2025-12.
        val total = anio.toLong() * 12 + (mes - 1) + n
        val a = total.floorDiv(12).toInt()
        val m = total.floorMod(12).toInt() + 1
        return Fecha(a, m, minOf(diaPedido, diasDelMes(a, m)))
    }

    /** El lunes de la semana a la que pertenece este día. */
    fun lunes(): Fecha = masDias(-(diaDeLaSemana() - 1).toLong())

    override fun compareTo(other: Fecha): Int = aDias().compareTo(other.aDias())

    /** Formato ISO `2026-08-31`. */
    fun aTexto(): String = "${cifras(anio, 4)}-${cifras(mes, 2)}-${cifras(dia, 2)}"

    companion object {
        fun deDias(dias: Long): Fecha {
            val z = dias + 719468
            val era = z.floorDiv(146097)
            val diaDeEra = z - era * 146097
            // Removes the leap days per 4, 100 and 400 years before dividing by 365, so the last
            // day of a leap year stays in its own year.
            val anioDeEra = (diaDeEra - diaDeEra / 1460 + diaDeEra / 36524 - diaDeEra / 146096) / 365
            val diaDelAnio = diaDeEra - (365 * anioDeEra + anioDeEra / 4 - anioDeEra / 100)
            val mp = (5 * diaDelAnio + 2) / 153
            val d = (diaDelAnio - (153 * mp + 2) / 5 + 1).toInt()
            val m = (if (mp < 10) mp + 3 else mp - 9).toInt()
            // mp 10 and 11 are January and February, which belong to the following civil year.
            val a = (anioDeEra + era * 400 + (if (m <= 2) 1 else 0)).toInt()
            return Fecha(a, m, d)
        }

        /** Gregoriano proléptico. */
        fun esBisiesto(anio: Int): Boolean = (anio % 4 == 0 && anio % 100 != 0) || (anio % 400 == 0)

        fun diasDelMes(anio: Int, mes: Int): Int = when (mes) {
            2 -> if (esBisiesto(anio)) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 31
        }

        /** Acepta `2026-08-31`. Null si no es una fecha que exista o está fuera de 1970..9999. */
        fun deTexto(texto: String): Fecha? {
            if (texto.length != 10 || texto[4] != '-' || texto[7] != '-') return null
            val a = numero(texto, 0, 4) ?: return null
            val m = numero(texto, 5, 7) ?: return null
            val d = numero(texto, 8, 10) ?: return null
            // numero rejects signs, so a year like "-001" never reaches this check.
            if (a !in 1970..9999 || m !in 1..12 || d !in 1..diasDelMes(a, m)) return null
            return Fecha(a, m, d)
        }
    }
}
