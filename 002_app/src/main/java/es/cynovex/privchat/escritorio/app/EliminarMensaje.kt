/*
 * Deletes a message on the IO dispatcher, either for everyone using the chat and message id or
 * locally using the message id, then runs the close callback.
 */
package es.cynovex.privchat.escritorio.app

import es.cynovex.privchat.chat.MessageUi
import es.cynovex.privchat.escritorio.ServiciosEscritorio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Borra un mensaje, para mí o para todos, y cierra el diálogo. */
internal suspend fun eliminarMensaje(
    paraTodos: Boolean,
    servicios: ServiciosEscritorio,
    chatId: String,
    m: MessageUi,
    alCerrar: () -> Unit,
) {
    withContext(Dispatchers.IO) {
        // Any engine error is swallowed, so the dialog closes whether or not the deletion worked.
        runCatching {
            if (paraTodos) servicios.engine.eliminarParaTodos(chatId, m.id)
            else servicios.engine.deleteMessage(m.id)
        }
    }
    alCerrar()
}
