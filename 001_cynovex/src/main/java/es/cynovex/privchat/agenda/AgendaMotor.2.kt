package es.cynovex.privchat.agenda

import es.cynovex.p2pmsg.storage.SecureStorage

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
        etiqueta.let { if (it in 0..4) it else 0 },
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
