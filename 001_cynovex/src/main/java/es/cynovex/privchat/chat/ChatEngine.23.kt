package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.protocol.TextPayload
import es.cynovex.p2pmsg.storage.ContentVault
import es.cynovex.p2pmsg.storage.SecureStorage
import java.io.File

class ChatEngine(
    private val storage: SecureStorage,
    private val attachmentsDir: File,
) {

    private fun clipUi(r: SecureStorage.ReelGuardado, nombres: Map<String, String>): ClipUi {
        // The pair is (acked copies, total copies), for example 2 to 5. It is null for incoming
        // clips or when no copies exist.
        val entrega = if (r.outgoing) storage.copiasDeReel(r.id).let { copias ->
            if (copias.isEmpty()) null
            else copias.count { it.state == "acked" } to copias.size
        } else null
        return ClipUi(
            id = r.id,
            reelId = r.reelId,
            indice = r.indice,
            publicadoEn = r.publicadoEn,
            caducaEn = r.caducaEn,
            pie = r.pie ?: "",
            visto = r.visto,
            outgoing = r.outgoing,
            peerId = r.peerId,
            timeText = formatearHora(r.publicadoEn / 1000.0),
            entrega = entrega,
            reacciones = if (r.outgoing) storage.reaccionesAReel(r.id).map { r2 ->
                ReaccionHistoriaUi(r2.peerId, nombres[r2.peerId] ?: r2.peerId.take(8), r2.emoji)
            } else emptyList(),
            respuestas = if (r.outgoing) storage.respuestasAReel(r.id) else 0,
        )
    }

    // Cita de una historia o de una copia de ella; null si la fila ya no existe
    // o no es una historia.
    private fun citaAHistoria(reelCopiaId: String): CitaUi? {
        val copia = storage.storedMessage(reelCopiaId) ?: return null
        return when (copia.msgType) {
            "reel" -> CitaUi(copia.id, copia.pie ?: "", copia.outgoing, esHistoria = true)
            "reel_copia" -> {
                val reelId = storage.reelDeCopia(copia.id)
                val maestra = reelId?.let { storage.storedMessage(it) }
                // A copy quote is always marked as mine. Its text comes from the master reel and
                // is empty if that reel is gone.
                CitaUi(copia.id, maestra?.pie ?: "", true, esHistoria = true)
            }
            else -> null
        }
    }

    /** Marca la conversación leída y refresca si había algo que marcar. */
    fun markRead(peerId: String) {
        // Skipping refresh when nothing was unread avoids a redundant redraw.
        if (storage.markConversationRead(peerId)) {
            refresh()
        }
    }

    private fun invitations(): List<InvitationUi> = storage.listInvitations().map { inv ->
        val nombre = inv.usedBy
            ?.let { uid -> storage.listContacts().firstOrNull { it.peerId == uid }?.displayName }
        InvitationUi(inv.inviteId, inv.label, inv.createdAt, inv.usedBy, nombre, inv.useCount, inv.revoked)
    }

    private fun conReacciones(
        mensajes: List<MessageUi>,
        reacciones: List<SecureStorage.ReaccionGuardada>,
    ): List<MessageUi> {
        if (reacciones.isEmpty()) return mensajes
        // Última reacción por (objetivo, autor): una posterior del mismo autor
        // sustituye a la anterior; las retiradas ('') no cuentan.
        val ultima = LinkedHashMap<Pair<String, String>, String>()
        // This relies on reactions arriving oldest first, so the newest one from an author wins.
        // Re-putting a key keeps its first position, so emoji order follows each author's first
        // reaction.
        for (r in reacciones) ultima[r.objetivo to conReaccionesAutorDe(r)] = r.emoji
        val filas = ultima
        if (filas.isEmpty()) return mensajes
        val porMensaje = mutableMapOf<String, MutableList<ReaccionUi>>()
        for ((clave, emoji) in filas) {
            // Withdrawals are skipped only after the latest-wins pass. That way a withdrawal also
            // hides the same author's earlier emoji on that target.
            if (emoji.isEmpty()) continue // reacción retirada
            val (objetivo, autor) = clave
            val mia = autor == "yo"
            val lista = porMensaje.getOrPut(objetivo) { mutableListOf() }
            // Each (target, author) pair appears once, so cuantas counts distinct authors. For
            // example, A and B react 👍, then A switches to ❤: the result is 👍 1 and ❤ 1.
            val i = lista.indexOfFirst { it.emoji == emoji }
            if (i >= 0) {
                val r = lista[i]
                // Cada reactor cuenta una vez por emoji; la marca "mía" sube si
                // yo figuro bajo él.
                lista[i] = r.copy(cuantas = r.cuantas + 1, mia = r.mia || mia)
            } else {
                lista.add(ReaccionUi(emoji, cuantas = 1, mia = mia))
            }
        }
        // This is empty when every latest reaction was a withdrawal.
        if (porMensaje.isEmpty()) return mensajes
        return mensajes.map { m ->
            val rs = porMensaje[m.id] ?: return@map m
            m.copy(reacciones = rs)
        }
    }

    private fun conCitas(mensajes: List<SecureStorage.StoredMessage>): List<MessageUi> {
        val porId = mensajes.associateBy { it.id }
        return mensajes.map { m ->
            val ui = toUi(m)
            val citado = m.replyTo?.let { porId[it] }
            when {
                m.replyTo == null -> ui
                // A reply whose target is not in this list falls back to a story lookup, and cita
                // may end up null.
                citado == null -> ui.copy(replyTo = m.replyTo, cita = citaAHistoria(m.replyTo))
                else -> ui.copy(
                    replyTo = m.replyTo,
                    cita = CitaUi(
                        citado.id,
                        // Una cita de multimedia muestra el pie, no el adjunto en crudo.
                        if (citado.msgType == "attachment") citado.pie?.takeIf { it.isNotBlank() } ?: "[${citado.body}]" else citado.body,
                        citado.outgoing,
                    )
                )
            }
        }
    }

    private fun toUi(m: SecureStorage.StoredMessage): MessageUi {
        val attachment = if (m.msgType == "attachment") {
            val file = File(attachmentsDir, m.id)
            val t = storage.transferencia(m.id)
            // Avance de envío en fragmentos confirmados; solo mientras quedan
            // fragmentos por confirmar.
            val progreso = if (m.outgoing) {
                // With no transfer row, the expected fragment count passed is 0.
                val (total, acked) = storage.fragmentProgress(m.id, t?.totalFrag ?: 0)
                // For example, 3 of 10 acked gives 3 to 10, while 10 of 10 gives null. No
                // fragments at all also gives null.
                if (total > 0 && acked < total) acked to total else null
            } else null
            AttachmentUi(
                messageId = m.id,
                name = m.body,
                // Tamaño en claro si el archivo ya existe; si no, el total de la transferencia.
                totalBytes = if (file.exists()) ContentVault.plaintextSize(file, m.cabeceraBytes, m.colaBytes)
                else t?.totalBytes ?: 0L,
                sendProgress = progreso,
                fragmentosEnviados = if (progreso != null) storage.fragmentSent(m.id) else 0,
                pie = m.pie ?: "",
                unaVez = m.unaVez != 0,
                vista = m.unaVez == 2,
                borradoAlOtro = t?.estado == "rendida",
            )
        } else null

        // Entrega en grupo: cuántos miembros ya confirmaron la copia. Solo en lo
        // mío de un grupo, texto o encuesta.
        val entrega = if (m.msgType in setOf("group_text", "encuesta") && m.outgoing) {
            val (confirmadas, total) = storage.groupCopyProgress(m.id)
            // No copies recorded means no delivery counter at all.
            if (total > 0) confirmadas to total else null
        } else null

        // Lo mío aún sin confirmar se refina a "en el buzón" o "por radio" según
        // lo que registre el almacén.
        val storedState = MessageState.of(m.state)
        // Only outgoing messages in SENT_UNCONFIRMED are refined. The mailbox is checked first, so
        // it wins when both checks hold.
        val state = if (storedState == MessageState.SENT_UNCONFIRMED && m.outgoing) {
            when {
                storage.estaEnBuzon(m.id) -> MessageState.EN_BUZON
                storage.estaPorRadio(m.id) -> MessageState.POR_RADIO
                else -> storedState
            }
        } else storedState

        return MessageUi(
            id = m.id,
            outgoing = m.outgoing,
            text = m.body,
            attachment = attachment,
            remitente = m.remitente,
            entrega = entrega,
            state = state,
            attemptCount = m.attemptCount,
            createdAt = m.createdAt,
            timeText = formatearHora(m.createdAt),
            fijado = m.fijado,
            pendiente = m.pendiente,
            recordatorio = m.recordatorio,
            programado = m.programado,
            editado = m.editado,
            borradoRemoto = m.borradoRemoto,
            menciones = TextPayload.mencionesDeTexto(m.menciones).map { mn ->
                MencionUi(
                    peerId = mn.peerId,
                    nombre = "",
                    inicio = mn.inicio,
                    fin = mn.inicio + mn.longitud,
                    esTu = mn.peerId == peerId,
                    todos = mn.peerId == "00000000000000000000000000000000",
                )
            },
            meMenciona = m.meMenciona,
            borradoPorOtro = m.borradoPorOtro,
            huecoNumeracion = m.hueco,
        )
    }
}
