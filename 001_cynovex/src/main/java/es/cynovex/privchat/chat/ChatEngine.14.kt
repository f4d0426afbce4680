package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.protocol.Grupo
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.TextPayload
import es.cynovex.p2pmsg.storage.SecureStorage

class ChatEngine(
    private val storage: SecureStorage,
    private var onIncomingText: ((String, String) -> Unit)? = null,
    private var onMencion: ((String, String) -> Unit)? = null,
) {
    /**
     * Deferred work runs on one dedicated thread, in submission order.
     */
    private val diferido = HiloUnico("PrivChat-Chat")

    /** Progreso de entrega de las copias de un mensaje de grupo salido, tal como lo guarda el almacén. */
    fun groupDelivery(parentId: String): Pair<Int, Int> = storage.groupCopyProgress(parentId)

    /**
     * Procesa un sobre de un miembro del grupo según su subtipo. El sobre se confirma siempre,
     * también si es ilegible o de un subtipo desconocido.
     */
    private fun receiveGrupo(sender: String, packet: Packet) {
        try {
            val frame = Grupo.decode(packet.payload)
            when (frame.subtipo) {
                Grupo.Subtipo.MENSAJE -> recibirMensajeGrupo(sender, frame, Grupo.decodeMensaje(frame.cuerpo))
                Grupo.Subtipo.MENSAJE2 -> recibirMensajeGrupo(sender, frame, Grupo.decodeMensaje2(frame.cuerpo))
                Grupo.Subtipo.LISTA -> recibirLista(sender, frame, v3 = false)
                Grupo.Subtipo.LISTA2 -> recibirLista(sender, frame, v3 = true)
                Grupo.Subtipo.INVITACION -> recibirInvitacionGrupo(sender, frame, v3 = false)
                Grupo.Subtipo.INVITACION2 -> recibirInvitacionGrupo(sender, frame, v3 = true)
                Grupo.Subtipo.INVITADO -> recibirInvitacionDe(sender, frame, v3 = false)
                Grupo.Subtipo.INVITADO2 -> recibirInvitacionDe(sender, frame, v3 = true)
                Grupo.Subtipo.ACEPTO -> recibirAcepto(sender, frame)
                Grupo.Subtipo.SALGO -> recibirSalgo(sender, frame)
                Grupo.Subtipo.PRESENTACION -> recibirPresentacion(sender, frame)
                Grupo.Subtipo.PRESENTACION_ENTREGADA ->
                    recibirPresentacionEntregada(sender, frame)
                Grupo.Subtipo.FOTO_GRUPO -> recibirFotoGrupo(sender, frame)
                Grupo.Subtipo.ENCUESTA -> recibirEncuesta(sender, frame)
                Grupo.Subtipo.VOTO -> recibirVoto(sender, frame)
                Grupo.Subtipo.ROLES -> recibirRoles(sender, frame, v3 = false)
                Grupo.Subtipo.ROLES2 -> recibirRoles(sender, frame, v3 = true)
                Grupo.Subtipo.PERMISOS -> recibirPermisos(sender, frame, v3 = false)
                Grupo.Subtipo.PERMISOS2 -> recibirPermisos(sender, frame, v3 = true)
                Grupo.Subtipo.PETICION -> recibirPeticion(sender, frame)
                Grupo.Subtipo.SOLICITO -> recibirSolicito(sender, frame)
                // Subtipo desconocido: se ignora, pero el sobre se confirma igual (el ACK sale abajo).
                null -> Registro.i("ChatEngine", "Grupo: subtipo desconocido de ${sender.take(8)}: confirmado e ignorado")
            }
        } catch (e: Exception) {
            Registro.w("ChatEngine", "Sobre de grupo ilegible de ${sender.take(8)}", e)
        }
        // The ACK goes out after the try, so every envelope is acknowledged: handled, of unknown
        // subtype, or throwing while decoding or processing. Even a rejected or dropped message is
        // confirmed.
        sendAck(sender, packet.msgId, null)
    }

    /**
     * Un mensaje del grupo: si viene de un miembro activo se almacena (una edición o un borrado
     * se aplica además al mensaje original) y se avisa; si no, se guarda como huérfano.
     */
    private fun recibirMensajeGrupo(sender: String, frame: Grupo.Frame, m: Grupo.Mensaje) {
        val group = storage.group(frame.groupId)
        if (group?.estado == "salido") return // ya no pertenezco al grupo
        val localId = m.grupoMsgId
        // Un mensaje ya almacenado no se inserta otra vez.
        if (storage.messageExists(localId)) return
        // All three conditions are needed. The group must be known, the invitation accepted, and
        // the sender an active member.
        if (group != null && group.estado != "invitado" &&
            storage.isActiveMember(frame.groupId, sender)
        ) {
            // Un miembro con rol de solo lectura (rol 1) no puede escribir: su mensaje se ignora.
            if (storage.memberRol(frame.groupId, sender) == 1) {
                Registro.i("ChatEngine", "Mensaje de grupo de ${sender.take(8)} en solo lectura: ignorado")
                return
            }
            val contenido = TextPayload.decode(m.textoPayload)
            enviarMiFotoSiToca(sender)
            if (contenido.anunciaGrande) aprenderSoporteGrande(sender)
            // Permisos del grupo: la reacción exige el bit 4 y el resto de mensajes el bit 1;
            // ediciones y borrados no se comprueban.
            val bloqueadoPermiso = when {
                // Reactions need permission bit 4. Other messages need bit 1, except edits and
                // deletes, which are never checked.
                contenido.esReaccion -> permisoCerradoPara(frame.groupId, sender, 4)
                else -> !contenido.esEdicion && !contenido.esBorrado &&
                    permisoCerradoPara(frame.groupId, sender, 1)
            }
            if (bloqueadoPermiso) {
                Registro.i("ChatEngine", "Mensaje de grupo de ${sender.take(8)} sin permiso: ignorado")
                return
            }
            // Solo cuentan las menciones que resuelven a un miembro del grupo.
            val mencionesOk = mencionesValidas(frame.groupId, contenido.texto, contenido.menciones)
            // Me mencionan si la mención es a mí o a «todos»; reacciones y borrados no mencionan.
            val mencionado = !contenido.esReaccion && !contenido.esBorrado &&
                mencionesOk.any { it.peerId == peerId ||
                    it.peerId == "00000000000000000000000000000000" }
            // anotarCadena runs before the insert because its result is stored as the message's
            // hueco flag.
            val huerfanoHueco = anotarCadena(frame.groupId, sender, m)
            storage.enqueueMessage(
                messageId = localId, peerId = frame.groupId, direction = "incoming",
                payload = ByteArray(0), type = "TEXT", text = contenido.texto,
                deliveryState = when {
                    contenido.esEdicion -> "group_edicion"
                    contenido.esBorrado -> "group_borrado"
                    contenido.esReaccion -> "group_reaccion"
                    else -> "group_text"
                },
                ephemeralTtlSeconds = group.ephemeralTtl,
                respondioA = contenido.respuestaA, groupSender = sender,
                menciones = TextPayload.mencionesATexto(mencionesOk), mentionedByMe = if (mencionado) 1 else 0,
                anteriorDelAutor = m.anteriorDelAutor, hueco = huerfanoHueco,
            )
            storage.cerrarHueco(localId)
            // Falta el mensaje anterior de este autor: se le manda en diferido un relleno de cortesía.
            if (huerfanoHueco) {
                Registro.i("ChatEngine",
                    "Grupo ${frame.groupId.take(8)}: falta el anterior de " +
                        "${sender.take(8)}; relleno de cortesia")
                // This runs on the single worker. runCatching keeps a failed send from escaping
                // the deferred task.
                diferido.ejecutar { runCatching { sendDummy(sender) } }
            }
            if (contenido.esEdicion || contenido.esBorrado) {
                // This runs after the edit or delete record itself has been stored.
                aplicarEdicionOBorrado(sender, frame.groupId, contenido, esGrupo = true)
            }
            refresh()
            // Reacciones, ediciones y borrados no avisan. Con mención avisa onMencion (si lo hay);
            // si no, onIncomingText.
            if (!contenido.esReaccion && !contenido.esEdicion && !contenido.esBorrado) {
                (if (mencionado) onMencion else null)?.invoke(frame.groupId, contenido.texto)
                    ?: onIncomingText?.invoke(frame.groupId, contenido.texto)
            }
            return // → ACK
        }
        // Grupo desconocido, invitación sin aceptar o remitente que no es miembro activo:
        // el sobre se guarda como huérfano para reprocesarlo más tarde.
        val subtipo = frame.subtipo ?: Grupo.Subtipo.MENSAJE
        // Para conservar el byte de formato intacto, se vuelve a empaquetar.
        val marco = Grupo.encode(subtipo, frame.groupId, frame.cuerpo)
        // A false result means the orphan store for this group is full. The envelope is dropped
        // but still acknowledged.
        if (!storage.insertGroupOrphan(localId, frame.groupId, sender, marco)) {
            Registro.w("ChatEngine", "Huerfanos de grupo al tope para ${frame.groupId.take(8)}: descartado")
        }
    }

    /**
     * Verifica una invitación a un grupo firmada por un contacto y la guarda como «invitado».
     * [v3] indica el formato de lista del régimen grande.
     */
    private fun recibirInvitacionGrupo(sender: String, frame: Grupo.Frame, v3: Boolean) {
        // Invitations are only accepted from stored contacts.
        val contact = storage.listContacts().firstOrNull { it.peerId == sender } ?: return
        val identidadContacto = contact.identidad ?: return // sin clave pública verificada no hay invitación válida
        val lista = Grupo.decodeListaDe(frame.cuerpo, v3)
        if (!Grupo.verificarListaDe(lista, identidadContacto, frame.groupId)) {
            Registro.w("ChatEngine", "Invitacion de grupo con firma invalida de ${sender.take(8)}: descartada")
            return
        }
        // The signer must appear in the list it signed.
        if (!lista.contiene(sender)) {
            Registro.w("ChatEngine", "Invitacion de grupo cuyo admin no esta en su propia lista: descartada")
            return
        }
        val existente = storage.group(frame.groupId)
        if (existente != null) {
            // Solo quien ya es el ADMIN legítimo puede rehacer el grupo, y nunca con una versión
            // anterior (anti-replay): así un tercero no secuestra el grupo reescribiendo la lista.
            if (existente.adminPeerId != sender) return
            // An equal version is allowed here, so a pending invitation can be re-saved. An active
            // group only moves forward on a strictly greater version.
            if (lista.version < existente.listaVersion) return
            // Con el grupo ya activo no se vuelve a «invitado»: solo se adopta una versión mayor
            // de la lista, y con ella el régimen grande si la lista es v3.
            if (existente.estado == "activo") {
                if (lista.version > existente.listaVersion) {
                    if (v3) storage.setGroupFormato(frame.groupId, 3)
                    aplicarListaValidada(existente, lista, frame.cuerpo)
                }
                return
            }
            storage.saveGroupLista(frame.groupId, lista.version, lista.nombre, frame.cuerpo)
            storage.setGroupEstado(frame.groupId, "invitado")
        } else {
            storage.createGroup(frame.groupId, lista.nombre, sender, identidadContacto,
                soyAdmin = false, estado = "invitado", listaVersion = lista.version,
                listaFirmada = frame.cuerpo)
        }
        // This only raises the format. A v2 invitation leaves a format already at 3 unchanged.
        if (v3) storage.setGroupFormato(frame.groupId, 3)
        // Los miembros de la lista firmada se guardan como activos.
        storage.replaceGroupMembers(frame.groupId, lista.miembros.map { it.aFila() })
        refresh()
    }

    /**
     * Verifica y adopta una lista de miembros enviada por el admin del grupo; solo se acepta
     * una versión mayor que la guardada.
     */
    private fun recibirLista(sender: String, frame: Grupo.Frame, v3: Boolean) {
        val group = storage.group(frame.groupId) ?: return
        // The admin check comes before decoding, so lists from anyone else are never parsed.
        if (sender != group.adminPeerId) return      // solo el admin manda la lista
        val lista = Grupo.decodeListaDe(frame.cuerpo, v3)
        // An equal version is also rejected, so resending the current list does nothing.
        if (lista.version <= group.listaVersion) return // anti-replay: nunca hacia atrás
        val adminIdentidad = group.adminIdentidad ?: return // sin clave pública del admin no se puede verificar
        if (!Grupo.verificarListaDe(lista, adminIdentidad, frame.groupId)) {
            Registro.w("ChatEngine", "Lista de grupo con firma invalida: descartada")
            return
        }
        // Una lista v3 firmada por el admin pasa el grupo al régimen grande.
        if (v3 && !group.grande) {
            storage.setGroupFormato(frame.groupId, 3)
            Registro.i("ChatEngine", "Grupo ${frame.groupId.take(8)}: el admin lo pasa al regimen grande")
        }
        aplicarListaValidada(group, lista, frame.cuerpo)
    }

    /**
     * Adopta una lista ya verificada: guarda la versión; si ya no estoy en ella, el grupo pasa a
     * «salido»; si estoy, se sustituyen los miembros, se podan las copias de los que salen y se
     * reprocesan los huérfanos.
     */
    private fun aplicarListaValidada(
        group: es.cynovex.p2pmsg.storage.SecureStorage.StoredGroup,
        lista: Grupo.Lista,
        bytes: ByteArray,
    ) {
        // Miembros activos antes del cambio, para podar las copias de los que salen.
        val previos: Set<String> = storage.groupMembers(group.groupId)
            .filter { it.estado == "activo" }
            .map { it.peerId }.toSet()
        // previos must be read before saveGroupLista and replaceGroupMembers overwrite the member
        // table. Otherwise the departing members could no longer be found.
        storage.saveGroupLista(group.groupId, lista.version, lista.nombre, bytes)
        storage.clearPeticiones(group.groupId) // la lista nueva barre las peticiones pendientes
        if (!lista.contiene(peerId)) {
            // Me han sacado del grupo: queda como «salido» y se borran las copias para los miembros anteriores.
            storage.setGroupEstado(group.groupId, "salido")
            // All copies for every previous member are deleted, since nothing more will be
            // delivered from this group.
            for (pid in previos) storage.deleteGroupCopiesForPeer(group.groupId, pid)
            refresh(); return
        }
        storage.replaceGroupMembers(group.groupId, lista.miembros.map { it.aFila() })
        if (group.estado != "activo") storage.setGroupEstado(group.groupId, "activo")
        // A los que dejan el grupo se les borran las copias pendientes; un mensaje cuyas copias
        // restantes ya están todas acusadas queda marcado como acusado.
        val ahora = lista.miembros.map { it.peerId }.toSet()
        // Set difference. If previos is {A,B,C} and ahora is {A,C,D}, only B's pending copies are
        // deleted.
        for (pid in previos - ahora) {
            for (parent in storage.deleteGroupCopiesForPeer(group.groupId, pid)) {
                // Removing B's copy can leave every remaining copy acknowledged, so the parent
                // message is marked acked here rather than waiting for an ACK that will never
                // come.
                if (storage.allGroupCopiesAcked(parent)) storage.markAcked(parent)
            }
        }
        // This runs after the members are replaced, so orphans from senders who have just become
        // active now pass the membership check in recibirMensajeGrupo.
        reprocesarHuerfanos(group.groupId)
        revisarPresentaciones(group.groupId)
        refresh()
    }

    /**
     * Every member from a signed list is stored as «activo».
     */
    private fun Grupo.Miembro.aFila() = es.cynovex.p2pmsg.storage.SecureStorage.StoredGroupMember(
        // Un onion en blanco se guarda como null.
        peerId = peerId, onion = onion.ifBlank { null }, estado = "activo", false,
    )

    /**
     * Un miembro acepta la invitación: el admin lo activa y publica la lista (o, si ya estaba
     * activo, le reenvía la lista firmada) y le manda la foto, los roles y los permisos del grupo.
     */
    private fun recibirAcepto(sender: String, frame: Grupo.Frame) {
        val group = storage.group(frame.groupId) ?: return
        // Only the admin of an active group handles acceptances.
        if (!group.soyAdmin || group.estado != "activo") return
        // Only a peer already listed in the member table can accept. Anyone else is ignored.
        val miembro = storage.groupMembers(frame.groupId).firstOrNull { it.peerId == sender } ?: return
        if (miembro.estado == "activo") {
            // Ya estaba activo: le mando de nuevo la lista firmada, si la hay.
            group.listaFirmada?.let { sendGrupoCtrl(sender, frame.groupId, subtipoLista(group), it) }
        } else {
            // The member is made active before the list is published.
            storage.setMemberEstado(frame.groupId, sender, "activo")
            publicarLista(frame.groupId) // también lo conocerán los demás
        }
        enviarFotoGrupoA(frame.groupId, sender)
        enviarRolesA(frame.groupId, sender)
        enviarPermisosA(frame.groupId, sender)
        // miembro is the snapshot from before the update, so this refreshes only when the state
        // actually changed.
        if (miembro.estado != "activo") refresh()
        // Reintenta en diferido los envíos pendientes.
        diferido.ejecutar { runCatching { processRetryTick() } }
    }
}
