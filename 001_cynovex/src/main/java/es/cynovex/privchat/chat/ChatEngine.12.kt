package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.protocol.AttachmentPayload
import es.cynovex.p2pmsg.protocol.Grupo
import es.cynovex.p2pmsg.protocol.Invitation
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.ReelBloque
import es.cynovex.p2pmsg.protocol.TextPayload
import es.cynovex.p2pmsg.protocol.singleFragmentAttachment
import es.cynovex.p2pmsg.storage.SecureDelete
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.transport.LoopbackTransport
import es.cynovex.p2pmsg.transport.RoutingTransport
import es.cynovex.p2pmsg.transport.Transport
import java.io.File

class ChatEngine(
    private val identity: IdentityKeyPair,
    private val storage: SecureStorage,
    private val transport: Transport,
    private val displayName: String,
    private val attachmentsDir: File,
) {
    // Serializa el acceso al estado de las sesiones de ratchet: se toma solo mientras se cifra y
    // se encola, y se suelta en un `finally`.
    private val sessionLock = Cerrojo()

    // Carriles de envío; se apagan con `close()`.
    private val carrilesEnvio: List<HiloUnico> =
        List(Runtime.getRuntime().availableProcessors()) { HiloUnico("envio-$it") }

    // Hilo para el trabajo diferido (reintentos de salida); se apaga con `close()`.
    private val diferido = HiloUnico("ventanas-album")

    // ── Historia (reel) ──────────────────────────────────────────────────────────
    //
    // Cada contacto recibe su copia, re-cifrada al salir a partir del clip local; al retirar la
    // historia el clip local se borra de forma segura.
    private val cursores = mutableMapOf<String, Cursor>()

    /** Re-cifra al salir el fragmento de una COPIA de historia — o null si no lo es. */
    private fun fragmentoDeHistoriaParaRecifrar(copiaId: String): List<Packet>? {
        // Returns null at the first missing piece: not a reel copy, no stored clip, no reelId, or
        // no clip file on disk.
        val clipId = storage.reelDeCopia(copiaId) ?: return null
        val clip = storage.storedMessage(clipId) ?: return null
        val reelId = clip.reelId ?: return null
        val file = java.io.File(attachmentsDir, clipId)
        if (!file.exists()) return null
        val reel = ReelBloque(reelId, clip.reelIndice, clip.reelPublicado, clip.reelCaduca)
        val cifrado = AttachmentPayload.encode(
            clip.body,
            readAttachment(clipId),
            clip.pie.orEmpty(),
            false,
            reel,
        )
        // El clip de historia sale en un único fragmento, con el id de la copia (hex) como id del mensaje.
        return listOf(singleFragmentAttachment(cifrado, aBytes(copiaId, 16)))
    }

    /**
     * La historia de un contacto ya re-ensamblada: se valida y se guarda con su TTL.
     * Lo que no pase la validación se descarta físicamente.
     */
    private fun completarHistoriaEntrante(
        sender: String, msgIdHex: String, fichero: java.io.File, total: Int, bucket: String,
        cabecera: AttachmentPayload.Cabecera, cola: AttachmentPayload.Cola,
    ) {
        val reel = cola.reel ?: return  // un adjunto normal no pasa por aquí
        val ahora = ahoraMs()
        // Una historia ya caducada o con índice fuera de rango no entra.
        val descarte = when {
            reel.caducaEn <= ahora -> "ya caducada"
            // Indices above 15 are refused, and so is a clip whose expiry has already passed.
            reel.indice > 15 -> "indice ${reel.indice} fuera de rango"
            else -> null
        }
        if (descarte != null) {
            Registro.i("ChatEngine", "Historia ${msgIdHex.take(8)} de ${sender.take(8)} descartada: $descarte")
            // A rejected story leaves nothing behind: its file is wiped and its transfer record is
            // dropped.
            if (fichero.exists()) SecureDelete.wipe(fichero)
            storage.borrarTransferencia(msgIdHex)
            return
        }
        // Un reloj adelantado no mantiene vivo nada para siempre: el TTL efectivo no pasa de 24 h.
        val caduca = minOf(reel.caducaEn, ahora + 86_400_000L)
        storage.enqueueMessage(
            id = msgIdHex,
            fromPeer = sender,
            direction = "incoming",
            body = ByteArray(0),
            bucket = bucket,
            path = cabecera.name,
            msgType = "reel",
            dataTotalSize = total,
            pieces = cola.pie.ifBlank { null },
            ackPath = cabecera.bytes,
            ackMeta = cola.bytes,
            reelId = reel.reelId,
            reelIndice = reel.indice,
            reelPublicado = reel.publicadoEn,
            reelCaduca = caduca,
        )
        // The transfer record is dropped only after the message row exists.
        storage.borrarTransferencia(msgIdHex)
        Registro.i("ChatEngine",
            "Historia ${msgIdHex.take(8)} de ${sender.take(8)} (clip ${reel.indice}) recibida")
        refresh()
    }

    /** Marca una historia como vista. */
    fun marcarReelVisto(id: String) {
        storage.setReelVisto(id)
        refresh()
    }

    /**
     * Retira una historia propia antes de su hora: pide el borrado a cada contacto que ya tenía su
     * copia y borra el clip local de forma segura.
     */
    fun quitarReel(clipId: String) {
        val clip = storage.storedMessage(clipId) ?: return
        if (clip.msgType != "reel" || !clip.outgoing) return
        val copias = storage.copiasDeReel(clipId)
        // El cerrojo cubre todo lo que cifra y encola.
        sessionLock.tomar()
        try {
            for (copia in copias) {
                // Solo los ya copiados reciben la orden.
                if (copia.state != "acked") continue
                val ratchet = session(copia.peerId) ?: continue
                val paquete = Packet.newMessage(
                    TextPayload.encode("", copia.id, false, false, true))
                enqueueOutgoing(copia.peerId, ratchet, paquete, hex(paquete.msgId),
                    "", "borrado", null, copia.id)
            }
        } finally {
            sessionLock.soltar()
        }
        // The local clip is wiped after the deletion requests are queued, outside the lock.
        borrarClipLocal(clipId)
        // This counts every acked copy, including any skipped above for lacking a session.
        val ofrecidos = copias.count { it.state == "acked" }
        Registro.i("ChatEngine", "Historia ${clipId.take(8)} retirada; peticion a $ofrecidos contacto(s)")
        refresh()
        // Se procesa la cola de salida sin esperar a la próxima ronda.
        diferido.ejecutar {
            runCatching { processRetryTick() }
        }
    }

    /** Borra del disco local un clip de historia y su fichero cifrado, de forma segura. */
    private fun borrarClipLocal(clipId: String) {
        storage.deleteReel(clipId)
        val file = java.io.File(attachmentsDir, clipId)
        if (file.exists()) SecureDelete.wipe(file)
    }

    // ── Fondo de conversación ──────────────────────────────────────────────────────
    //
    // Por conversación, como un ajuste plano clave→valor. Vacío → sin fondo.

    fun setChatBackground(id: String, fondo: String?) {
        // A null background is stored as an empty string, and fondoDe turns a blank value back
        // into null.
        storage.setSetting("fondo_$id", fondo ?: "")
        refresh()
    }

    private fun fondoDe(id: String): String? =
        storage.getSetting("fondo_$id")?.ifBlank { null }

    /**
     * Parses the first n bytes of a hex string, so hex needs at least 2n characters. For example,
     * "0aff" with n = 2 gives 0x0a, 0xff. A shorter or non-hex string throws.
     */
    private fun aBytes(hex: String, n: Int): ByteArray =
        ByteArray(n) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    fun close() {
        // Worker threads stop first and storage closes last, after the threads and transport that
        // use it.
        diferido.apagarYa()
        carrilesEnvio.forEach { it.apagarYa() }
        // Iterating a copy of the keys lets cerrarCursor change cursores during the loop.
        cursores.keys.toList().forEach { cerrarCursor(it) }
        (transport as? RoutingTransport)?.stop()
        (transport as? LoopbackTransport)?.stop()
        storage.close()
    }

    // ── Grupos ──────────────────────────────────────────────────────────────────

    /**
     * Crea un grupo y envía la invitación a cada contacto. Devuelve el id del grupo creado.
     *
     * Cada invitado queda en estado «invitado» hasta que acepte.
     */
    fun createGroup(nombre: String, miembrosPeerIds: List<String>): String {
        val limpio = nombre.trim()
        // The trimmed name must be 1 to 64 UTF-8 bytes.
        require(limpio.isNotEmpty()) { "El grupo necesita un nombre" }
        require(limpio.encodeToByteArray().size <= 64) { "Nombre demasiado largo" }
        require(miembrosPeerIds.isNotEmpty()) { "Un grupo sin invitados no es un grupo" }
        // 1 to 199 invitees, so at most 200 participants counting the creator.
        require(miembrosPeerIds.size <= 199) { "Como mucho 199 miembros ademas de ti" }
        val contactos = storage.listContacts().associateBy { it.peerId }
        val groupId = hex(CryptoPrimitives.randomBytes(16))

        // Con más de 16 participantes (contándome) el grupo nace con formato 3. Antes de crear nada
        // se comprueba que cada invitado sea capaz de leerlo.
        val formato = if (miembrosPeerIds.size + 1 > 16) {
            val sin = sinCapacidadGrande(miembrosPeerIds)
            // This throws before anything is stored or sent, so a refusal leaves no group behind.
            if (sin.isNotEmpty()) throw SinCapacidadGrande(groupId, sin)
            3
        } else 1
        // Signed list version 1 holds only the creator. Invitees are recorded locally as
        // «invitado».
        val miembros = listOf(miPropioMiembro())
        val listaV1 = if (formato == 3) Grupo.firmarLista3(identity, groupId, 1, limpio, miembros)
                      else Grupo.firmarLista(identity, groupId, 1, limpio, miembros)
        val listaBytes = if (formato == 3) Grupo.encodeLista3(listaV1) else Grupo.encodeLista(listaV1)

        // Here peerId and address are this engine's own. From the loop on, peerId is the invitee.
        storage.createGroup(groupId, limpio, peerId, identity.publicBundle(),
                            soyAdmin = true, estado = "activo", versionLista = 1,
                            listaFirmada = listaBytes)
        if (formato == 3) storage.setGroupFormato(groupId, 3)
        storage.upsertGroupMember(groupId, peerId, address, "activo")

        for (peerId in miembrosPeerIds) {
            // Ids not found among the contacts are skipped without error.
            val contacto = contactos[peerId] ?: continue
            storage.upsertGroupMember(groupId, peerId, contacto.address, "invitado")
            val subtipoInv = if (formato == 3) Grupo.Subtipo.INVITACION3 else Grupo.Subtipo.INVITACION
            sendGrupoCtrl(peerId, groupId, subtipoInv, listaBytes)
        }
        refresh()
        // The retry pass runs on the deferred thread, and runCatching swallows its failures.
        diferido.ejecutar {
            runCatching { processRetryTick() }
        }
        return groupId
    }

    /** Aceptas la invitación: pasas a miembro activo y avisas al admin. */
    fun acceptGroupInvitation(groupId: String) {
        val grupo = storage.group(groupId) ?: return
        // Only a pending invitation can be accepted.
        if (grupo.estado != "invitado") return
        storage.setGroupEstado(groupId, "activo")
        // Con sesión abierta con el admin se le avisa directo; si no, por la estafeta.
        sessionLock.tomar()
        val tengoSesion = try {
            session(grupo.adminPeerId) != null
        } finally {
            sessionLock.soltar()
        }
        if (tengoSesion) {
            sendGrupoCtrl(grupo.adminPeerId, groupId, Grupo.Subtipo.ACEPTO)
        } else {
            aceptarViaEstafeta(grupo)
        }
        refresh()
        diferido.ejecutar {
            runCatching { processRetryTick(grupo.adminPeerId) }
        }
    }

    /**
     * Sin sesión con el admin: la aceptación sale por la estafeta que me presentó, como una
     * presentación que lleva una invitación nueva para el admin.
     */
    private fun aceptarViaEstafeta(grupo: SecureStorage.StoredGroup) {
        val miEntrada = storage.groupMembers(grupo.groupId).firstOrNull { it.peerId == peerId }
        val estafeta = miEntrada?.presentador
        if (estafeta == null) {
            Registro.w("ChatEngine", "Sin sesion con el admin y sin estafeta: la aceptacion no puede salir")
            return
        }
        // While the address is not presentable, nothing is created and the acceptance is not
        // retried here.
        if (!direccionPresentable(address)) {
            Registro.i("ChatEngine", "Aceptacion aplazada: la direccion onion todavia no esta publicada")
            return
        }
        // A stub invitation is recorded locally before its bytes go out inside the presentation.
        val stubInvite = hex(CryptoPrimitives.randomBytes(16))
        storage.createInvitation(stubInvite, "Miembro ${grupo.adminPeerId.take(8)}", groupId = grupo.groupId)
        val invBytes = Invitation.encodeBytes(stubInvite, address, displayName, bundleParaInvitacion(null),
                                              4.toByte())
        sendGrupoCtrl(estafeta, grupo.groupId, Grupo.Subtipo.PRESENTACION,
                      Grupo.encodePresentacion(grupo.adminPeerId, invBytes))
        diferido.ejecutar {
            runCatching { processRetryTick(estafeta) }
        }
    }

    /** Rechazas la invitación: se borra todo rastro del grupo. */
    fun declineGroupInvitation(groupId: String) {
        val grupo = storage.group(groupId) ?: return
        if (grupo.estado != "invitado") return
        // Only a pending invitation can be declined. deleteGroupLocal removes a group in any
        // state.
        storage.deleteGroup(groupId)
        refresh()
    }

    /** Sales del grupo: se lo dices al admin (si no lo eres) y se borran las copias pendientes del grupo. */
    fun leaveGroup(groupId: String) {
        val grupo = storage.group(groupId) ?: return
        if (grupo.estado == "salido") return
        // An admin leaving sends no SALGO. The state changes after the message is queued.
        if (!grupo.soyAdmin) sendGrupoCtrl(grupo.adminPeerId, groupId, Grupo.Subtipo.SALGO)
        storage.setGroupEstado(groupId, "salido")
        // Pending copies are dropped for every member, including the user's own entry.
        for (m in storage.groupMembers(groupId)) storage.deleteGroupCopiesForPeer(groupId, m.peerId)
        refresh()
        diferido.ejecutar {
            runCatching { processRetryTick(grupo.adminPeerId) }
        }
    }

    /** Borra el grupo solo en local; no se avisa a nadie. */
    fun deleteGroupLocal(groupId: String) {
        storage.deleteGroup(groupId)
        refresh()
    }
}
