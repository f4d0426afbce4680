package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.comun.bloqueado
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.crypto.PublicIdentity
import es.cynovex.p2pmsg.crypto.RatchetState
import es.cynovex.p2pmsg.protocol.Grupo
import es.cynovex.p2pmsg.protocol.Invitation
import es.cynovex.p2pmsg.protocol.MsgType
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.TextPayload
import es.cynovex.p2pmsg.storage.RatchetStateCodec
import es.cynovex.p2pmsg.storage.SecureStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChatEngine(
    private val identity: IdentityKeyPair,
    private val storage: SecureStorage,
    private val displayName: String,
    private val sessionLock: Cerrojo,
) {
    private val sessions: MutableMap<String, RatchetState> = mutableMapOf()
    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state

    /**
     * Volatile, so a change from another thread is seen by direccionPresentable.
     */
    @Volatile
    private var direccionesLocalesPermitidas: Boolean = false

    /**
     * El administrador firma la lista de miembros activos y la manda a cada uno de ellos.
     */
    private fun publicarLista(groupId: String) {
        val group = storage.group(groupId) ?: return
        // Only the admin publishes the list.
        if (!group.soyAdmin) return
        // El administrador se incluye a si mismo en la lista. Sin direccion conocida, cadena vacia.
        storage.upsertGroupMember(groupId, peerId, address, "activo")
        val activos = storage.groupMembers(groupId).filter { it.estado == "activo" }
        val miembros = activos.map { m -> Grupo.Miembro(m.peerId, m.onion ?: "") }
        // Each publication raises the version by one. It is stored before any send, so a failed
        // send does not roll it back.
        val version = group.listaVersion + 1
        val lista = try {
            if (group.grande) {
                Grupo.firmarLista3(identity, groupId, version, group.nombre, miembros)
            } else {
                Grupo.firmarLista(identity, groupId, version, group.nombre, miembros)
            }
        } catch (e: Grupo.ListaInvalida) {
            // Una lista que no puede firmarse no se publica.
            Registro.w("ChatEngine", "No se pudo firmar la lista del grupo ${groupId.take(8)}", e)
            return
        }
        // The encoding follows the signed list's own v3 flag, not group.grande.
        val bytes = if (lista.v3) Grupo.encodeLista3(lista) else Grupo.encodeLista(lista)
        storage.saveGroupLista(groupId, version, group.nombre, bytes)
        // Un envio fallido no impide mandar la lista al resto.
        for (m in activos) {
            // The admin's own entry is in the list but is never sent to itself.
            if (m.peerId == peerId) continue
            runCatching { sendGrupoCtrl(m.peerId, groupId, subtipoLista(group), bytes) }
                .onFailure { Registro.w("ChatEngine", "Lista de grupo a ${m.peerId.take(8)} imposible", it) }
        }
    }

    /**
     * Presenta a los miembros activos con los que aun no hay sesion, por medio de la estafeta del
     * grupo. Con los que ya hay sesion se cifran las copias diferidas pendientes.
     */
    private fun revisarPresentaciones(groupId: String) {
        val group = storage.group(groupId) ?: return
        if (group.estado != "activo" || group.caducado) return
        // Milliseconds become fractional seconds so they compare directly with presentadoEn.
        val ahora = ahoraMs() / 1000.0
        val miembros = storage.groupMembers(groupId)
        // La estafeta del grupo: el administrador si hay sesion con el; si no, un moderador activo
        // con el que haya sesion.
        val estafeta = bloqueado(sessionLock) {
            when {
                // The admin is preferred whenever there is a session with it. Otherwise the first
                // active moderator with a session is used, never this node.
                session(group.adminPeerId) != null -> group.adminPeerId
                else -> miembros.firstOrNull {
                    it.estado == "activo" && it.moderador && it.peerId != peerId &&
                        session(it.peerId) != null
                }?.peerId
            }
        }
        for (m in miembros) {
            if (m.peerId == peerId || m.estado != "activo") continue
            // The lock is taken per member, not held across the whole loop.
            val tieneSesion = bloqueado(sessionLock) { session(m.peerId) != null }
            if (tieneSesion) {
                cifrarCopiasDiferidas(m.peerId)
                continue
            }
            // La iniciativa de la presentacion la toma solo uno de los dos lados del par.
            if (!Grupo.iniciaElPar(peerId, m.peerId)) {
                // Una presentacion reciente (menos de 48 h) no se repite; pasada esa ventana, o sin
                // fecha, se vuelve a intentar.
                if (m.presentado) {
                    val cuando = m.presentadoEn
                    when {
                        // Both sides are in seconds, so 172800 is 48 h. A mark from 47 h ago is
                        // skipped, while one from 49 h ago, or one with no date, is reset and
                        // tried again.
                        cuando == null || (ahora - cuando) >= 172800.0 -> {
                            storage.resetMemberPresentado(groupId, m.peerId)
                            Registro.i(
                                "ChatEngine",
                                "Grupo ${groupId.take(8)}: la presentacion a ${m.peerId.take(8)} no cuajo; se repite",
                            )
                        }
                        else -> continue
                    }
                }
                // Skipping here leaves the member unmarked, so the next pass tries again.
                if (!direccionPresentable(address)) continue
                if (estafeta == null) continue
                // 16 random bytes give a 32-character hex id.
                val inviteId = hex(CryptoPrimitives.randomBytes(16))
                storage.createInvitation(inviteId, "Miembro ${m.peerId.take(8)}", groupId)
                val bytes = Invitation.encodeBytes(
                    inviteId, address, displayName, bundleParaInvitacion(null), 4,
                )
                // Solo se marca como presentado si el control llego a encolarse.
                if (sendGrupoCtrl(estafeta, groupId, Grupo.Subtipo.PRESENTACION, Grupo.encodePresentacion(m.peerId, bytes))) {
                    storage.setMemberPresentado(groupId, m.peerId)
                }
            }
        }
    }

    /**
     * Una direccion sirve para presentar si es .onion, o loopback cuando se permiten las
     * direcciones locales.
     */
    private fun direccionPresentable(a: String): Boolean =
        a.endsWith(".onion") || (direccionesLocalesPermitidas && a.startsWith("loopback://"))

    /**
     * Cifrar y encolar las copias diferidas de [peer] con la sesion que acaba de cuajar.
     *
     * El payload se re-deriva desde lo guardado (cuerpo, respuesta y menciones de la copia).
     */
    private fun cifrarCopiasDiferidas(peer: String) {
        val diferidas = storage.deferredCopiesFor(peer)
        if (diferidas.isEmpty()) return
        bloqueado(sessionLock) {
            // Without a session nothing is deleted, and the stored copies wait for a later pass.
            val ratchet = session(peer) ?: return
            for (d in diferidas) {
                // Se borra antes de encolar: un fallo entre los dos pasos no deja una copia duplicada.
                storage.deleteMessageRow(d.id)
                // El destino pudo dejar el grupo mientras tanto.
                if (!storage.isActiveMember(d.groupId, peer)) continue
                val group = storage.group(d.groupId) ?: continue
                val payload = payloadMensajeGrupo(
                    group, d.parentId, d.anteriorAutor,
                    payloadTextoPara(
                        peer, d.body, d.replyTo, TextPayload.mencionesDeTexto(d.menciones),
                    ),
                )
                // Una copia fallida no impide encolar el resto.
                runCatching {
                    encolarGrupoBajoLock(
                        peer, ratchet, payload, msgType = "group_copy",
                        groupParent = d.parentId, ttl = d.ephemeralTtl,
                        grupoCoste = d.groupId,
                    )
                }.onFailure { Registro.w("ChatEngine", "Copia diferida a ${peer.take(8)} imposible", it) }
            }
        }
    }

    /**
     * Cifra, sella y encola un mensaje de grupo para [destino]; devuelve el id del paquete.
     * Se llama con `sessionLock` tomado.
     */
    private fun encolarGrupoBajoLock(
        destino: String,
        ratchet: RatchetState,
        payload: ByteArray,
        msgType: String,
        groupParent: String,
        ttl: Int?,
        grupoCoste: String? = null,
    ): String {
        val packet = Packet.newMessage(payload, MsgType.GRUPO)
        val sessionBytes = cifrar(ratchet, packet, destino)
        val envelope = sellar(destino, ratchet, sessionBytes, conHandshake = true)
        // The advanced ratchet is saved before the enqueue, so if enqueueMessage throws, the state
        // that already consumed a key is still kept.
        guardarRatchet(destino, ratchet)
        storage.enqueueMessage(
            hex(packet.msgId), destino, "outgoing", envelope, packet.bucket,
            msgType = msgType, groupParent = groupParent, ephemeralTtl = ttl,
        )
        // Los bytes enviados se suman al coste del grupo indicado.
        if (grupoCoste != null) storage.sumarBytesGrupo(grupoCoste, envelope.size)
        return hex(packet.msgId)
    }

    /** Un control de grupo cifrado con la sesion existente, o `false` si no habia por donde salir. */
    private fun sendGrupoCtrl(
        destino: String,
        groupId: String,
        subtipo: Grupo.Subtipo,
        cuerpo: ByteArray = ByteArray(0),
    ): Boolean = bloqueado(sessionLock) {
            val ratchet = session(destino)
            if (ratchet == null) {
                Registro.w(
                    "ChatEngine",
                    "Control de grupo sin sesion con ${destino.take(8)}: no se encola",
                )
                // This returns from sendGrupoCtrl itself, from inside the locked block.
                return false
            }
            encolarGrupoBajoLock(destino, ratchet, Grupo.encode(subtipo, groupId, cuerpo), "group_ctrl", groupId, null, groupId)
            return true
        }

    /**
     * Promueve los mensajes huerfanos del grupo cuyos remitentes ya son miembros activos; los que
     * no se pueden procesar se borran.
     */
    private fun reprocesarHuerfanos(groupId: String) {
        // TTL del grupo, una vez para todos los huerfanos.
        val ttl = storage.getGroupEphemeralTtl(groupId)
        for (o in storage.groupOrphans(groupId)) {
            // Orphans from senders that are not active yet are left untouched for a later call.
            if (!storage.isActiveMember(groupId, o.remitente)) continue
            try {
                val m = decodificarHuerfano(groupId, o.cuerpo)
                val contenido = TextPayload.decode(m.textoPayload)
                // Las menciones se validan contra la lista vigente al recuperarlo.
                val menciones = mencionesValidas(groupId, contenido.texto, contenido.menciones)
                val hueco = anotarCadena(groupId, o.remitente, m)
                storage.promoteOrphan(
                    o.id,
                    contenido.texto,
                    contenido.respuestaA,
                    ttl,
                    TextPayload.mencionesATexto(menciones),
                    menciones.any { it.peerId == peerId || it.peerId == "00000000000000000000000000000000" },
                    m.anteriorDelAutor,
                    hueco,
                )
                storage.cerrarHueco(o.id)
            } catch (e: Exception) {
                // Any failure, whether in decoding, mention checks or promotion, deletes the
                // orphan row, so it is not retried.
                storage.deleteMessageRow(o.id)
            }
        }
    }

    /**
     * La fingerprint del contacto: de su identidad si la conozco, o derivada del hash pendiente.
     * `""` cuando no hay ninguna.
     */
    private fun huellaDe(c: SecureStorage.StoredContact): String =
        c.identidad?.fingerprint() ?: c.pendienteHash?.let { PublicIdentity.fingerprintDeHash(it) } ?: ""

    /** El contacto no tiene apodo: sigue mostrandose con el genérico "Miembro xxxxxxxx". */
    private fun esNombreAutomatico(c: SecureStorage.StoredContact): Boolean =
        c.displayName == "Miembro ${c.peerId.take(8)}"

    /**
     * Con qué nombre se lo nombra. Verificado -> su nombre; sin verificar -> "~nombre". Si el nombre
     * visible está repetido se añade el inicio del peerId. Solo se aplica sin apodo.
     */
    private fun nombreMostrado(c: SecureStorage.StoredContact, repetidos: Set<String>): String {
        // A contact with a nickname keeps it unchanged.
        if (!esNombreAutomatico(c)) return c.displayName
        // Without a visible name, the automatic "Miembro xxxxxxxx" stays.
        val nombreVisible = c.nombreVisible ?: return c.displayName
        val base = if (c.verified) nombreVisible else "~$nombreVisible"
        // For example, an unverified "Ana" whose name is repeated shows as "~Ana · 1a2b".
        return if (nombreVisible in repetidos) "$base · ${c.peerId.take(4)}" else base
    }
    /** Añade al nombre automático hasta dos grupos en que se conoce al contacto, y cuántos más. */
    private fun conGrupos(nombre: String, c: SecureStorage.StoredContact, grupos: List<String>): String =
        when {
            // With groups [A, B, C, D] this gives "nombre · A, B +2". With one or two groups, no
            // count is added.
            !esNombreAutomatico(c) || grupos.isEmpty() -> nombre
            else -> "$nombre · " +
                grupos.take(2).joinToString(", ") +
                if (grupos.size > 2) " +${grupos.size - 2}" else ""
        }

    /** ¿Hay sesión con [peerId], en memoria o guardada? */
    private fun tieneSesion(peerId: String): Boolean =
        sessions.containsKey(peerId) || storage.loadRatchetStateJson(peerId) != null

    /**
     * La curación PQ de la sesión con [peerId]: desde cuándo está activa y si alguno de los dos
     * lados está parado. `null` sin sesión o sin extensión PQ.
     */
    fun curacionPq(peerId: String): CuracionPq? =
        bloqueado(sessionLock) {
            // With no session or no PQ extension, this returns null from curacionPq.
            val pq = session(peerId)?.pq ?: return null
            return CuracionPq(pq.activaDesde, pq.mi.parado || pq.su.parado)
        }

    /** La sesión con [peerId], de memoria o del storage; `null` si no hay. */
    private fun session(peerId: String): RatchetState? {
        // A session decoded once stays cached in memory, and later calls do not read storage.
        sessions[peerId]?.let { return it }
        val json = storage.loadRatchetStateJson(peerId) ?: return null
        return try {
            RatchetStateCodec.decode(json).also { sessions[peerId] = it }
        } catch (e: Exception) {
            // Una sesión ilegible se descarta en vez de romper el flujo.
            Registro.w("ChatEngine", "Sesion ilegible con ${peerId.take(8)}: se descarta (${e.message})")
            // The stored JSON is left in place and nothing is cached, so each later call tries to
            // decode it again.
            null
        }
    }

}
