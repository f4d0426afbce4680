package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.protocol.Grupo
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.TextPayload
import es.cynovex.p2pmsg.storage.SecureDelete
import es.cynovex.p2pmsg.storage.SecureStorage
import kotlinx.coroutines.flow.StateFlow
import java.io.File

class ChatEngine(
    private val storage: SecureStorage,
    private val attachmentsDir: File,
    private val sessionLock: Cerrojo,
    private val state: StateFlow<ChatState>,
) {
    fun editarMensaje(chatId: String, msgId: String, texto: String, menciones: List<TextPayload.Mencion> = emptyList()) {
        // The text is trimmed before the blank check, and the trimmed form is what gets sent and
        // stored.
        val nuevo = texto.trim()
        if (nuevo.isBlank()) return
        val m = storage.storedMessage(msgId) ?: return
        // A msgId belonging to another chat, or one we did not send, is ignored without error.
        if (!m.outgoing || m.peerId != chatId) return
        if (m.msgType !in setOf("text", "group_text")) return
        if (m.borradoRemoto) return

        // The self chat returns before the group lookup, so no permission is checked and nothing
        // is queued.
        if (chatId == getPeerId()) {
            // Chat con uno mismo: la edición solo se guarda en local.
            storage.setEditado(msgId, nuevo)
            refresh()
            return
        }
        var mencionesNuevas: String? = null
        val esGrupo = storage.group(chatId) != null
        if (esGrupo) {
            // Editar exige poder escribir (bit 1) y poder editar lo propio (bit 8).
            comprobarPermiso(chatId, 1)
            comprobarPermiso(chatId, 8)
            // Solo menciones válidas, sin contar las que apuntan a uno mismo.
            val validas = mencionesValidas(chatId, nuevo, menciones)
                .filter { it.peerId != this.getPeerId() }
            mencionesNuevas = TextPayload.mencionesATexto(validas)
            val apodos = storage.listContacts().associateBy { it.peerId }
            enviarTextoAGrupo(grupoId = chatId,
                payloadPara = { _ -> TextPayload.encode(nuevo, msgId, esEdicion = true,
                    menciones = validas.map { it.copy(apodo = apodos[it.peerId]?.nickname ?: it.apodo) }) },
                msgType = "group_edicion", body = nuevo, replyTo = msgId)
        } else {
            if (storage.isBloqueado(chatId)) throw Bloqueado(chatId)
            val ttl = storage.getEphemeralTtl(chatId)
            // The lock is held from the session lookup through the enqueue, so the ratchet is used
            // by one caller at a time.
            sessionLock.tomar()
            try {
                val ratchet = session(chatId) ?: throw SinSesion(chatId)
                val packet = Packet.newMessage(TextPayload.encode(nuevo, msgId, esEdicion = true))
                enqueueOutgoing(chatId, ratchet, packet, hex(packet.msgId), nuevo, "edicion", ttl, replyTo = msgId)
            } finally { sessionLock.soltar() }
        }
        // This runs only after sending was queued; a thrown permission, block or missing-session
        // error leaves the stored message unchanged.
        storage.setEditado(msgId, nuevo, mencionesNuevas)
        refresh()
        // A group edit queues copies for many peers, so a full retry tick runs; 1-a-1 limits the
        // tick to this chat.
        if (esGrupo) processRetryTick() else processRetryTick(chatId)
    }

    fun eliminarParaTodos(chatId: String, msgId: String) {
        val m = storage.storedMessage(msgId) ?: return
        if (m.peerId != chatId || m.borradoRemoto) return
        if (m.msgType !in setOf("text", "attachment", "group_text")) return
        val esGrupo = storage.group(chatId) != null
        if (esGrupo) {
            // Lo propio exige el bit de editar/borrar lo propio; lo ajeno, ser privilegiado.
            if (m.outgoing) {
                comprobarPermiso(chatId, 8)
            } else {
                if (!esPrivilegiado(chatId, getPeerId())) throw SinPermiso(chatId)
            }
            enviarTextoAGrupo(grupoId = chatId, payloadPara = { TextPayload.encode("", msgId, esBorrado = true) }, msgType = "group_borrado", body = "", replyTo = msgId)
        } else {
            // An incoming 1-a-1 message is left untouched, with no local tombstone either.
            if (!m.outgoing) return // En 1-a-1 solo se borra para todos lo propio
            if (storage.isBloqueado(chatId)) throw Bloqueado(chatId)
            val ttl = storage.getEphemeralTtl(chatId)
            sessionLock.tomar()
            try {
                val ratchet = session(chatId) ?: throw SinSesion(chatId)
                val packet = Packet.newMessage(TextPayload.encode("", msgId, esBorrado = true))
                enqueueOutgoing(chatId, ratchet, packet, hex(packet.msgId), "", "borrado", ttl, replyTo = msgId)
            } finally { sessionLock.soltar() }
        }
        // El mensaje propio queda como lápida y se borra su adjunto.
        dejarComoLapida(msgId, porOtro = false)
        refresh()
        if (esGrupo) processRetryTick() else processRetryTick(chatId)
    }

    private fun dejarComoLapida(msgId: String, porOtro: Boolean = false) {
        storage.marcarBorradoRemoto(msgId, porOtro)
        // También el adjunto se borra, dentro de la garantía de SecureDelete.
        File(attachmentsDir, msgId).takeIf { it.exists() }?.let { SecureDelete.wipe(it) }
    }

    /** Aplica una edición o un borrado recibidos sobre el mensaje original. En 1-a-1 solo
     * vale la orden del autor; en grupo, la del autor con sus permisos o, para borrar, la
     * de un miembro privilegiado. */
    private fun aplicarEdicionOBorrado(sender: String, chatId: String, contenido: TextPayload.Contenido, esGrupo: Boolean) {
        // An order with no target, or whose target is unknown, is dropped.
        val objetivo = contenido.respuestaA ?: return
        val original = storage.storedMessage(objetivo) ?: return
        if (original.peerId != chatId || original.borradoRemoto) {
            return
        }
        // El autor es quien envió el mensaje recibido; en grupo además debe coincidir
        // con el remitente de la orden.
        val esAutor = !original.outgoing && (!esGrupo || original.remitente == sender)
        val privilegiado = esGrupo && esPrivilegiado(chatId, sender)
        // In 1-a-1 both permission flags are always true, and privilegiado is always false.
        val puedeEditarLoSuyo = !esGrupo || !permisoCerradoPara(chatId, sender, 8)
        val puedeEscribir = !esGrupo || !permisoCerradoPara(chatId, sender, 1)
        if (contenido.esBorrado) {
            // Una historia recibida que su autor retira se borra localmente.
            if (!esGrupo && original.msgType == "reel" && !original.outgoing) {
                borrarClipLocal(objetivo)
                Registro.i("ChatEngine", "Historia ${objetivo.take(8)} retirada a peticion de ${sender.take(8)}")
                return
            }
            if (original.msgType in
                setOf("text", "attachment", "group_text") &&
                (esAutor && puedeEditarLoSuyo || privilegiado)) {
                // Only a privileged member can get past the check for an outgoing original, since
                // esAutor is false for those, so porOtro is true exactly when someone else removed
                // our message.
                dejarComoLapida(objetivo, porOtro = original.outgoing)
                Registro.i("ChatEngine", "Mensaje ${objetivo.take(8)} dejado como lapida a peticion de ${sender.take(8)}")
                return
            }
        }
        // A deletion that was refused falls through to here, so a payload carrying both flags is
        // still weighed as an edit.
        if (contenido.esEdicion) {
            if (original.msgType !in setOf("text", "group_text") ||
                contenido.texto.isBlank() || !esAutor || !puedeEditarLoSuyo || !puedeEscribir) return
            val menciones = if (esGrupo) {
                mencionesValidas(chatId, contenido.texto, contenido.menciones)
            } else {
                emptyList()
            }
            val mencionesNuevas = TextPayload.mencionesATexto(menciones)
            // Nos nombra si alguna mención es nuestra o va al id de ceros.
            val nombrado = menciones.any {
                it.peerId == getPeerId() || it.peerId == "00000000000000000000000000000000"
            }
            storage.setEditado(objetivo, contenido.texto, mencionesNuevas, nombrado)
        }
    }

    /** Guarda el mensaje lógico del grupo y encola, en orden aleatorio, una copia cifrada
     * con la sesión de cada miembro activo. Devuelve el id lógico del mensaje. */
    private fun enviarTextoAGrupo(grupoId: String, payloadPara: (String) -> ByteArray,
        msgType: String, body: String, replyTo: String): String {
        val group = storage.group(grupoId) ?: throw IllegalStateException("grupo desconocido")
        if (group.estado != "activo") throw IllegalStateException("grupo no activo")
        // El rol 1 es de solo lectura.
        if (storage.memberRol(grupoId, getPeerId()) == 1) {
            throw SoloLectura(grupoId)
        }
        val destinatarios = storage.groupMembers(grupoId).filter { it.estado == "activo" && it.peerId != this.getPeerId() }
        // 16 random bytes give a 32-character hex id, shared by every copy.
        val grupoMsgId = hex(CryptoPrimitives.randomBytes(16))
        sessionLock.tomar()
        try {
            // `anterior` enlaza este mensaje con el último propio del grupo.
            val anterior = encadenarPropio(group, grupoMsgId)
            // The logical row holds no ciphertext; each member's copy carries its own encrypted
            // payload under the same grupoMsgId.
            storage.enqueueMessage(id = grupoMsgId, peerId = grupoId, direction = "outgoing",
                message = ByteArray(0), dataKind = "TEXT", plaintext = body, msgType = msgType,
                ttlSeconds = group.ephemeralTtl, replyTo = replyTo, anterior = anterior)
            // Members without a session are skipped, and one failing copy is only logged. The
            // logical message stays stored even if no copy is queued.
            for (m in destinatarios.shuffled()) {
                val ratchet = session(m.peerId) ?: continue
                val payload = payloadMensajeGrupo(group, grupoMsgId, anterior, payloadPara(m.peerId))
                runCatching { encolarGrupoBajoLock(m.peerId, ratchet, payload, "group_copy", grupoMsgId, group.ephemeralTtl, grupoId) }
                    .onFailure { Registro.w("ChatEngine", "Copia a ${m.peerId.take(8)} imposible", it) }
            }
        } finally { sessionLock.soltar() }
        return grupoMsgId
    }

    /** Guarda un control de grupo como mensaje lógico y encola una copia a cada miembro
     * activo, en orden aleatorio. */
    private fun enviarControlAGrupo(grupoId: String, subtipo: Grupo.Subtipo, cuerpo: ByteArray,
        idLogico: String, msgType: String, body: String, replyTo: String) {
        // Unlike enviarTextoAGrupo, an unknown group returns silently, and neither the group state
        // nor the read-only role is checked here.
        val group = storage.group(grupoId) ?: return
        val destinatarios = storage.groupMembers(grupoId).filter { it.estado == "activo" && it.peerId != this.getPeerId() }
        sessionLock.tomar()
        try {
            storage.enqueueMessage(id = idLogico, peerId = grupoId, direction = "outgoing",
                message = ByteArray(0), dataKind = "TEXT", plaintext = body, msgType = msgType,
                ttlSeconds = group.ephemeralTtl, replyTo = replyTo)
            // Every member receives the same encoded payload.
            val payload = Grupo.encode(subtipo, grupoId, cuerpo)
            for (m in destinatarios.shuffled()) {
                val ratchet = session(m.peerId) ?: continue
                runCatching { encolarGrupoBajoLock(m.peerId, ratchet, payload, "group_copy", idLogico, group.ephemeralTtl, grupoId) }
                    .onFailure { Registro.w("ChatEngine", "Copia de control a ${m.peerId.take(8)} imposible", it) }
            }
        } finally { sessionLock.soltar() }
    }

}
