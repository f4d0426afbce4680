package es.cynovex.privchat.agenda

/**
 * Vista de la pestaña Agenda: reparte en secciones por horizonte ("qué me espera") las notas con
 * entrada, las notas pendientes todavía sin fecha y los sueltos (recordatorios y programados).
 * Funciones puras: misma entrada, mismo resultado.
 *
 * Cada fila sabe a qué nota pertenece (msgId): la vista no asume un modelo concreto de nota.
 */
object VistaAgenda {

  /**
   * The declaration order is the display order: lista and seccionDe rely on ordinal and on
   * comparing days in this sequence.
   */
  enum class Seccion { ATRASADO, HOY, MANANA, SEMANA, DESPUES, SIN_FECHA, HECHAS }

  enum class Clase { ENTRADA, PENDIENTE, RECORDATORIO, PROGRAMADO }

  data class Fila(
    val seccion: Seccion,
    val clase: Clase,
    val msgId: String,
    val chatId: String?,
    val texto: String,
    val entrada: Entrada? = null,
    /** Día de la ocurrencia a la que pertenece la fila (en hechas, qué vez se hizo). */
    val ocurrencia: Fecha? = null,
    /** Hora a mostrar; null para filas sin momento. */
    val momento: Momento? = null,
    /** Instante ordenable de la fila; null para las sin momento. */
    val instante: Long? = null,
    val hecha: Boolean = false,
    /** Instante pasado o, en días enteros, día anterior a hoy. */
    val pasada: Boolean = false,
  )

  /** Una nota: su entrada (si tiene momento) o su texto como pendiente (si no). */
  data class Nota(val msgId: String, val texto: String, val entrada: Entrada?, val pendiente: Boolean = false)

  data class Suelto(
    val msgId: String,
    val chatId: String,
    val texto: String,
    val instante: Double,
    val clase: Clase,
  )

  /** Cuánto tiempo siguen visibles las hechas antes de desaparecer solas del modo normal. */
  const val HECHAS_VISIBLES_S = 7L * 86_400

  /** Lista plana ordenada por sección y, dentro, por instante; las hechas al final; las sin
   *  fecha aparte. Las hechas del modo normal son las de los últimos 7 días. */
  fun lista(
    notas: List<Nota>,
    sueltos: List<Suelto>,
    ahora: Long,
    zonas: Zonas,
    todasLasHechas: Boolean = false,
  ): List<Fila> {
    val hoy = zonas.aLocal(ahora).fecha
    val filas = ArrayList<Fila>()
    for (n in notas) {
      val e = n.entrada
      // A note with no entry that is not pending produces no row.
      if (e == null) {
        if (n.pendiente) {
          filas.add(Fila(Seccion.SIN_FECHA, Clase.PENDIENTE, n.msgId, null, n.texto))
        }
        continue
      }
      if (e.cuando == null) {
        filas.addAll(sinFecha(n, e, ahora, todasLasHechas))
        continue
      }
      if (e.regla == null) {
        val fila = suelta(n, e, hoy, ahora, zonas, todasLasHechas)
        if (fila != null) filas.add(fila)
        continue
      }
      filas.addAll(repetida(n, e, hoy, ahora, zonas, todasLasHechas))
    }
    for (s in sueltos) {
      // Truncates any fractional seconds so sueltos sort alongside entries.
      val instante = s.instante.toLong()
      val momento = zonas.aLocal(instante)
      // Un suelto ya vencido va a Atrasado aunque sea de hoy.
      val seccion = if (instante < ahora) Seccion.ATRASADO else seccionDe(momento.fecha, hoy)
      filas.add(
        Fila(seccion, s.clase, s.msgId, s.chatId, s.texto, momento = momento, instante = instante),
      )
    }
    // Sorts by section in enum order, then by instant with rows without one last, then by text and
    // msgId so ties always come out in the same order.
    return filas.sortedWith(
      compareBy({ it.seccion.ordinal }, { it.instante ?: Long.MAX_VALUE }, { it.texto }, { it.msgId }),
    )
  }

  /** El día entero: sus filas ordenadas por hora. */
  fun delDia(notas: List<Nota>, sueltos: List<Suelto>, dia: Fecha, ahora: Long, zonas: Zonas): List<Fila> {
    val hoy = zonas.aLocal(ahora).fecha
    val filas = ArrayList<Fila>()
    for (n in notas) {
      val e = n.entrada ?: continue
      if (e.cuando == null) continue
      // Margen de un día a cada lado: la ocurrencia puede caer en otro día local.
      for (o in e.ocurrenciasEntre(dia.masDias(-1), dia.masDias(1), 3)) {
        val fila = filaDe(n, e, o, seccionDe(dia, hoy), ahora, zonas)
        // The widened range can yield occurrences on neighbouring days; only those whose local day
        // is dia are kept.
        if (fila.momento?.fecha == dia) filas.add(fila)
      }
    }
    for (s in sueltos) {
      val momento = zonas.aLocal(s.instante.toLong())
      if (momento.fecha != dia) continue
      filas.add(
        Fila(
          seccionDe(dia, hoy), s.clase, s.msgId, s.chatId, s.texto,
          momento = momento, instante = s.instante.toLong(), pasada = s.instante < ahora,
        ),
      )
    }
    return filas.sortedWith(compareBy({ it.instante ?: Long.MAX_VALUE }, { it.texto }, { it.msgId }))
  }

  /** Ocurrencias por día en el rango (para las marcas bajo el número, un punto por entrada). */
  fun marcas(
    notas: List<Nota>,
    sueltos: List<Suelto>,
    desde: Fecha,
    hasta: Fecha,
    zonas: Zonas,
  ): Map<Fecha, List<Int>> {
    val porDia = HashMap<Fecha, MutableList<Int>>()
    // Margen de un día a cada lado: la ocurrencia puede caer en otro día local.
    for (n in notas) {
      val e = n.entrada ?: continue
      if (e.cuando == null) continue
      for (o in e.ocurrenciasEntre(desde.masDias(-1), hasta.masDias(1))) {
        marcar(desde, hasta, porDia, zonas.aLocal(e.instanteDe(o, zonas)).fecha, e.etiqueta)
      }
    }
    // Sueltos have no label of their own and are marked with 0.
    for (s in sueltos) marcar(desde, hasta, porDia, zonas.aLocal(s.instante.toLong()).fecha, 0)
    return porDia
  }

  /** El "qué me espera" de la vista por defecto: la fila más cercana de hoy o mañana que aún no
   *  ha pasado ni está hecha. */
  fun proximo(notas: List<Nota>, ahora: Long, zonas: Zonas): Fila? =
    lista(notas, emptyList(), ahora, zonas)
      .filter { it.seccion == Seccion.HOY || it.seccion == Seccion.MANANA }
      .filter { !it.pasada && !it.hecha }
      .minByOrNull { it.instante ?: Long.MAX_VALUE }

  // --- secciones ---

  private fun sinFecha(n: Nota, e: Entrada, ahora: Long, todas: Boolean): List<Fila> {
    val hecha = e.hecha
    if (hecha == null) {
      return listOf(Fila(Seccion.SIN_FECHA, Clase.ENTRADA, n.msgId, null, n.texto, e))
    }
    // HECHAS_VISIBLES_S is 604_800 s. Example: done 8 days ago is 691_200 s, so it is hidden
    // unless all done rows are requested.
    if (todas || ahora - hecha.toDouble() <= HECHAS_VISIBLES_S) {
      return listOf(Fila(Seccion.HECHAS, Clase.ENTRADA, n.msgId, null, n.texto, e, hecha = true))
    }
    return emptyList()
  }

  private fun suelta(
    n: Nota,
    e: Entrada,
    hoy: Fecha,
    ahora: Long,
    zonas: Zonas,
    todas: Boolean,
  ): Fila? {
    val ocurrencia = e.cuando!!.fecha
    // HOY is a placeholder; the section is replaced below once done and overdue status are known.
    val fila = filaDe(n, e, ocurrencia, Seccion.HOY, ahora, zonas)
    val hecha = e.hecha
    if (hecha != null) {
      val hechaFila = fila.copy(seccion = Seccion.HECHAS)
      return if (todas || ahora - hecha.toDouble() <= HECHAS_VISIBLES_S) hechaFila else null
    }
    val dia = fila.momento!!.fecha
    val seccion = when {
      // Tarea ya pasada sin marcar: vive en Atrasado, no desaparece.
      e.tipo == Entrada.Tipo.TAREA && fila.pasada -> Seccion.ATRASADO
      dia >= hoy -> seccionDe(dia, hoy)
      else -> {
        // Día anterior sin marcar: sigue en Atrasado hasta 24 h después de su instante; luego
        // sale de la vista.
        if (ahora - fila.instante!! > 86_400) return null
        Seccion.ATRASADO
      }
    }
    return fila.copy(seccion = seccion)
  }

  private fun repetida(
    n: Nota,
    e: Entrada,
    hoy: Fecha,
    ahora: Long,
    zonas: Zonas,
    todas: Boolean,
  ): List<Fila> {
    val filas = ArrayList<Fila>()
    val vistas = HashSet<Seccion>()
    e.hechaHasta?.let { ultima ->
      val fila = filaDe(n, e, ultima, Seccion.HECHAS, ahora, zonas)
      // Here the 7-day window is counted from the occurrence's own instant, not from when it was
      // marked done as in sinFecha and suelta.
      val visible = todas || ahora - fila.instante!! <= HECHAS_VISIBLES_S
      if (visible) poner(vistas, filas, fila)
    }
    if (e.tipo == Entrada.Tipo.TAREA) {
      // Only one overdue occurrence is considered: the one found starting a week back, and only if
      // it has already passed.
      e.siguienteOcurrencia(hoy.masDias(-7))?.let { atrasada ->
        val fila = filaDe(n, e, atrasada, Seccion.ATRASADO, ahora, zonas)
        if (fila.pasada) poner(vistas, filas, fila)
      }
    }
    // Margen de un día a cada lado: la ocurrencia puede caer en otro día local.
    for (o in e.ocurrenciasEntre(hoy.masDias(-1), hoy.masDias(8), 32)) {
      if (e.estaHecha(o)) continue
      val fila = filaDe(n, e, o, Seccion.HOY, ahora, zonas)
      val dia = fila.momento!!.fecha
      // Keeps today through today+7, the span of Hoy, Mañana and Semana; Después is filled only by
      // the fallback below.
      if (dia < hoy || dia > hoy.masDias(7)) continue
      if (e.tipo == Entrada.Tipo.TAREA && fila.pasada) continue // las tareas pasadas van por Atrasado
      poner(vistas, filas, fila.copy(seccion = seccionDe(dia, hoy)))
    }
    // "Próximo": con nada en Hoy/Mañana/Semana, asoma la siguiente ocurrencia pasado el corte
    // de 7 días.
    if (filas.none { it.seccion == Seccion.HOY || it.seccion == Seccion.MANANA || it.seccion == Seccion.SEMANA }) {
      e.siguienteOcurrencia(hoy.masDias(8))?.let {
        poner(vistas, filas, filaDe(n, e, it, Seccion.DESPUES, ahora, zonas))
      }
    }
    return filas
  }

  private fun filaDe(
    n: Nota,
    e: Entrada,
    ocurrencia: Fecha,
    seccion: Seccion,
    ahora: Long,
    zonas: Zonas,
  ): Fila {
    val instante = e.instanteDe(ocurrencia, zonas)
    return Fila(
      seccion,
      Clase.ENTRADA,
      n.msgId,
      null,
      n.texto,
      e,
      ocurrencia,
      zonas.aLocal(instante),
      instante,
      hecha = e.estaHecha(ocurrencia),
      // Un día entero pasa cuando hoy ya es posterior a su fecha; el resto, por su instante.
      pasada = if (e.diaEntero) zonas.aLocal(ahora).fecha > ocurrencia else instante < ahora,
    )
  }

  private fun seccionDe(dia: Fecha, hoy: Fecha): Seccion = when {
    dia < hoy -> Seccion.ATRASADO
    dia == hoy -> Seccion.HOY
    dia == hoy.masDias(1) -> Seccion.MANANA
    dia <= hoy.masDias(7) -> Seccion.SEMANA
    else -> Seccion.DESPUES
  }

  private fun marcar(
    desde: Fecha,
    hasta: Fecha,
    porDia: HashMap<Fecha, MutableList<Int>>,
    dia: Fecha,
    etiqueta: Int,
  ) {
    if (dia < desde || dia > hasta) return
    val lista = porDia.getOrPut(dia) { ArrayList(3) }
    // The list is created even when full, so a day with marks always has at most three labels;
    // later ones are dropped.
    if (lista.size < 3) lista.add(etiqueta) // hasta tres puntos por día
  }

  private fun poner(vistas: HashSet<Seccion>, filas: ArrayList<Fila>, fila: Fila) {
    // Keeps at most one row per section for a repeating entry: the first row offered for a section
    // wins, so the order of the calls in repetida decides which occurrence is shown.
    if (vistas.add(fila.seccion)) filas.add(fila)
  }
}
