package es.cynovex.privchat.agenda

import es.cynovex.p2pmsg.storage.SecureStorage
import kotlin.comparisons.maxOf
import kotlin.collections.distinct
import kotlin.collections.sorted
import kotlin.collections.take
import kotlin.collections.takeLast
import kotlin.collections.toSet

class AgendaMotor(
    private val storage: SecureStorage,
    private val miPeerId: String,
    /** Fuente de las zonas horarias. El motor no lee el reloj del sistema: recibe el
     * instante por parámetro. */
    private val zonas: Zonas = ZonasDelSistema,
) {
    companion object {
        /** Un aviso vencido hace más de esto se desecha sin entregarlo (s). */
        const val CADUCA_S = 7.0 * 24 * 3600
        /** Máximo de avisos de una nota. */
        const val RAFAGA_MAX = 3

        private const val ZONA_MAX = 64
        private const val DURACION_MAX = 7 * 24 * 60   // una semana, en minutos
        private val TIPOS_DE_NOTA = setOf("text", "attachment")  // tipos que pueden tener fecha
    }

    /** La zona del aparato en el último recálculo: si cambia, hay que recalcular. */
    private var zonaVista: String? = null

    // ---- lo que escribe el usuario ----

    fun entradas(): List<Entrada> = storage.agendaDe(miPeerId).map { it.aEntrada() }

    fun entrada(msgId: String): Entrada? = storage.agenda(msgId)?.aEntrada()

    /**
     * Fija o cambia la fecha de la nota; `datos.cuando == null` la deja sin fecha.
     * Recalcula el próximo aviso y devuelve la entrada tal como quedó.
     */
    fun poner(msgId: String, datos: DatosEntrada, ahora: Double): Entrada {
        // A missing message throws IllegalArgumentException. A message from another peer or of
        // another type fails the require.
        val m = storage.storedMessage(msgId)
            ?: throw IllegalArgumentException("No hay tal nota")
        require(m.peerId == miPeerId && m.msgType in TIPOS_DE_NOTA) {
            "Solo una nota puede tener fecha"
        }
        val anterior = entrada(msgId)

        // Antelaciones de aviso en minutos, como mucho cuatro semanas.
        val avisos = if (datos.cuando == null) emptyList()
        else datos.avisos.filter { it in 0..Entrada.AVISO_ANTES_MAX }.distinct().sorted().take(Entrada.AVISOS_MAX)

        // Out-of-range input is dropped rather than rejected. A blank zone or one over 64
        // characters becomes null, a duration outside 1..10080 becomes null, and a label outside
        // 0..4 becomes 0. Reminders [60, 15, 60, -5] become [15, 60].
        val limpia = Entrada(
            msgId = msgId,
            tipo = datos.tipo,
            diaEntero = datos.diaEntero && datos.cuando != null,
            cuando = datos.cuando,
            zona = datos.zona?.trim()?.takeIf { it.isNotEmpty() && it.length <= ZONA_MAX },
            duracionMin = datos.duracionMin?.takeIf { it in 1..DURACION_MAX },
            regla = datos.regla?.takeIf { datos.cuando != null },
            // Excepciones y hechas dependen del horario que las definió: si cambia la fecha
            // o la regla, se descartan.
            excepciones = if (anterior?.excepciones != null
                && anterior.cuando == datos.cuando && anterior.regla == datos.regla
            ) anterior.excepciones else emptySet(),
            avisos = avisos,
            avisado = anterior?.avisado,
            hecha = anterior?.hecha?.takeIf { datos.regla == null },   // solo en una irrepetible
            hechaHasta = anterior?.hechaHasta?.takeIf {
                // The done date is kept only when both the date and the rule are unchanged.
                anterior.cuando == datos.cuando && anterior.regla == datos.regla
            },
            etiqueta = datos.etiqueta.takeIf { it in 0..Entrada.ETIQUETAS } ?: 0,
        )
        return guardar(limpia.conProximo(ahora))
    }

    /** Quita la fecha. La nota sigue ahí. */
    fun quitar(msgId: String) = storage.borrarAgenda(msgId)

    /**
     * Marca la nota como hecha / la desmarca. En una irrepetible es binaria; en una
     * repetible se guarda hasta qué fecha está hecha: marcar cierra esa ocurrencia y las
     * anteriores, desmarcar reabre esa y las posteriores.
     * `ocurrencia` es la fecha que se marca; en una irrepetible puede ser null.
     */
    fun marcarHecha(msgId: String, hecha: Boolean, ocurrencia: Fecha?, ahora: Double): Entrada? {
        val e = entrada(msgId) ?: return null
        val tocada = if (e.regla == null) {
            // For a one-off note the done mark is the instant ahora, and any snooze is cleared.
            e.copy(pospuesto = null, hecha = if (hecha) ahora else null)
        } else {
            // A repeating note without an occurrence is returned unchanged and is not saved.
            ocurrencia ?: return e
            // For example, with hechaHasta on the 10th, marking the 5th keeps the 10th.
            val hasta = if (hecha) {
                // Máximo, no asignación ciega: marcar una fecha anterior no reabre el hilo.
                maxOf(ocurrencia, e.hechaHasta ?: ocurrencia)
            } else {
                // Desmarcar hacia atrás es reabrir la fecha y todas las posteriores: el hilo
                // vuelve al día anterior, o desaparece si no había más atrás.
                val diaAnterior = ocurrencia.masDias(-1)
                // Unmarking moves the done mark to the day before the occurrence. If that day is
                // before the start date, no done mark is kept. For example, with a start on the
                // 3rd, unmarking the 3rd gives the 2nd, which becomes null.
                if (diaAnterior >= e.cuando!!.fecha) diaAnterior else null
            }
            e.copy(pospuesto = null, hechaHasta = hasta)
        }
        return guardar(tocada.conProximo(ahora))
    }

    /** Salta una ocurrencia de una nota repetible; se guardan como mucho las 64 últimas. */
    fun saltar(msgId: String, ocurrencia: Fecha, ahora: Double): Entrada? {
        val e = entrada(msgId) ?: return null
        if (e.regla == null) return e   // una irrepetible no tiene ocurrencia que saltar
        // Only the 64 latest skipped dates by order are kept, so older ones are lost first.
        val tocada = e.copy(
            excepciones = (e.excepciones + ocurrencia).sorted().takeLast(Entrada.EXCEPCIONES_MAX).toSet(),
            pospuesto = null,
        )
        return guardar(tocada.conProximo(ahora))
    }

    /** Pospone el aviso de la nota hasta `hasta`; si no es posterior a `ahora`, no hace nada. */
    fun posponer(msgId: String, hasta: Double, ahora: Double): Entrada? {
        val e = entrada(msgId) ?: return null
        // A snooze that is not in the future is ignored and nothing is saved.
        if (hasta <= ahora) return e
        return guardar(e.copy(pospuesto = hasta))
    }

    // ---- lo que mira el cron ----

    /**
     * Lo que ha vencido hasta `ahora`, para avisar. Cada entrada vencida se marca como
     * avisada y se recalcula antes de entregarla; lo caducado se marca pero no se devuelve.
     */
    fun vencidos(ahora: Double): List<AvisoVencido> {
        val salida = mutableListOf<AvisoVencido>()
        for (fila in storage.agendaVencida(ahora)) {
            val e = fila.aEntrada()
            // Sin instante no hay nada que avisar.
            val tocaba = e.tocaEn ?: continue

            // If the message no longer exists, its agenda row is deleted and nothing is delivered.
            val m = storage.storedMessage(e.msgId)
            if (m == null) {                       // borrada ya
                storage.borrarAgenda(e.msgId)
                continue
            }

            // Marca como avisada y recalcula el próximo antes de entregar.
            val ocurrencia = e.proximo?.let { ya ->
                e.proximoAviso(ya.toLong() - 1, zonas)?.ocurrencia
                    ?: e.siguienteOcurrencia(zonas.aLocal(tocaba.toLong(), e.zona).fecha.masDias(-1))
            } ?: e.siguienteOcurrencia(zonas.aLocal(tocaba.toLong(), e.zona).fecha.masDias(-1))
            // This is saved before the expiry check, so an expired notice still moves forward. It
            // is then not returned again on the next cron run.
            guardar(
                e.copy(avisado = maxOf(ahora, e.avisado ?: 0.0), pospuesto = null)
                    .conProximo(ahora)
            )

            // Lo vencido hace más de CADUCA_S no se entrega.
            if (ahora - tocaba > CADUCA_S) continue

            // El texto de un adjunto es su pie, si lo tiene.
            val texto = if (m.msgType == "attachment") (m.pie?.takeIf { it.isNotBlank() } ?: m.body)
                        else m.body

            salida.add(
                AvisoVencido(
                    msgId = e.msgId,
                    chatId = m.peerId,
                    texto = texto,
                    deAgenda = true,
                    tocaba = tocaba,
                    ocurrencia = ocurrencia,
                )
            )
        }
        return salida
    }

    /** Recalcula el próximo aviso de todas las entradas y anota la zona del aparato.
     * Devuelve si hubo cambios. */
    fun recalcular(ahora: Double): Boolean {
        var cambio = false
        for (e in entradas()) {
            val nuevo = e.conProximo(ahora)
            // Only entries whose next notice changed are written.
            if (nuevo.proximo != e.proximo) {
                guardar(nuevo)
                cambio = true
            }
        }
        zonaVista = zonas.delAparato()
        return cambio
    }

    /**
     * Si la zona del aparato es otra que la del último recálculo, los próximos calculados
     * están en la zona equivocada y hay que rehacerlos.
     */
    fun recalcularSiCambioLaZona(ahora: Double): Boolean {
        val ahoraZona = zonas.delAparato()
        // On the first call there is no earlier zone to compare, so nothing is recalculated.
        if (zonaVista == null) {            // la primera llamada solo la anota
            zonaVista = ahoraZona
            return false
        }
        return if (ahoraZona != zonaVista) recalcular(ahora) else false
    }

    /** Instantes a armar en la alarma: los avisos pospuestos, los próximos ya vencidos,
     * los próximos avisos de cada nota y los recordatorios puestos.
     *
     * Se redondean al minuto y sin repetir: dos notas a las 20:00 dan UN instante.
     */
    fun proximosInstantes(cuantos: Int, ahora: Double): List<Long> {
        // The merged list is rounded down to the minute, deduplicated and sorted before the cut.
        // For example, 72059 and 72010 both give 72000.
        val crudos = mutableListOf<Long>()
        for (e in entradas()) {
            e.pospuesto?.let { crudos.add(it.toLong()) }
            // The search starts after the last delivered notice, so alarms already delivered are
            // not armed again.
            val desde = maxOf(ahora, e.avisado ?: 0.0).toLong()
            // An overdue próximo is armed again only when there is no snooze, because the snooze
            // instant replaces it.
            e.proximo?.takeIf { it <= ahora && e.pospuesto == null }?.let { crudos.add(it.toLong()) }
            // Se arman varios avisos por nota, no solo el siguiente.
            crudos += e.proximosAvisos(desde, cuantos, zonas).map { it.instante }
        }
        storage.recordatoriosPuestos().forEach { crudos.add(it.second.toLong()) }
        // Redondeo al minuto.
        return crudos.map { it - it % 60 }.distinct().sorted().take(cuantos)
    }

    fun proximoInstante(ahora: Double): Long? = proximosInstantes(1, ahora).firstOrNull()

    /** Purga las filas de agenda cuyo mensaje ya no existe. */
    fun limpiarHuerfanas() = storage.limpiarAgendaHuerfana()

    // ---- lo que calcula ----

    /**
     * Devuelve la entrada con su próximo aviso, buscado desde `ahora` o desde el último
     * aviso dado, si es posterior.
     */
    private fun Entrada.conProximo(ahora: Double): Entrada {
        // A null avisado counts as 0.0, so the search then starts at ahora.
        val desde = maxOf(ahora, avisado ?: 0.0).toLong()
        val proximo = proximoAviso(desde, zonas)?.instante?.toDouble()
        return copy(proximo = proximo)
    }

    private fun guardar(e: Entrada): Entrada {
        storage.guardarAgenda(e.aFila())
        return e
    }
}

/** Fila ⇄ Entrada: la entrada usa `Fecha`/`Momento`, la fila guarda su texto `aTexto`. */
fun SecureStorage.AgendaFila.aEntrada(): Entrada {
    // Sin momento no hay día entero, ni regla, ni avisos; una etiqueta fuera de 0..4 queda en 0.
    val c = Entrada.cuandoDeTexto(cuandoLocal)
    // A 10-character `cuandoLocal` is read as whole-day even when `diaEntero` is false, and a null
    // moment forces it false.
    return Entrada(
        msgId, if (tipo == 1) Entrada.Tipo.TAREA else Entrada.Tipo.CITA,
        c != null && (diaEntero || cuandoLocal?.length == 10), c, zona, duracionMin,
        Regla.deTexto(regla).takeIf { c != null }, Entrada.excepcionesDeTexto(excepciones),
        if (c == null) emptyList() else Entrada.avisosDeTexto(avisos), proximo, avisado,
        pospuesto, hecha, hechaHasta?.let { Fecha.deTexto(it) },
        etiqueta.let { if (it in 0..Entrada.ETIQUETAS) it else 0 },
    )
}

/**
 * Whole-day entries store only the date text, so their time of day is not kept.
 */
fun Entrada.aFila() = SecureStorage.AgendaFila(
    msgId, if (tipo == Entrada.Tipo.TAREA) 1 else 0, diaEntero,
    cuando?.let { if (diaEntero) it.fecha.aTexto() else it.aTexto() }, zona, duracionMin,
    regla?.aTexto(), Entrada.excepcionesATexto(excepciones), Entrada.avisosATexto(avisos),
    proximo, avisado, pospuesto, hecha, hechaHasta?.aTexto(), etiqueta,
)
