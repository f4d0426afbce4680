package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Base64Estandar
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.crypto.PublicIdentity
import es.cynovex.p2pmsg.protocol.Grupo
import es.cynovex.p2pmsg.protocol.MsgType
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.PerfilPayload
import es.cynovex.p2pmsg.storage.SecureStorage
import kotlinx.coroutines.flow.StateFlow

class ChatEngine(
    private val identity: IdentityKeyPair,
    private val storage: SecureStorage,
    private val sessionLock: Cerrojo,
    private val state: StateFlow<ChatState>,
    private val diferido: HiloUnico,
) {
    /** Siembra una conversación y un contacto de ejemplo con datos inventados. NO toca la
     *  red ni el ratchet: solo escribe filas en la BD y adjuntos locales. El contacto es de
     *  mentira (su clave nunca se usa). */
    fun seedDemoConversation(
        script: DemoScript,
        fotoDemo: ByteArray,
        verified: Boolean = false,
    ) {
        // Contacto de ejemplo: identidad sintética de bytes fijos.
        val identidadBob =
            PublicIdentity(
                ByteArray(32) { 0x0B },
                ByteArray(1952) { 0x2B },
                ByteArray(32) { 0x1B },
            )
        val bob = identidadBob.peerId
        // Timestamps are in seconds as a Double. Message offsets below are seconds after base.
        val ahora = ahoraMs() / 1000.0
        val base = ahora - 900.0 // hace 15 min.
        // 315_360_000 s = 10 × 365 × 86400.
        val lejos = ahora + 315_360_000.0 // ~10 años.
        // Re-armable: borra el contacto previo para no duplicar al re-correr el seed.
        storage.deleteContact(bob)
        // Crea el contacto; por defecto sin verificar.
        storage.upsertContact(bob, script.contactName, null, identidadBob, verified)
        // Mensajes acked (entregados) en ambas direcciones.
        seedDemoConversationRow(bob, base, lejos, "demo-1", "incoming", script.inMsg1, "text", "acked", 0)
        seedDemoConversationRow(bob, base, lejos, "demo-2", "outgoing", script.outMsg1, "text", "acked", 40)
        // Una imagen enviada, con los bytes de fotoDemo.
        writeAttachment("demo-foto", fotoDemo)
        seedDemoConversationRow(bob, base, lejos, "demo-foto", "outgoing", "foto-ejemplo.jpg", "attachment", "acked", 80)
        seedDemoConversationRow(bob, base, lejos, "demo-3", "incoming", script.inMsg2, "text", "acked", 120)
        // Una nota de voz recibida, de relleno.
        writeAttachment("demo-voz", ByteArray(86016))
        seedDemoConversationRow(bob, base, lejos, "demo-voz", "incoming", "nota-voz-ejemplo.aac", "attachment", "acked", 150)
        // Un adjunto grande enviado, de relleno.
        writeAttachment("demo-4", ByteArray(259_072))
        seedDemoConversationRow(bob, base, lejos, "demo-4", "outgoing", script.attachName, "attachment", "acked", 170)
        // Un mensaje enviado sin confirmar (con un enlace) y otro pendiente.
        seedDemoConversationRow(bob, base, lejos, "demo-5", "outgoing", script.outMsg2 + " https://ejemplo.example", "text", "sent_unconfirmed", 200)
        // The last offset (230 s) lies before now (900 s after base), so every message is in the
        // past.
        seedDemoConversationRow(bob, base, lejos, "demo-6", "outgoing", script.outMsg3, "text", "pending", 230)
        // Invitaciones de ejemplo: una canjeada (enlazada a Bob) y una libre.
        val invUsed = "b0".repeat(16)
        val invFree = "a1".repeat(16)
        // Borra primero las invitaciones de ejemplo por si el seed se re-corre.
        for (id in arrayOf(invUsed, invFree, "demo-inv-used", "demo-inv-free")) {
            storage.deleteInvitation(id)
        }
        storage.createInvitation(invUsed, script.contactName)
        // Links the used invitation to the example contact.
        storage.markInvitationUsed(invUsed, bob)
        storage.createInvitation(invFree, script.inviteFreeLabel)
        refresh()
    }

    /** Siembra un grupo de ejemplo con datos inventados.
     *  Como [seedDemoConversation], solo escribe filas (contacto, grupo, miembros y mensajes)
     *  y no toca la red ni los ratchets. */
    fun seedDemoGrupo(
        nombre: String,
        miembro2: String,
        inMsg1: String,
        outMsg1: String,
        inMsg2: String,
    ) {
        // The same bytes as the conversation's contact give the same PeerId, so the group reuses
        // that contact.
        val bob =
            PublicIdentity(
                ByteArray(32) { 0x0B },
                ByteArray(1952) { 0x2B },
                ByteArray(32) { 0x1B },
            ).peerId
        // Miembro 2: contacto de mentira con bytes distintos de los de Bob, para que tenga
        // otro PeerId.
        val identidadClara =
            PublicIdentity(
                ByteArray(32) { 0x0C },
                ByteArray(1952) { 0x2C },
                ByteArray(32) { 0x1C },
            )
        // Different bytes give a PeerId that differs from Bob's.
        val clara = identidadClara.peerId
        storage.upsertContact(clara, miembro2, null, identidadClara, true)
        val groupId = "d6".repeat(16)
        val ahora = ahoraMs() / 1000.0
        val base = ahora - 600.0 // hace 10 min.
        val lejos = ahora + 315_360_000.0
        // Deleted first so a rerun recreates the group instead of duplicating it.
        storage.deleteGroup(groupId)
        // Grupo activo propio con tres miembros: yo, Bob y Clara.
        storage.createGroup(groupId, nombre, peerId, identity.publicBundle(), true, "activo", 1, ByteArray(0))
        storage.upsertGroupMember(groupId, peerId, address, "activo")
        storage.upsertGroupMember(groupId, bob, null, "activo")
        storage.upsertGroupMember(groupId, clara, null, "activo") // Miembro 2
        // Dos mensajes recibidos (de Bob y de Clara) y uno enviado.
        seedDemoGrupoRow(groupId, base, lejos, "demo-g1", "incoming", inMsg1, bob, 0)
        seedDemoGrupoRow(groupId, base, lejos, "demo-g2", "outgoing", outMsg1, null, 60)
        // 120 s after a base 600 s ago, so still in the past.
        seedDemoGrupoRow(groupId, base, lejos, "demo-g3", "incoming", inMsg2, clara, 120)
        refresh()
    }

    /** Mi foto de perfil, o null si no hay. */
    fun miFoto(): ByteArray? = storage.getSetting("perfil.mi_foto")
        ?.takeIf { it.isNotEmpty() }
        ?.let { Base64Estandar.descodificar(it) }

    /** Versión de mi perfil (foto y nombre); 0 si nunca se fijó. */
    fun miFotoVersion(): Long = storage.getSetting("perfil.mi_foto_version")?.toLongOrNull() ?: 0L

    /** Modo "solo verificados" (apagado por defecto): si está activo, mi perfil solo se
     *  envía a contactos verificados. */
    fun perfilSoloVerificados(): Boolean = storage.getSetting("perfil.solo_verificados") == "1"

    /** Fija o borra (null) mi foto de perfil. La versión es la mayor entre el reloj de pared
     *  y la anterior + 1. Encola el perfil a cada contacto elegible. */
    fun ponerMiFoto(jpeg: ByteArray?) {
        // Null clears the photo. An empty array is rejected, because an empty stored value means
        // "no photo".
        require(jpeg == null || jpeg.size in 1..12000) { "Foto de perfil fuera de limites" }
        // Keeps versions strictly increasing even if the wall clock goes back. For example, a
        // previous version of 5000 and a clock reading of 4000 give 5001.
        val version = maxOf(ahoraMs(), miFotoVersion() + 1)
        // An empty string stands for no photo; miFoto turns it back into null.
        storage.setSetting("perfil.mi_foto", jpeg?.let { Base64Estandar.codificar(it) } ?: "")
        storage.setSetting("perfil.mi_foto_version", version.toString())
        for (c in storage.listContacts()) if (elegiblePerfil(c)) encolarPerfil(c, version, jpeg)
        refresh()
        // Retries run on the deferred thread with failures swallowed, so the caller neither blocks
        // nor throws.
        diferido.ejecutar { runCatching { processRetryTick() } }
    }

    /** Mi nombre visible, o null si está vacío. */
    fun miNombre(): String? = storage.getSetting("perfil.mi_nombre")?.takeIf { it.isNotBlank() }

    /** Fija o borra mi nombre visible: viaja con el perfil solo a contactos que soportan el
     *  perfil grande. Comparte la versión con la foto. */
    fun ponerMiNombre(nombre: String?) {
        val limpio = nombre?.trim().orEmpty()
        // The limit counts UTF-8 bytes, not characters. For example, 24 two-byte characters (48
        // bytes) fit, but 25 do not.
        require(limpio.encodeToByteArray().size <= 48) { "Nombre visible demasiado largo" }
        // An unchanged name does not bump the version or resend the profile.
        if (limpio == (miNombre() ?: "")) return // Sin cambios
        val version = maxOf(ahoraMs(), miFotoVersion() + 1)
        storage.setSetting("perfil.mi_nombre", limpio)
        // The name reuses the photo's version counter, so a receiver compares one number (see
        // receivePerfil) to accept both.
        storage.setSetting("perfil.mi_foto_version", version.toString()) // Un solo reloj por perfil
        val foto = miFoto()
        for (c in storage.listContacts()) {
            // A name-only change goes only to contacts that can carry the name.
            if (c.soportaGrande && elegiblePerfil(c)) encolarPerfil(c, version, foto)
        }
        refresh()
        diferido.ejecutar { runCatching { processRetryTick() } }
    }

    /** Activa o desactiva el modo "solo verificados". Al desactivarlo se envía el perfil a
     *  los contactos que aún no tengan la versión actual. */
    fun setPerfilSoloVerificados(solo: Boolean) {
        storage.setSetting("perfil.solo_verificados", if (solo) "1" else "0")
        if (!solo) {
            // Apagado: se pone al día a cada contacto.
            for (c in storage.listContacts()) enviarMiFotoSiToca(c.peerId)
        }
        refresh()
    }

    /** "Elegible para el perfil": el contacto soporta el perfil y, en modo solo verificados,
     *  está verificado. */
    private fun elegiblePerfil(c: SecureStorage.StoredContact): Boolean =
        c.soportaPerfil && (!perfilSoloVerificados() || c.verified)

    /** Encola el perfil a un contacto con sesión, bajo el cerrojo de sesiones; sin sesión no
     *  hace nada. */
    private fun encolarPerfil(
        c: SecureStorage.StoredContact,
        version: Long,
        foto: ByteArray?,
    ): Unit = sessionLock.bloqueado {
        // Without a session nothing is enqueued and perfilEnviado stays unchanged, so a later
        // enviarMiFotoSiToca can still send it.
        val ratchet = session(c.peerId) ?: return
        // Un perfil pendiente anterior cede ante el nuevo.
        storage.deletePendingPerfil(c.peerId)
        // Contacts without the large profile get no name. Capable contacts always get a non-null
        // name, empty when none is set.
        val nombre = if (c.soportaGrande) miNombre() ?: "" else null
        val packet = Packet.newMessage(PerfilPayload.encode(version, foto, nombre), MsgType.PERFIL)
        enqueueOutgoing(c.peerId, ratchet, packet, packet.msgId.hex(), null, "perfil", null)
        // Recorded on enqueue, not on delivery, so enviarMiFotoSiToca will not enqueue the same
        // version again.
        storage.setPerfilEnviado(c.peerId, version)
    }

    /** Envía mi perfil a un contacto si es elegible y aún no tiene la versión actual. */
    private fun enviarMiFotoSiToca(peerId: String) {
        val c = storage.listContacts().firstOrNull { it.peerId == peerId } ?: return
        val version = miFotoVersion()
        val foto = miFoto()
        // Nada que anunciar: sin foto y sin nombre que el contacto pueda recibir.
        if (foto == null && (miNombre() == null || !c.soportaGrande)) return
        // Version 0 means the profile was never set.
        if (version == 0L || !elegiblePerfil(c)) return // Nunca hubo cambio / fuera del filtro.
        if (c.perfilEnviado >= version) return // Ya al día
        encolarPerfil(c, version, foto)
        diferido.ejecutar { runCatching { processRetryTick(peerId) } }
    }

    /** Recepción de un PERFIL: una versión mayor que la guardada adopta foto y nombre; uno
     *  ilegible se registra y se ignora. Siempre se confirma con ACK y, si es legible, se
     *  responde con mi perfil si toca. */
    private fun receivePerfil(sender: String, packet: Packet) {
        val contenido = PerfilPayload.decode(packet.payload)
        if (contenido != null) {
            val c = storage.listContacts().firstOrNull { it.peerId == sender }
            // Only a strictly higher counter is adopted. Duplicates and older copies are ignored,
            // as are senders not in contacts.
            if (c != null && contenido.contador > c.fotoVersion) {
                storage.setContactFoto(sender, contenido.foto, contenido.contador)
                if (contenido.nombre != null) {
                    storage.setContactNombreVisible(sender, contenido.nombre)
                }
                Registro.i("ChatEngine", "Foto de perfil de ${sender.take(8)}: ${contenido.foto?.size ?: 0} B")
            }
            // No ping-pong loop: once my profile has been enqueued, perfilEnviado reaches the
            // current version and later replies return early.
            enviarMiFotoSiToca(sender)
            refresh()
        } else {
            Registro.w("ChatEngine", "Foto de perfil ilegible de ${sender.take(8)}: confirmada e ignorada")
        }
        // The ACK goes even for an unreadable or unknown sender's profile, so the sender stops
        // retrying it.
        sendAck(sender, packet.msgId, null)
    }

    private fun recibirFotoGrupo(sender: String, frame: Grupo.Frame) {
        val group = storage.group(frame.groupId) ?: return
        // Solo se acepta la foto del admin del grupo, y no si el admin soy yo.
        if (group.soyAdmin || sender != group.adminPeerId) return
        val contenido = PerfilPayload.decode(frame.cuerpo) ?: return
        if (contenido.contador <= group.fotoVersion) return // Versión igual o vieja: se ignora
        storage.setGroupFoto(frame.groupId, contenido.foto, contenido.contador)
        refresh()
    }

    /** Fija o borra la foto de un grupo propio y la envía a cada miembro activo. Solo si soy
     *  el admin de un grupo activo; si no, no hace nada. Los fallos de envío por miembro se
     *  ignoran. */
    fun setGroupFoto(groupId: String, jpeg: ByteArray?) {
        val group = storage.group(groupId)
        if (group == null || !group.soyAdmin || group.estado != "activo") return
        require(jpeg == null || jpeg.size in 1..12000) { "Foto de grupo fuera de limites" }
        // Same monotonic rule as the personal profile, based on the group's own version.
        val version = maxOf(ahoraMs(), group.fotoVersion + 1)
        storage.setGroupFoto(groupId, jpeg, version) // Guardada en local
        val cuerpo = PerfilPayload.encode(version, jpeg)
        for (m in storage.groupMembers(groupId)) {
            // Skips me and every non-active member.
            if (m.peerId == peerId || m.estado != "activo") continue
            // Each member is sent separately, so one failure does not stop the rest.
            runCatching { sendGrupoCtrl(m.peerId, groupId, Grupo.Subtipo.FOTO, cuerpo) }
        }
        refresh()
        diferido.ejecutar { runCatching { processRetryTick() } }
    }

    /** Envía la foto actual de un grupo propio, si hay, a un miembro concreto. Un fallo de
     *  envío se ignora. */
    private fun enviarFotoGrupoA(groupId: String, destino: String) {
        val group = storage.group(groupId) ?: return
        if (!group.soyAdmin) return
        val foto = group.foto ?: return
        runCatching {
            sendGrupoCtrl(destino, groupId, Grupo.Subtipo.FOTO, PerfilPayload.encode(group.fotoVersion, foto))
        }
    }

}
