package es.cynovex.privchat.chat

/** Miembro de un grupo visto desde la UI. `peticionPendiente` es null si no hay
 *  petición pendiente. `tieneSesion` indica si ya hay sesión con él. `moderador`
 *  lo distingue de un admin. */
data class MiembroGrupoUi(
    val peerId: String,
    val nombre: String?,
    val estado: String,
    val esAdmin: Boolean,
    val tieneSesion: Boolean,
    val soloLectura: Boolean = false,
    val propuesto: Boolean = false,
    val moderador: Boolean = false,
    val peticionPendiente: Int? = null,
)
