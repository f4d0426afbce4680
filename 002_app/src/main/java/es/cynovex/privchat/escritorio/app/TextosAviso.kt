package es.cynovex.privchat.escritorio.app

/**
 * Textos del AVISO NATIVO del SO (las notificaciones), en el idioma del usuario.
 */
data class TextosAviso(
    val titulo: String,
    val mensajeNuevo: String,
    val mencion: String,
    val recordatorio: String,
    val contactoNuevo: String,
    val recordatorioGenerico: String = "",
)
