package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.deLatin1
import es.cynovex.p2pmsg.protocol.Grupo
import es.cynovex.p2pmsg.protocol.Invitation
import es.cynovex.p2pmsg.storage.SecureStorage
import kotlinx.coroutines.flow.MutableSharedFlow

class ChatEngine(
    private val overlay: Overlay,
    private val storage: SecureStorage,
    private val events: MutableSharedFlow<Unit>,
    nick: String? = null,
) {
    private val sessionLock = Cerrojo()

    private val diferido = HiloUnico()

    private fun recibirSalgo(sender: String, frame: Grupo.Frame) {
        val group = storage.group(frame.groupId) ?: return
        // Only the admin of an active group processes leaves. A repeated leave from the same
        // member is ignored below.
        if (!(group.soyAdmin && group.estado == "activo")) return
        // Solo un miembro que no haya salido ya puede marcharse.
        val miembro = storage.groupMembers(frame.groupId).firstOrNull { it.peerId == sender } ?: return
        if (miembro.estado == "salido") return
        // Sus acuses pendientes jamás llegarán: se borran sus copias y se da por acusado
        // lo que ya no espera a nadie más.
        for (parent in storage.deleteGroupCopiesForPeer(frame.groupId, sender)) {
            // A parent message counts as acked once every copy that remains for it has been acked.
            if (storage.allGroupCopiesAcked(parent)) storage.markAcked(parent)
        }
        // An invited member is deleted outright without republishing the list. Only a member who
        // was on the list is marked as left.
        if (miembro.estado == "invitado") {
            // Salida a tiempo de la invitación: su hueco vuelve a estar libre.
            storage.deleteGroupMember(frame.groupId, sender)
        } else {
            storage.setMemberEstado(frame.groupId, sender, "salido")
            publicarLista(frame.groupId)
        }
        refresh()
        // Los reintentos se lanzan en diferido.
        diferido.ejecutar { runCatching { processRetryTick() } }
    }

    /**
     * `PRESENTACION`: el emisor me pide que entregue su invitación al miembro indicado.
     * Solo la reenvío si el grupo está activo, soy admin o miembro activo, el emisor es
     * miembro activo (o tiene su petición en el estado 4) y el destinatario es miembro activo.
     */
    private fun recibirPresentacion(sender: String, frame: Grupo.Frame) {
        val group = storage.group(frame.groupId) ?: return
        if (group.estado != "activo") return
        // Solo el admin o un miembro activo hace de intermediario.
        if (!group.soyAdmin && !storage.isActiveMember(frame.groupId, getPeerId())) return
        val p = Grupo.decodePresentacion(frame.cuerpo)
        // The frame is never forwarded back to its own sender or to this peer.
        if (p.peerId == sender || p.peerId == getPeerId()) return

        // El emisor ha de ser miembro activo o tener su petición en el estado 4.
        val emisorOk = storage.isActiveMember(frame.groupId, sender) ||
            storage.peticiones(frame.groupId)[sender] == 4
        if (!emisorOk) return
        if (!storage.isActiveMember(frame.groupId, p.peerId)) return

        sendGrupoCtrl(
            p.peerId, frame.groupId, Grupo.Subtipo.PRESENTACION_ENTREGADA,
            Grupo.encodePresentacion(sender, p.invitacion),
        )
        // Se fuerza en diferido el reintento hacia el destinatario.
        diferido.ejecutar { runCatching { processRetryTick(p.peerId) } }
    }

    /**
     * `PRESENTACION_ENTREGADA`: un miembro activo me trae la invitación de otro miembro.
     * Añado su contacto si no lo tenía y, si era un candidato invitado de un grupo que
     * administro, pasa a miembro activo y le mando foto, roles y permisos. Después cifro
     * sus copias diferidas y fuerzo el primer intercambio.
     */
    private fun recibirPresentacionEntregada(sender: String, frame: Grupo.Frame) {
        val group = storage.group(frame.groupId) ?: return
        if (group.estado != "activo") return
        // Solo un miembro activo puede entregar presentaciones.
        if (!storage.isActiveMember(frame.groupId, sender)) return
        val p = Grupo.decodePresentacion(frame.cuerpo)
        val emisor = p.peerId
        // Candidato: invitado de un grupo que administro.
        val esCandidato = group.soyAdmin && storage.groupMembers(frame.groupId)
            .any { it.peerId == emisor && it.estado == "invitado" }
        // Otherwise the introduced peer must already be an active member.
        if (!esCandidato && !storage.isActiveMember(frame.groupId, emisor)) return
        // Entre miembros activos, solo quien inicia el par añade al otro.
        if (!esCandidato && !Grupo.iniciaElPar(getPeerId(), emisor)) return
        // Si ya hay sesión con el emisor, no hay nada que hacer.
        val yaTiene = sessionLock.bloqueado { session(emisor) != null }
        if (yaTiene) return
        val texto = p.invitacion.deLatin1()
        val parsed = try {
            Invitation.decode(texto)
        } catch (e: Invitation.InvalidInvitation) {
            Registro.w("ChatEngine", "Presentacion con invitacion invalida: descartada", e); return
        }
        // The invitation must belong to the peer named in the frame. Otherwise a contact would be
        // created under another identity.
        if (parsed.peerId != emisor) {
            Registro.w("ChatEngine", "Presentacion cuyo emisor no coincide con su invitacion: descartada"); return
        }

        // Si el contacto ya existía, se conserva su nombre.
        val nombreExistente = storage.listContacts().firstOrNull { it.peerId == emisor }?.displayName
        try {
            addContactFromInvitation(
                texto,
                nombreExistente ?: ("Miembro ${emisor.take(8)}")
            )
            // Se anota que llegó por el grupo.
            storage.setViaGroup(emisor, frame.groupId)
        } catch (e: Invitation.InvalidInvitation) {
            // An already existing contact is not an error, and promotion and deferred copies still
            // go ahead. In that case setViaGroup is skipped.
            if (e.motivo != Invitation.MotivoInvitacionInvalida.YA_EXISTE) {
                Registro.w("ChatEngine", "No se pudo anadir al miembro presentado", e); return
            }
        }

        if (esCandidato) {
            storage.setMemberEstado(frame.groupId, emisor, "activo")
            // Ya es miembro: sin presentador ni peticiones pendientes.
            storage.setMemberPresentador(frame.groupId, emisor, null)
            // This clears every pending request of the group, not only the ones from this peer.
            storage.clearPeticiones(frame.groupId)
            publicarLista(frame.groupId)
            // Le llega el estado del grupo: foto, roles y permisos.
            enviarFotoGrupoA(frame.groupId, emisor)
            enviarRolesA(frame.groupId, emisor)
            enviarPermisosA(frame.groupId, emisor)
            Registro.i("ChatEngine",
                "Grupo ${frame.groupId.take(8)}: ${emisor.take(8)} entra por la propuesta de un moderador")
            refresh()
        }
        // Cifra las copias que esperaban su sesión.
        cifrarCopiasDiferidas(emisor)
        // Fuerza el intercambio ya, sin esperar al siguiente tic.
        diferido.ejecutar { runCatching { retryNow(emisor) }; runCatching { sendDummy(emisor) } }
    }

    private fun miPropioMiembro(): Grupo.Miembro = Grupo.Miembro(getPeerId(), getAddress())

    private fun subtipoLista(g: SecureStorage.StoredGroup) =
        if (g.grande) Grupo.Subtipo.LISTA3 else Grupo.Subtipo.LISTA

    private fun subtipoInvitacion(g: SecureStorage.StoredGroup) =
        if (g.grande) Grupo.Subtipo.INVITACION3 else Grupo.Subtipo.INVITACION

    private fun subtipoInvitacionDe(g: SecureStorage.StoredGroup) =
        if (g.grande) Grupo.Subtipo.INVITACION_DE3 else Grupo.Subtipo.INVITACION_DE

    private fun subtipoRoles(g: SecureStorage.StoredGroup) =
        if (g.grande) Grupo.Subtipo.ROLES3 else Grupo.Subtipo.ROLES

    private fun subtipoPermisos(g: SecureStorage.StoredGroup) =
        if (g.grande) Grupo.Subtipo.PERMISOS3 else Grupo.Subtipo.PERMISOS

    /** Miembros de [peerIds] (salvo yo) sin capacidad anunciada para el régimen grande.
     * Lista vacía: todos la tienen. */
    private fun sinCapacidadGrande(peerIds: Collection<String>): List<String> {
        val contactos = storage.listContacts().associateBy { it.peerId }
        // Contacts are unknown to the local store are treated as lacking the capability, because
        // null is not true. The local peer is never reported.
        return peerIds.distinct().filter { it != getPeerId() && contactos[it]?.soportaGrande != true }
    }

    /**
     * Comprueba el régimen del grupo antes de sumar [nuevos]. Si el grupo ya es grande o el
     * total supera 16, los implicados han de haber anunciado la capacidad; si alguno no la
     * tiene, lanza [SinCapacidadGrande] y el grupo NO se toca. Al cruzar, migra al formato 3
     * y republica lista, roles y permisos.
     *
     * @param nuevos miembros que se sumarán
     * @param comprobarNuevos si también se comprueba la capacidad de los nuevos
     */
    private fun asegurarRegimen(
        groupId: String,
        nuevos: List<String>,
        comprobarNuevos: Boolean = true,
    ): SecureStorage.StoredGroup {
        var group = storage.group(groupId) ?: throw IllegalStateException("grupo desconocido")
        // Members who have left do not count toward the total, but invited members do.
        val actuales = storage.groupMembers(groupId).filter { it.estado != "salido" }.map { it.peerId }
        val total = (actuales + nuevos).distinct().size
        // Un grupo grande cuya lista firmada no es v3 la republica.
        val listaEsV3 = group.listaFirmada?.let { runCatching { Grupo.decodeLista3(it) }.isSuccess } == true
        // The group is re-read after publishing because publicarLista updates the stored group.
        if (group.grande && !listaEsV3) {
            publicarLista(groupId)
            group = storage.group(groupId) ?: group
        }
        // Groups of up to 16 members keep the small regime. For example, 14 current members plus 3
        // new ones make 17, which crosses. A new member who is already current is counted once.
        if (!group.grande && total <= 16) return group
        // Si aún no es grande se comprueban los actuales; los nuevos, solo si se pide.
        val implicados = (if (group.grande) emptyList() else actuales) +
            (if (comprobarNuevos) nuevos else emptyList())
        val sinCapacidad = sinCapacidadGrande(implicados)
        // This throws before the format changes, so a refusal leaves the group exactly as it was.
        if (sinCapacidad.isNotEmpty()) throw SinCapacidadGrande(groupId, sinCapacidad)
        if (!group.grande) {
            storage.setGroupFormato(groupId, 3)
            Registro.i("ChatEngine", "Grupo ${groupId.take(8)}: pasa al regimen grande ($total miembros)")
            // ahora sí, una v3 que refleje la composición real
            publicarLista(groupId)
            // Roles y permisos se republican en el formato nuevo si los había.
            if (group.rolesVersion > 0) publicarRoles(groupId)
            if (group.permisosVersion > 0) publicarPermisos(groupId)
            group = storage.group(groupId) ?: group
        }
        return group
    }

    /** El cuerpo del mensaje de grupo que toca según el formato. */
    private fun payloadMensajeGrupo(
        group: SecureStorage.StoredGroup,
        grupoMsgId: String,
        anterior: String?,
        texto: ByteArray,
    ): ByteArray = if (group.grande) {
        // Large-format messages always carry a previous link, and the root marker is used for the
        // first one.
        val ant = anterior ?: "00000000000000000000000000000000"
        Grupo.encode(Grupo.Subtipo.MENSAJE2, group.groupId, Grupo.encodeMensaje2(grupoMsgId, ant, texto))
    } else {
        Grupo.encode(Grupo.Subtipo.MENSAJE, group.groupId, Grupo.encodeMensaje(grupoMsgId, texto))
    }

    /**
     * Deja [grupoMsgId] como último mensaje propio del grupo y devuelve el anterior, o la
     * raíz si era el primer mensaje.
     */
    private fun encadenarPropio(group: SecureStorage.StoredGroup, grupoMsgId: String): String {
        // The previous id comes from the group object passed in, so the caller must pass an
        // up-to-date group.
        val anterior = group.ultimoPropio ?: "00000000000000000000000000000000"
        storage.setGroupUltimoPropio(group.groupId, grupoMsgId)
        return anterior
    }

    /**
     * Anota en la cadena de [autor] el mensaje [m]. Si su anterior es la raíz, el último
     * visto o un mensaje ya guardado, sube el último visto del autor hasta la punta de la
     * cadena conocida. Devuelve true si el anterior no enlaza con nada conocido.
     */
    private fun anotarCadena(groupId: String, autor: String, m: Grupo.Mensaje): Boolean {
        val anterior = m.anteriorDelAutor ?: return false
        val ultimoVisto = storage.memberUltimoVisto(groupId, autor)
        // A link is accepted when it is the chain root, the last one seen from this author, or a
        // message already stored.
        val enlaza = anterior == "00000000000000000000000000000000" || anterior == ultimoVisto ||
            storage.messageExists(anterior)
        if (enlaza) {
            // Sube el puntero hasta la punta de lo que hay, no solo hasta esta cabeza,
            // con un tope de pasos.
            var cabeza = m.grupoMsgId
            var pasos = 0
            // The walk is capped at 1000 steps, so a chain that loops back on itself cannot hang
            // this call. The pointer then rests on the last link reached.
            while (pasos++ < 1000) {
                cabeza = storage.siguienteEnCadena(groupId, autor, cabeza) ?: break
            }
            storage.setMemberUltimoVisto(groupId, autor, cabeza)
        }
        // This returns true only when the message names a previous link that matches nothing
        // known. A message with no previous link is never an orphan.
        return !enlaza
    }

    private fun decodificarHuerfano(groupId: String, bytes: ByteArray): Grupo.Mensaje {
        // The bytes are first tried as a full frame of this group. Anything else falls back to a
        // bare MENSAJE body, and a decode failure there propagates.
        val frame = runCatching { Grupo.decode(bytes) }.getOrNull()
        if (frame != null && frame.groupId == groupId) {
            when (frame.subtipo) {
                Grupo.Subtipo.MENSAJE -> return Grupo.decodeMensaje(frame.cuerpo)
                Grupo.Subtipo.MENSAJE2 -> return Grupo.decodeMensaje2(frame.cuerpo)
                else -> {}
            }
        }
        return Grupo.decodeMensaje(bytes)
    }

}

/**
 * Algún implicado no ha anunciado la capacidad para el régimen grande: se aborta el cruce
 * antes de tocar nada.
 */
class SinCapacidadGrande(val groupId: String, val cuales: List<String>) :
    Exception("El grupo supera el crece y alguno no lee mensajes grandes: ${cuales.joinToString(" ") { it.take(8) }}")
