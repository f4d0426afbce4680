package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.protocol.TextPayload
import es.cynovex.p2pmsg.storage.SecureStorage
import kotlinx.coroutines.flow.StateFlow

class ChatEngine(
    private val storage: SecureStorage,
    private val sessionLock: Cerrojo,
    private val state: StateFlow<ChatState>,
    private val diferido: HiloUnico,
) {
    /** Nombre local del grupo; un nombre en blanco lo borra. */
    fun renameGroupLocal(groupId: String, nombre: String) {
        // A name that is blank after trimming is stored as null, which clears it.
        storage.setGroupNombreLocal(groupId, nombre.trim().takeIf { it.isNotEmpty() })
        refresh()
    }

    fun setGroupEphemeralTtl(groupId: String, seconds: Int?) {
        storage.setGroupEphemeralTtl(groupId, seconds)
        refresh()
    }

    /**
     * Expulsa a un miembro (solo admin de un grupo activo, nunca a uno mismo).
     * Se purgan sus copias pendientes; un invitado se borra sin más, y a un
     * miembro vigente se le marca como salido y se le envía la lista nueva.
     */
    fun expelMember(groupId: String, target: String) {
        val g = storage.group(groupId) ?: return
        if (!g.soyAdmin || g.estado != "activo" || target == peerId) return
        val miembro = storage.groupMembers(groupId).find { it.peerId == target } ?: return
        // A pending message whose remaining copies are all acknowledged becomes acknowledged
        // itself, so it no longer waits on the expelled member.
        storage.deleteGroupCopiesForPeer(groupId, target)
            .forEach { p -> if (storage.allGroupCopiesAcked(p)) storage.markAcked(p) }
        if (miembro.estado == "invitado") {
            storage.deleteGroupMember(groupId, target)
        } else {
            storage.setMemberEstado(groupId, target, "salido")
            // The list is published first. The group is then re-read so the expelled member
            // receives the updated signed list that omits them.
            publicarLista(groupId)
            storage.group(groupId)?.let { actual ->
                actual.listaFirmada?.let { sendGrupoCtrl(target, groupId, subtipoLista(actual), it) }
            }
        }
        refresh()
        // This runs on the single deferred thread, and a failing retry tick is swallowed so it
        // cannot affect the expulsion already stored.
        diferido.ejecutar { runCatching { processRetryTick() } }
    }

    /**
     * Invita a contactos al grupo (solo admin de un grupo activo). Solo entran
     * los que son contactos y aún no son miembros vigentes; a cada uno se le
     * envía la lista firmada como invitación.
     */
    fun addMembersToGroup(groupId: String, nuevos: List<String>) {
        val g = storage.group(groupId) ?: return
        if (!g.soyAdmin || g.estado != "activo") return
        // The cap counts every requested id, before non-contacts and current members are filtered
        // out. For example, 190 current members plus 11 requested gives 201 and throws, even if
        // some of those 11 are already in the group.
        val numeroTrasAcento = storage.groupMembers(groupId).count { it.estado != "salido" } + nuevos.size
        require(numeroTrasAcento <= 200) { "El grupo no puede pasar de 200 miembros" }
        val contactos = storage.listContacts().associateBy { it.peerId }
        val aInvitar = nuevos.filter { contactos[it] != null &&
            storage.groupMembers(groupId).none { m -> m.peerId == it && m.estado != "salido" } }
        // Returning here, before asegurarRegimen, leaves the group untouched when nobody
        // qualifies.
        if (aInvitar.isEmpty()) return
        val rec = asegurarRegimen(groupId, aInvitar)
        val lista = rec.listaFirmada ?: return
        aInvitar.forEach { p ->
            contactos[p] ?: return@forEach
            storage.upsertGroupMember(groupId, p, contactos[p]!!.address, "invitado")
            sendGrupoCtrl(p, groupId, subtipoInvitacion(rec), lista)
        }
        refresh()
        diferido.ejecutar { runCatching { processRetryTick() } }
    }

    /**
     * Envía un texto al grupo: guarda el mensaje propio y encola una copia
     * cifrada por cada miembro activo con sesión; a los que no la tienen se
     * les deja una copia vacía marcada "sin_sesion".
     */
    fun sendGroupText(groupId: String, text: String, replyTo: String? = null, menciones: List<TextPayload.Mencion> = emptyList()) {
        if (text.isBlank()) return
        comprobarPermiso(groupId, 1)
        val g = storage.group(groupId) ?: return
        if (g.estado != "activo") return
        val destinos = storage.groupMembers(groupId).filter { it.estado == "activo" && it.peerId != peerId }
        val menc = mencionesValidas(groupId, text, menciones).filter { it.peerId != peerId }
        // Sixteen random bytes give a 32-character hex id, shared by the stored message and every
        // copy.
        val grupoMsgId = hex(CryptoPrimitives.randomBytes(16))
        // The lock covers the chaining, the stored message and every copy, so they happen as one
        // step. The finally block releases it even if something throws.
        sessionLock.tomar()
        try {
            val anterior = encadenarPropio(g, grupoMsgId)
            storage.enqueueMessage(
                grupoMsgId, groupId, "outgoing", ByteArray(0), "TEXT", text, "group_text",
                ephemeralSeconds = g.ephemeralTtl, replyTo = replyTo,
                menciones = TextPayload.mencionesATexto(menc),
                anteriorAutor = anterior,
            )
            val payload = payloadMensajeGrupo(g, grupoMsgId, anterior, TextPayload.encode(text, replyTo, menciones = menc))
            destinos.shuffled().forEach { m ->
                val sr = session(m.peerId)
                if (sr != null) {
                    // A failure for one member is logged and skipped, so the remaining members
                    // still get their copies.
                    runCatching {
                        encolarGrupoBajoLock(m.peerId, sr, payload, "group_copy", groupParent = grupoMsgId, ttl = g.ephemeralTtl, grupoCoste = groupId)
                    }.onFailure { es.cynovex.p2pmsg.Registro.w("ChatEngine", "Copia de grupo a ${m.peerId.take(8)} imposible", it) }
                } else {
                    // Sin sesión: copia vacía que deja constancia del miembro pendiente.
                    storage.enqueueMessage(
                        grupoMsgId + "-d" + m.peerId.take(12), m.peerId, "outgoing", ByteArray(0), "TEXT",
                        msgType = "group_copy", ephemeralSeconds = g.ephemeralTtl,
                        groupParent = grupoMsgId, errorCode = "sin_sesion",
                    )
                }
            }
        } finally {
            sessionLock.soltar()
        }
        refresh()
        // The retry tick runs only after the lock has been released.
        processRetryTick()
    }

    /**
     * Reacciona a un mensaje del grupo. Repetir la misma reacción propia la
     * quita; las copias solo van a los miembros activos con sesión.
     */
    fun reaccionarEnGrupo(groupId: String, msgId: String, emoji: String) {
        val g = storage.group(groupId) ?: return
        if (g.estado != "activo") return
        comprobarPermiso(groupId, 4)
        val miaActual = storage.reaccionesDe(groupId).filter { it.objetivo == msgId && it.mia }
            .lastOrNull()?.emoji.orEmpty()
        // Repeating the current own reaction sends an empty emoji, which removes it.
        val nueva = if (miaActual == emoji) "" else emoji
        // This only happens when an empty emoji is requested and there is no existing reaction, so
        // there is nothing to remove.
        if (miaActual.isEmpty() && nueva.isEmpty()) return
        val destinos = storage.groupMembers(groupId).filter { it.estado == "activo" && it.peerId != peerId }
        val grupoMsgId = hex(CryptoPrimitives.randomBytes(16))
        sessionLock.tomar()
        try {
            val anterior = encadenarPropio(g, grupoMsgId)
            storage.enqueueMessage(
                grupoMsgId, groupId, "outgoing", ByteArray(0), "TEXT", nueva, "group_reaccion",
                ephemeralSeconds = g.ephemeralTtl, replyTo = msgId,
                anteriorAutor = anterior,
            )
            val payload = payloadMensajeGrupo(g, grupoMsgId, anterior, TextPayload.encode(nueva, msgId, true))
            destinos.shuffled().forEach { m ->
                val sr = session(m.peerId) ?: return@forEach
                runCatching {
                    encolarGrupoBajoLock(m.peerId, sr, payload, "group_copy", groupParent = grupoMsgId, ttl = g.ephemeralTtl, grupoCoste = groupId)
                }.onFailure { Registro.w("ChatEngine", "Copia de reaccion a ${m.peerId.take(8)} imposible", it) }
            }
        } finally {
            sessionLock.soltar()
        }
        refresh()
        processRetryTick()
    }

    /**
     * Vuelve a cifrar y encolar la copia de un texto propio de grupo para un
     * miembro activo, borrando antes la copia previa que tuviera.
     */
    fun resendGroupCopy(parentId: String, destino: String) {
        val padre = storage.storedMessage(parentId) ?: return
        if (padre.msgType != "group_text" || !padre.outgoing) return
        // For a group message, peerId holds the group id.
        val groupId = padre.peerId
        if (!storage.isActiveMember(groupId, destino)) return
        val g = storage.group(groupId) ?: return
        sessionLock.tomar()
        try {
            // Returning here still releases the lock, and the previous copy is kept.
            val sr = session(destino) ?: return
            // The old copy is deleted so that only one copy exists per recipient.
            storage.groupCopyFor(parentId, destino)?.let { storage.deleteMessageRow(it) }
            val payload = payloadMensajeGrupo(g, parentId, padre.anteriorAutor,
                payloadTextoPara(destino, padre.body, padre.replyTo, TextPayload.mencionesDeTexto(padre.menciones)))
            encolarGrupoBajoLock(destino, sr, payload, "group_copy", groupParent = parentId,
                ttl = storage.getGroupEphemeralTtl(groupId),
                grupoCoste = groupId)
        } finally {
            sessionLock.soltar()
        }
        refresh()
        processRetryTick(destino)
    }

}
