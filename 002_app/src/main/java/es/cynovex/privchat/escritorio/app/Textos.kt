package es.cynovex.privchat.escritorio.app

/** Pequeñas cadenas de la lista (indicador de escritura y etiquetas de adjunto). */
data class Textos(
    val miembro: String,
    val recibiendo: String,
    val adjunto: String,
    val archivo: String,
    val unaVez: String
)
