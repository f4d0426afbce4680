package es.cynovex.privchat.chat

import es.cynovex.privchat.agenda.Entrada

/**
 * Equality and copy cover every field, including the rendered time string, so two messages that
 * differ only in that string are not equal.
 */
data class MessageUi(
    val id: String,
    val outgoing: Boolean,
    val body: String,
    val attachment: AttachmentUi?,
    val replyTo: String? = null,
    /** Cita de otro chat. */
    val cita: CitaUi? = null,
    /** Grupos: en mensajes recibidos, el miembro que lo envió. `null` en 1:1. */
    val remitente: String? = null,
    /** Grupos: nombre legible del remitente. `null` en 1:1 o sin nombre. */
    val remitenteNombre: String? = null,
    /** Confirmación de entrega del grupo: llegaron a `x` de `y`. */
    val entrega: Pair<Int, Int>? = null,
    val state: MessageState,
    val attemptCount: Int,
    val createdAt: Double,
    /** Hora legible ya renderizada. */
    val time: String,
    /** Reacciones agregadas por emoji. */
    val reacciones: List<ReaccionUi> = emptyList(),
    /** El mensaje está fijado. */
    val fijado: Boolean = false,
    /** Es un recordatorio programado que aún no se envió. */
    val pendiente: Boolean = false,
    /** Fecha objetivo del recordatorio, en segundos unix. */
    val recordatorio: Double? = null,
    /** Fecha programada de envío, en segundos unix. */
    val programadoPara: Double? = null,
    /** El mensaje fue editado. */
    val editado: Boolean = false,
    /** Lo borramos para todos. */
    val borradoRemoto: Boolean = false,
    /** Es una encuesta: el cuerpo es la pregunta. `null` = mensaje normal. */
    val encuesta: EncuestaUi? = null,
    /** Menciones @usuario de este mensaje, con su posición en [body]. */
    val menciones: List<MencionUi> = emptyList(),
    /** El mensaje me menciona. */
    val meMenciona: Boolean = false,
    /** Grupos: lo borró otro miembro para todos. */
    val borradoPorOtro: Boolean = false,
    /** Entrada de la agenda asociada a este mensaje. */
    val agenda: Entrada? = null,
    /** Hueco del servidor: marca mensajes que faltan. */
    val hueco: Boolean = false,
) {
    /** Preview corto: el cuerpo o, si hay adjunto, un resumen del adjunto. */
    fun preview(): String = when {
        // Once an attachment is present, the body is never shown, even if it is not empty.
        attachment == null -> body
        // Branch order matters: an attachment still arriving shows progress even if it is
        // single-use or has a caption. A blank name falls back to "archivo" only here; the last
        // branch prints the name as is.
        attachment.enCurso -> "Recibiendo: ${attachment.name.ifBlank { "archivo" }}"
        // A single-use attachment never exposes its caption.
        attachment.unaVez -> "Foto de un solo uso"
        attachment.pie.isNotBlank() -> attachment.pie
        else -> "Adjunto: ${attachment.name}"
    }
}
