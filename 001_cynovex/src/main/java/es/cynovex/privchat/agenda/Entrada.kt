package es.cynovex.privchat.agenda

/**
 * Una entrada de agenda (cita o tarea). Los instantes son segundos Unix.
 */
data class Entrada(
    val msgId: String,
    /** Cita o tarea. */
    val tipo: Tipo = Tipo.CITA,
    /** Todo el día: la hora de sus ocurrencias es [HORA_DIA_ENTERO]. */
    val diaEntero: Boolean = false,
    /** Día y hora de la primera ocurrencia. */
    val cuando: Momento? = null,
    /** Zona horaria en la que se interpreta [cuando]. */
    val zona: String? = null,
    /** Duración en minutos. */
    val duracionMin: Int? = null,
    val regla: Regla? = null,
    /** Ocurrencias excluidas. */
    val excepciones: Set<Fecha> = emptySet(),
    /** Minutos de antelación de cada aviso. */
    val avisos: List<Int> = listOf(0),
    /** Instante Unix del próximo aviso. */
    val proximo: Double? = null,
    /** Instante Unix del aviso ya disparado. */
    val avisado: Double? = null,
    /** Instante Unix del aplazamiento; manda sobre [proximo]. */
    val pospuesto: Double? = null,
    /** Tarea suelta: instante Unix en que se marcó hecha. */
    val hecha: Double? = null,
    /** Tarea recurrente: [Fecha] hasta la que se dio por cumplida. */
    val hechaHasta: Fecha? = null,
    val etiqueta: Int = 0,
) {
    enum class Tipo { CITA, TAREA }

    data class Aviso(val ocurrencia: Fecha, val instante: Long, val minutosAntes: Int)

    /** Instante en que toca avisar: el aplazamiento si lo hay, si no [proximo]. */
    val tocaEn: Double? get() = pospuesto ?: proximo

    /** Día y hora de una ocurrencia (el día la identifica). */
    fun horaDe(ocurrencia: Fecha): Momento =
        Momento(ocurrencia, if (diaEntero) HORA_DIA_ENTERO else (cuando?.minutos ?: HORA_DIA_ENTERO))

    /** Instante Unix de una ocurrencia. */
    fun instanteDe(ocurrencia: Fecha, zonas: Zonas): Long =
        zonas.aInstante(horaDe(ocurrencia), zona)

    /** ¿Esta ocurrencia está cumplida? */
    fun estaHecha(ocurrencia: Fecha): Boolean =
        if (regla == null) hecha != null
        else hechaHasta != null && ocurrencia <= hechaHasta

    /**
     * Ocurrencias no excluidas que caen en [desde, hasta], sin pasarse
     * de [tope].
     */
    fun ocurrenciasEntre(
        desde: Fecha,
        hasta: Fecha,
        tope: Int = OCURRENCIAS_POR_VENTANA,
    ): List<Fecha> {
        val inicio = cuando?.fecha ?: return emptyList()
        if (hasta < desde) return emptyList()
        val crudas = if (regla == null) {
            if (inicio in desde..hasta) listOf(inicio) else emptyList()
        } else {
            // Se piden de más para compensar las excluidas, que se filtran después.
            regla.ocurrencias(inicio, desde, tope + excepciones.size, hasta)
        }
        return crudas.filter { it !in excepciones }.take(tope)
    }

    /** La próxima ocurrencia NO anulada desde [desde] (inclusive), o null. */
    fun siguienteOcurrencia(desde: Fecha): Fecha? {
        val inicio = cuando?.fecha ?: return null
        if (regla == null) return if (inicio >= desde && hecha == null && inicio !in excepciones) inicio else null
        val corte = hechaHasta?.masDias(1)?.let { maxOf(it, desde) } ?: desde
        // With n exceptions, asking for n + 1 dates leaves at least one not excluded when the rule
        // yields that many distinct dates.
        return regla.ocurrencias(inicio, corte, excepciones.size + 1)
            .firstOrNull { it !in excepciones }
    }

    /**
     * El próximo aviso posterior a [despuesDe], o null. Cada aviso es el
     * instante de la ocurrencia menos sus minutos de antelación.
     */
    fun proximoAviso(despuesDe: Long, zonas: Zonas): Aviso? {
        val inicio = cuando?.fecha ?: return null
        if (avisos.isEmpty()) return null
        if (regla == null && hecha != null) return null

        // Integer division, so only whole days of the largest advance count. For example, [0, 60,
        // 1440] gives 1440 / 1440 + 2 = 3 days.
        val margenDias = avisos.max() / MINUTOS_DIA + 2L
        // The search starts two days before the local day of despuesDe. Occurrences that turn out
        // earlier are rejected by the instant check below.
        val desde = zonas.aLocal(despuesDe, zona).fecha
            .masDias(-2)

        val candidatas = if (regla != null) {
            // Occurrences up to hechaHasta are skipped, but the cut never falls before desde. For
            // example, hechaHasta on the 10th cuts at the 11th.
            val corte = hechaHasta?.masDias(1)?.let { maxOf(it, desde) } ?: desde
            // Solo cuentan las ocurrencias cercanas a la primera no excluida cuyo último aviso
            // cae después de [despuesDe], o a [desde].
            val generadas = regla.ocurrencias(inicio, corte, OCURRENCIAS_POR_AVISO + excepciones.size)
            // If every generated occurrence is excluded or past, there is no alert.
            val primera = generadas.firstOrNull {
                it !in excepciones && instanteDe(it, zonas) - avisos.min() * 60L > despuesDe
            } ?: return null
            // An occurrence further out than the largest advance plus slack cannot alert before a
            // nearer one, so it is dropped.
            generadas.filter { it <= primera.masDias(margenDias) || it <= desde.masDias(margenDias + 2) }
        } else {
            listOf(inicio)
        }

        var mejor: Aviso? = null
        for (ocurrencia in candidatas) {
            if (ocurrencia in excepciones || estaHecha(ocurrencia)) continue
            val hora = instanteDe(ocurrencia, zonas)
            for (antes in avisos) {
                // Advance minutes become seconds; 60 gives 3600.
                val instante = hora - antes * 60L
                // The comparison is strict, so passing a found instant back in never returns that
                // same alert. A second alert at the same instant is never returned.
                if (instante > despuesDe && (mejor == null || instante < mejor.instante)) {
                    // En caso de empate se queda el primero encontrado.
                    mejor = Aviso(ocurrencia, instante, antes)
                }
            }
        }
        return mejor
    }

    /** Hasta [cuantos] avisos seguidos a partir de [despuesDe]. */
    fun proximosAvisos(despuesDe: Long, cuantos: Int, zonas: Zonas): List<Aviso> {
        val salida = ArrayList<Aviso>(cuantos)
        var desde = despuesDe
        while (salida.size < cuantos) {
            val aviso = proximoAviso(desde, zonas) ?: break
            salida += aviso
            // Instants grow strictly, so the loop ends after at most cuantos rounds.
            desde = aviso.instante
        }
        return salida
    }

    companion object {
        /** Hora asumida para los días enteros (las 9:00). */
        const val HORA_DIA_ENTERO = 9 * 60

        /** Avisos por entrada como máximo. */
        const val AVISOS_MAX = 3

        /** Antelación máxima: cuatro semanas. */
        const val AVISO_ANTES_MAX = 4 * 7 * 24 * 60

        /** Excepciones que se guardan por entrada como máximo. */
        const val EXCEPCIONES_MAX = 64

        /** Tope de ocurrencias por ventana por defecto. */
        const val OCURRENCIAS_POR_VENTANA = 366

        /** Ocurrencias que se generan para buscar el próximo aviso. */
        private const val OCURRENCIAS_POR_AVISO = 64

        private const val MINUTOS_DIA = 24 * 60

        const val ETIQUETAS = 4

        /**
         * Lee minutos separados por comas ("0,60,1440"): válidos, sin
         * repetir, ordenados y hasta [AVISOS_MAX].
         */
        fun avisosDeTexto(texto: String?): List<Int> {
            // The length cap bounds the work on external text.
            if (texto.isNullOrEmpty() || texto.length > 32) return emptyList()
            return texto.split(',')
                // Solo dígitos ASCII, de 1 a 6 cifras.
                .filter { it.length in 1..6 && it.all { c -> c in '0'..'9' } }
                .map { it.toInt() }
                .filter { it in 0..AVISO_ANTES_MAX }
                .distinct().sorted().take(AVISOS_MAX)
        }

        fun avisosATexto(avisos: List<Int>): String =
            avisos.distinct().sorted().take(AVISOS_MAX).joinToString(",")

        fun excepcionesDeTexto(texto: String?): Set<Fecha> {
            // The cap allows 11 characters per exception, 704 in all.
            if (texto.isNullOrEmpty() || texto.length > 11 * EXCEPCIONES_MAX) return emptySet()
            // Unreadable pieces are dropped, and the first 64 readable ones in text order are
            // kept.
            return texto.split(',').mapNotNull { Fecha.deTexto(it) }.take(EXCEPCIONES_MAX).toSet()
        }

        fun excepcionesATexto(excepciones: Set<Fecha>): String? =
            excepciones.sorted().takeLast(EXCEPCIONES_MAX)
                .joinToString(",") { it.aTexto() }.ifEmpty { null }

        /**
         * Lee un [Momento] de texto; si solo trae la fecha, toma
         * [HORA_DIA_ENTERO] como hora.
         */
        fun cuandoDeTexto(texto: String?): Momento? {
            if (texto == null) return null
            // A full moment is tried first, and only then a bare date.
            return Momento.deTexto(texto) ?: Fecha.deTexto(texto)?.let { Momento(it, HORA_DIA_ENTERO) }
        }

    }
}
