package es.cynovex.privchat.escritorio.app

import es.cynovex.privchat.agenda.DatosEntrada
import es.cynovex.privchat.agenda.Fecha

/** Operaciones sobre las entradas de la agenda, agrupadas en un solo objeto. */
class AccionesAgenda(
    val onNueva: (String, DatosEntrada) -> Unit,
    val onFecha: (String, DatosEntrada) -> Unit,
    val onQuitarFecha: (String) -> Unit,
    val onHecha: (String, Boolean, Fecha?) -> Unit,
    val onSaltar: (String, Fecha?) -> Unit,
    val onPosponer: (String, Double) -> Unit,
    val onQuitarPendiente: (String) -> Unit,
    val onQuitarRecordatorio: (String) -> Unit,
    val onBorrar: (String) -> Unit,
    val onIrA: (String, String) -> Unit
)
