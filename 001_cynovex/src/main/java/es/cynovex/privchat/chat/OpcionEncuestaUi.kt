package es.cynovex.privchat.chat

/** Una opción de encuesta con sus votos. */
data class OpcionEncuestaUi(
    val texto: String,
    val votos: Int,
    val mia: Boolean, // la eligió el usuario
)
