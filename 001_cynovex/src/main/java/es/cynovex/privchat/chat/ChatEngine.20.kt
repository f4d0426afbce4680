package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.protocol.Grupo
import es.cynovex.p2pmsg.storage.SecureStorage

class ChatEngine(
    private val backendProvider: () -> TransportBackend?,
    private val identity: IdentityKeyPair,
    private val storage: SecureStorage,
    private val diferido: HiloUnico,
    private val route: RouteManager,
    private val onion: OnionOutbound? = null,
) {

    // ------------------------------------------------------------------
    // Grupos
    // ------------------------------------------------------------------

    /**
     * Propuesta de un miembro para incorporar a alguien. Se anota al propuesto
     * como invitado y se devuelve a quien propuso el sobre con la invitacion
     * firmada, para que sea el quien la entregue.
     */
    private fun atenderPropuesta(sender: String, groupId: String, p: Grupo.Peticion) {
        val grupo = storage.group(groupId) ?: return
        val miembro = p.miembro ?: return
        // El propuesto tiene que ser el mismo que declara la peticion.
        if (miembro.peerId != p.peerId) return
        if (miembro.peerId == peerId) return
        val miembros = storage.groupMembers(groupId)
        // Ya es miembro y no ha salido: no hay nada que proponer.
        if (miembros.any { it.peerId == miembro.peerId && it.estado != "salido" }) return
        // Departed members do not count. With 200 members not "salido", the next proposal is
        // refused.
        val actuales = miembros.count { it.estado != "salido" }
        // Tope de miembros del grupo.
        if (actuales >= 200) {
            Registro.i(
                "ChatEngine",
                "Propuesta de ${sender.take(8)} rechazada: el grupo esta lleno",
            )
            return
        }
        // Regimen de version valido para el grupo con el propuesto incluido;
        // se rechaza si algun miembro no admite grupos grandes.
        val regFila = try {
            // The proposed peer is passed in so the version regime is checked as if they had
            // already joined. A refusal returns before any member row is written.
            asegurarRegimen(groupId, listOf(miembro.peerId), false)
        } catch (e: SinCapacidadGrande) {
            Registro.i(
                "ChatEngine",
                "Propuesta de ${sender.take(8)} rechazada: ${e.peerIds.size} miembros " +
                    "sin la version de grupos grandes",
            )
            return
        }
        // Without a signed list there is nothing to put in the invitation, so the proposal stops
        // before the invitee is recorded.
        val listaCiframos = regFila.listaFirmada ?: return
        storage.upsertGroupMember(
            groupId, miembro.peerId, miembro.onion.ifBlank { null },
            "invitado",
        )
        // Se recuerda quien presento al invitado.
        storage.setMemberPresentador(groupId, miembro.peerId, sender)
        // El sobre va a quien propuso, que lo entregara al invitado.
        sendGrupoCtrl(
            sender, groupId, subtipoInvitacionDe(regFila),
            Grupo.encodePresentacion(
                miembro.peerId,
                Grupo.encodeInvitacionDe(peerId, identity.publicBundle(), listaCiframos),
            ),
        )
        Registro.i("ChatEngine", "Propuesta de ${sender.take(8)}: ${miembro.peerId.take(8)} invitado via estafeta")
        refresh()
        // The retry tick runs later on diferido, and runCatching keeps a failure there from
        // escaping.
        diferido.ejecutar { runCatching { processRetryTick(sender) } }
    }

    /**
     * Invitacion recibida de un miembro. Si llega del admin de un grupo activo
     * propio es un sobre que hay que retransmitir al invitado; si no, es una
     * invitacion para nosotros y se verifica y guarda.
     */
    private fun recibirInvitacionDe(sender: String, frame: Grupo.Frame, v3: Boolean) {
        val grupoPropio = storage.group(frame.groupId)

        // Sobre del admin de un grupo activo del que no somos admin: se entrega
        // al invitado tal cual.
        if (grupoPropio != null && grupoPropio.estado == "activo" &&
            !grupoPropio.soyAdmin && sender == grupoPropio.adminPeerId
        ) {
            val sobre = runCatching { Grupo.decodePresentacion(frame.cuerpo) }.getOrNull()
                ?: return
            // Solo se retransmite el sobre de alguien cuya propuesta propia esta pendiente.
            val invitado = storage.peticiones(frame.groupId)[sobre.peerId]
            // A peer with no pending entry gives null, which is not 4 either, so envelopes for
            // peers we never proposed are dropped here.
            if (invitado != 4) {
                Registro.w("ChatEngine",
                    "Sobre para ${sobre.peerId.take(8)}, a quien no propuse: descartado")
                return
            }
            // The body is forwarded unchanged, keeping the admin's signature intact; INVITACION_DE
            // is used when the frame carries no subtype.
            sendGrupoCtrl(sobre.peerId, frame.groupId, frame.subtipo ?: Grupo.Subtipo.INVITACION_DE, sobre.invitacion)
            Registro.i("ChatEngine",
                "Invitacion entregada a ${sobre.peerId.take(8)} de parte del admin")
            diferido.ejecutar { runCatching { processRetryTick(sobre.peerId) } }
            return
        }

        // The checks run in this order: readable list, admin in the list, admin signature, sender
        // in the list, and sender among contacts. A failure at any step stores nothing.
        val de = Grupo.decodeInvitacionDe(frame.cuerpo) ?: return
        val lista = try {
            Grupo.decodeListaDe(de.lista, v3)
        } catch (e: Grupo.ListaInvalida) {
            Registro.w("ChatEngine", "INVITACION_DE con lista ilegible: descartada", e); return
        }
        if (!lista.contiene(de.adminPeerId)) {
            Registro.w("ChatEngine", "INVITACION_DE cuyo admin no esta en su propia lista: descartada"); return
        }
        // La lista tiene que estar firmada por el admin declarado y para este grupo.
        if (!Grupo.verificarListaDe(lista, de.admin, frame.groupId)) {
            Registro.w("ChatEngine", "INVITACION_DE con firma que no es del admin declarado: descartada"); return
        }
        if (!lista.contiene(sender)) {
            Registro.w("ChatEngine", "INVITACION_DE de alguien que no esta en la lista: descartada"); return
        }
        // Solo se aceptan invitaciones entregadas por un contacto; el resto se
        // descarta sin avisar.
        if (storage.listContacts().none { it.peerId == sender }) return

        // Si el grupo ya existe, la invitacion tiene que ser del mismo admin,
        // no bajar de version y no tocar un grupo ya activo.
        val grupo = grupoPropio
        if (grupo != null) {
            if (grupo.adminPeerId != de.adminPeerId) return
            // An equal version is accepted, so a resent invitation with the same list rewrites the
            // group; only lower versions are refused.
            if (lista.version < grupo.listaVersion) return
            if (grupo.estado == "activo") return
            storage.saveGroupLista(frame.groupId, lista.version, lista.nombre, de.lista)
            storage.setGroupEstado(frame.groupId, "invitado")
        } else {
            storage.createGroup(
                groupId = frame.groupId, nombre = lista.nombre, adminPeerId = de.adminPeerId,
                adminIdentidad = de.admin, soyAdmin = false,
                estado = "invitado", listaVersion = lista.version,
                listaFirmada = de.lista,
            )
        }
        if (v3) {
            storage.setGroupFormato(frame.groupId, 3)
        }
        // This replaces the whole member set with the signed list, so local members missing from
        // it are gone.
        storage.replaceGroupMembers(
            frame.groupId,
            lista.miembros.map { aFila(it) },
        )
        // La fila propia, explicita, por si la lista no la trae.
        storage.upsertGroupMember(
            frame.groupId, peerId, address, "invitado",
        )
        // Quien entrego la invitacion.
        storage.setMemberPresentador(frame.groupId, peerId, sender)
        Registro.i("ChatEngine", "Invitacion al grupo ${frame.groupId.take(8)} entregada por ${sender.take(8)}")
        refresh()
    }


    // ------------------------------------------------------------------
    // Permisos y roles de grupo
    // ------------------------------------------------------------------

    /**
     * Pone o quita a un miembro en solo lectura. Solo tiene efecto si se
     * administra un grupo activo y el objetivo no es uno mismo.
     */
    fun setSoloLectura(groupId: String, target: String, soloLectura: Boolean) {
        val grupo = storage.group(groupId) ?: return
        if (!grupo.soyAdmin || grupo.estado != "activo") return
        if (target == peerId) return

        // A un moderador no se le pone en solo lectura.
        if (soloLectura && storage.isModerador(groupId, target)) {
            return
        }

        // Rol 1: solo lectura; 0: miembro normal.
        storage.setMemberRol(
            groupId, target,
            if (soloLectura) 1 else 0,
        )
        publicarRoles(groupId)
        refresh()
        diferido.ejecutar { runCatching { processRetryTick() } }
    }

    /**
     * Firma una nueva version de los roles del grupo, la guarda y la envia a
     * los miembros activos.
     */
    private fun publicarRoles(groupId: String) {
        val grupo = storage.group(groupId) ?: return
        if (!grupo.soyAdmin) return
        // Only members in state "activo" enter the signed roles; a role set on anyone else is kept
        // locally but not published.
        val miembros = storage.groupMembers(groupId).filter {
            it.estado == "activo"
        }
        val entradas = miembros.map { it.peerId to it.rol }
        // With a stored rolesVersion of 7 this signs version 8; receivers drop anything not above
        // what they hold.
        val version = grupo.rolesVersion + 1
        // Grupo grande: roles en formato v3.
        val firmados = try {
            if (grupo.grande) {
                val rolesV3 = Grupo.firmarRoles3(
                    identity, groupId, version, entradas,
                )
                Grupo.encodeRoles3(rolesV3)
            } else {
                Grupo.encodeRoles(
                    Grupo.firmarRoles(identity, groupId, version, entradas),
                )
            }
        } catch (e: Grupo.ListaInvalida) {
            Registro.w("ChatEngine", "No se pudieron firmar los roles del grupo ${groupId.take(8)}", e)
            return
        }
        // The roles are stored before sending, so a failed send to one member does not lose them,
        // and enviarRolesA can resend the same bytes later.
        storage.saveGroupRoles(groupId, version, firmados)
        for (m in miembros) {
            // Our own row is signed into the roles but not sent to ourselves.
            if (m.peerId == peerId) continue
            runCatching { sendGrupoCtrl(m.peerId, groupId, subtipoRoles(grupo), firmados) }
                .onFailure { Registro.w("ChatEngine", "Roles a ${m.peerId.take(8)} imposibles", it) }
        }
    }

    /** Entrega los roles firmados vigentes a un miembro. */
    private fun enviarRolesA(groupId: String, destino: String) {
        val grupo = storage.group(groupId) ?: return
        if (!grupo.soyAdmin) return
        val firmados = grupo.rolesFirmados ?: return
        runCatching { sendGrupoCtrl(destino, groupId, subtipoRoles(grupo), firmados) }
    }

    /** ROLES entregados por el admin: lectura, version, firma y aplicacion. */
    private fun recibirRoles(sender: String, frame: Grupo.Frame, v3: Boolean) {
        val grupo = storage.group(frame.groupId) ?: return
        if (grupo.soyAdmin || sender != grupo.adminPeerId) return
        val roles = try {
            if (v3) Grupo.decodeRoles3(frame.cuerpo) else Grupo.decodeRoles(frame.cuerpo)
        } catch (e: Grupo.ListaInvalida) {
            Registro.w("ChatEngine", "Roles de grupo ilegibles: ignorados", e)
            return
        }
        // Solo se aceptan versiones nuevas.
        if (roles.version <= grupo.rolesVersion) return
        // A group with no stored admin identity drops the roles without logging.
        val va = if (v3) {
            val id = grupo.adminIdentidad ?: return
            Grupo.verificarRoles3(
                roles,
                id,
                frame.groupId,
            )
        } else {
            val id = grupo.adminIdentidad ?: return
            Grupo.verificarRoles(
                roles,
                id,
                frame.groupId,
            )
        }
        if (!va) {
            Registro.w("ChatEngine", "Roles de grupo con firma invalida: descartados")
            return
        }
        // Se guardan los roles firmados tal como llegaron.
        storage.saveGroupRoles(frame.groupId, roles.version, frame.cuerpo)
        storage.clearPeticiones(frame.groupId)
        // Quien no aparece en los roles queda con rol 0.
        val porPeer = roles.roles.toMap()
        for (m in storage.groupMembers(frame.groupId)) {
            // Every local member is rewritten, not only those listed, so a role missing from the
            // new version falls back to 0.
            storage.setMemberRol(frame.groupId, m.peerId, porPeer[m.peerId] ?: 0)
        }
        refresh()
    }

    /** Admin o moderador del grupo. */
    private fun esPrivilegiado(groupId: String, peer: String): Boolean {
        // An unknown group grants no privilege.
        val grupo = storage.group(groupId) ?: return false
        return peer == grupo.adminPeerId || storage.isModerador(groupId, peer)
    }

    /**
     * El permiso `bit` esta cerrado en el grupo y `peer` no es admin ni
     * moderador.
     */
    private fun permisoCerradoPara(groupId: String, peer: String, bit: Int): Boolean {
        // An unknown group has no closed permissions.
        val grupo = storage.group(groupId) ?: return false
        // The bit is tested as a mask: with permisosFlags 0b0110 and bit 0b0010 the permission is
        // closed. Admin and moderators are exempt.
        return (grupo.permisosFlags and bit) != 0 && !esPrivilegiado(groupId, peer)
    }

    /**
     * Comprueba que uno mismo puede emitir en el grupo: primero el rol de solo
     * lectura, despues el permiso cerrado.
     */
    private fun comprobarPermiso(groupId: String, bit: Int) {
        // Read-only is tested first, so a read-only member gets SoloLectura even when the
        // permission is also closed.
        if (storage.memberRol(groupId, peerId) == 1) {
            throw SoloLectura(groupId)
        }
        if (permisoCerradoPara(groupId, peerId, bit)) throw SinPermiso(groupId)
    }

}
