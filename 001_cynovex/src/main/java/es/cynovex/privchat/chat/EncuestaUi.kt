/*
 * Immutable display state of an encuesta; the cerrada and puedoCerrar flags default to false.
 */
package es.cynovex.privchat.chat

data class EncuestaUi(
    val id: String,
    val pregunta: String,
    val opciones: List<OpcionEncuestaUi>,
    val multiple: Boolean,
    val votantes: Int,
    val cerrada: Boolean = false,
    val puedoCerrar: Boolean = false
)
