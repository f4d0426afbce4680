package es.cynovex.privchat.escritorio.app

import es.cynovex.privchat.chat.ContactUi
import es.cynovex.privchat.chat.MessageUi
import es.cynovex.privchat.escritorio.ServiciosEscritorio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reenvía a [c] cada mensaje elegido; al acabar cierra el diálogo.
 *  Los que fallen se saltan. */
internal suspend fun reenviarMensajes(
    mensajes: List<MessageUi>,
    servicios: ServiciosEscritorio,
    c: ContactUi,
    alCerrar: () -> Unit,
) {
    withContext(Dispatchers.IO) {
        mensajes.forEach { m ->
            runCatching {
                val adj = m.attachment
                // A message with an attachment is forwarded only by attachment id, and its body is
                // not sent; messages without one go as text.
                if (adj != null) servicios.engine.reenviarAdjunto(adj.id, c.peerId)
                else servicios.engine.sendText(c.peerId, m.body)
            }
        }
    }
    alCerrar()
}
