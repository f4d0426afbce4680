package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.crypto.PrekeyBundle
import es.cynovex.p2pmsg.crypto.RatchetState
import es.cynovex.p2pmsg.crypto.X3DH
import es.cynovex.p2pmsg.protocol.AttachmentPayload
import es.cynovex.p2pmsg.protocol.HandshakeBlock
import es.cynovex.p2pmsg.protocol.Invitation
import es.cynovex.p2pmsg.protocol.MsgType
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.TextPayload
import es.cynovex.p2pmsg.protocol.capacidadBucket
import es.cynovex.p2pmsg.protocol.fragmentAttachment
import es.cynovex.p2pmsg.protocol.singleFragmentAttachment
import es.cynovex.p2pmsg.storage.ContentVault
import es.cynovex.p2pmsg.storage.SecureStorage
import java.io.File

class ChatEngine {

    private lateinit var identity: IdentityKeyPair
    private lateinit var storage: SecureStorage
    private lateinit var attachmentsDir: File

    // Protege la creacion y el avance de los ratchets frente a otros hilos.
    private val sessionLock = Cerrojo()
    private val sessions = mutableMapOf<String, RatchetState>()

    var onIncomingText: ((peerId: String, body: String) -> Unit)? = null
    var onMensajeEntrante: ((peerId: String, msgId: String) -> Unit)? = null

    private lateinit var diferido: HiloUnico

    /**
     * Rehace la sesion con [peerId] desde su invitacion (la fresca o, si no la hay, la guardada)
     * y recifra con la sesion nueva lo que quedaba en cola. Devuelve false si no hay contacto,
     * la invitacion no se puede leer o no le corresponde.
     */
    fun rehacerSesion(peerId: String): Boolean {
        // A stored bundle is required even when a fresh invitation is found later.
        val bundle = storage.peerBundle(peerId) ?: return false
        val contacto = storage.listContacts().firstOrNull { it.peerId == peerId } ?: return false
        val invitacion = invitacionFresca(peerId, contacto.address)
            ?: try {
                Invitation.decode(bundle)
            } catch (e: Exception) {
                Registro.w("ChatEngine", "La invitacion guardada de ${peerId.take(8)} no se puede leer", e)
                return false
            }
        // La invitacion debe ser del mismo peer y con la identidad que ya se conocia.
        if (invitacion.peerId != peerId || invitacion.bundle.identity != contacto.identidad) {
            Registro.w("ChatEngine", "La invitacion guardada no corresponde a ${peerId.take(8)}: no se rehace")
            return false
        }
        // La sesion se inicia sin llave de un solo uso.
        val b = invitacion.bundle
        val bundleSinOtp = PrekeyBundle(b.identity, b.signedPrekeyPublic, emptyList(), b.kemPublic, b.firma,
            b.capacidades, b.caduca, b.firmaV3)
        // The lock covers everything from X3DH to re-encrypting the queue, so no other thread can
        // advance the new ratchet before the queued envelopes have taken their message keys from
        // it.
        sessionLock.tomar()
        try {
            val (secretos, initial) = X3DH.initiate(identity, bundleSinOtp)
            val ratchet = RatchetState.initSender(secretos, bundleSinOtp.signedPrekeyPublic)
            storage.setPeerKem(peerId, b.kemPublic)
            storage.setSobreV4(peerId, b.abreSobreHibrido())
            guardarRatchet(peerId, ratchet)

            val hs = HandshakeBlock(identity.publicBundle().ed25519Public, identity.publicBundle().mlDsaPublic,
                identity.publicBundle().x25519Public, initial.senderEphemeralPublic, initial.usedOneTimePrekey,
                address, invitacion.inviteId, initial.kemCiphertext).toBytes()
            storage.setPendingHandshake(peerId, hs)

            sessions[peerId] = ratchet
            // Re-cifrar la cola de salida con la sesion nueva, en vez de tirarla.
            recifrarSalientes(peerId, ratchet)
        } finally {
            sessionLock.soltar()
        }
        // This runs after the lock is released and only when the rebuild succeeded.
        storage.resetFalloSesion(peerId)
        Registro.i("ChatEngine", "Sesion rehecha con ${peerId.take(8)}")
        // Un fallo al mandar el dummy no deshace la sesion rehecha.
        runCatching { sendDummy(peerId) }
        // Reintentar ya la cola, en vez de esperar al siguiente tick.
        diferido.ejecutar { runCatching { processRetryTick(peerId) } }
        refresh()
        return true
    }

    /**
     * Re-cifra con la sesion nueva lo que quedo en cola para [peerId]. Lo que no se puede
     * reconstruir se da por perdido; el perfil se descarta y se vuelve a mandar si toca.
     */
    private fun recifrarSalientes(peerId: String, ratchet: RatchetState) {
        val enCola = storage.salientesEnCola(peerId)
        if (enCola.isEmpty()) return
        var recifrados = 0
        var perdidos = 0
        var perfilCaido = false
        // Fragmentos reconstruidos por adjunto, para no rehacerlos en cada fragmento.
        val fragmentosPorAdjunto = HashMap<String, List<Packet>?>()
        for (m in enCola) {
            if (m.msgType == "perfil") {
                // The profile row is deleted and its sent mark set to 0, so the single
                // enviarMiFotoSiToca call at the end sends it again.
                storage.deleteMessageRow(m.id)
                storage.setPerfilEnviado(peerId, 0)
                perfilCaido = true
                continue
            }
            // Story copies are left as they are: they are neither re-encrypted nor marked lost.
            if (m.msgType == "reel_copia") continue
            val packet = try {
                paqueteParaRecifrar(peerId, m, fragmentosPorAdjunto)
            } catch (e: Exception) {
                Registro.w("ChatEngine", "No se puede reconstruir ${m.id.take(8)} (${m.msgType}) para recifrarlo", e)
                null
            }
            if (packet == null) {
                darPorPerdido(m)
                perdidos++
                continue
            }
            val bytes = cifrar(ratchet, packet, peerId)
            val sobre = sellar(peerId, ratchet, bytes, true)
            // The ratchet is persisted after every envelope, so stored state keeps pace with each
            // sealed message.
            guardarRatchet(peerId, ratchet)
            storage.reemplazarSobre(m.id, sobre)
            recifrados++
        }
        // Every package that had a queued message is marked expired, including those whose
        // messages were re-encrypted.
        for (paqueteId in enCola.mapNotNull { it.paqueteId }.toSet()) storage.setEstadoPaquete(paqueteId, "caducado")
        Registro.i("ChatEngine", "Sesion rehecha con ${peerId.take(8)}: $recifrados en cola recifrados, $perdidos perdidos")
        if (perfilCaido) enviarMiFotoSiToca(peerId)
    }

    /**
     * Reconstruye el paquete de un mensaje en cola para volver a cifrarlo, o null si no se puede.
     */
    private fun paqueteParaRecifrar(peerId: String, m: SecureStorage.SalienteEnCola,
        fragmentosPorAdjunto: MutableMap<String, List<Packet>?>): Packet? = when (m.msgType) {
        "text", "reaccion", "edicion", "borrado" -> if (m.id.length != 32) null else {
            val payload = TextPayload.encode(m.body, m.replyTo, esReaccion = m.msgType == "reaccion",
                esEdicion = m.msgType == "edicion",
                esBorrado = m.msgType == "borrado")
            Packet.newMessage(payload).copy(msgId = m.id.aBytes(16))
        }
        "fragment" -> fragmentoParaRecifrar(m, fragmentosPorAdjunto)
        // La copia se rehace desde la fila del mensaje de grupo original.
        "group_copy" -> copiaDeGrupoParaRecifrar(peerId, m)
        else -> null
    }

    /**
     * Fragmento de un adjunto: de la transferencia saliente si la hay; si no, de los fragmentos
     * rehechos a partir del mensaje padre guardado.
     */
    private fun fragmentoParaRecifrar(m: SecureStorage.SalienteEnCola,
        fragmentosPorAdjunto: MutableMap<String, List<Packet>?>): Packet? {
        // A fragment id is the 32-character parent id, a dash and the index. For example, the dash
        // must sit at position 32 and "-3" gives index 3. A stored fragmentIndex wins over the
        // suffix.
        val dash = m.id.lastIndexOf('-')
        if (dash != 32) return null
        val parent = m.id.substring(0, dash)
        val indice = m.fragmentIndex ?: (m.id.substring(dash + 1).toIntOrNull() ?: return null)
        val t = storage.transferencia(parent)?.takeIf { it.direccion == "outgoing" }
        if (t != null) {
            val payload = leerPayloadFragmento(t, indice) ?: return null
            return Packet(MsgType.ATTACHMENT_FRAGMENT, parent.aBytes(16), indice, t.totalFrag, payload,
                "ATTACHMENT_FRAGMENT")
        }
        // getOrPut keeps only non-null results, so a parent that cannot be rebuilt is tried again
        // for each of its fragments.
        val fragmentos = fragmentosPorAdjunto.getOrPut(parent) {
            val padre = storage.storedMessage(parent)
            when {
            padre?.msgType == "reel_copia" -> fragmentoDeHistoriaParaRecifrar(parent)
            // Only attachments with unaVez == 0 are rebuilt.
            padre != null && padre.msgType == "attachment" && padre.unaVez == 0 ->
                // Un adjunto guardado por fragmentos no se rehace.
                if (ContentVault.esPorFragmentos(File(attachmentsDir, parent))) null else {
                val payload = AttachmentPayload.encode(padre.body, readAttachment(parent), padre.pie ?: "", false)
                // A payload that fits one ATTACHMENT_FRAGMENT bucket becomes a single fragment. A
                // larger one is split.
                if (payload.size <= capacidadBucket("ATTACHMENT_FRAGMENT")) listOf(singleFragmentAttachment(payload, parent.aBytes(16)))
                else fragmentAttachment(payload, parent.aBytes(16))
            }
                else -> null
            }
        }
        // An index past the rebuilt list yields null.
        return if (fragmentos == null) null else fragmentos.getOrNull(indice)
    }

    /**
     * Copia de un mensaje de grupo para [peerId], rehecha desde la fila del mensaje original.
     * Null si el grupo o el mensaje ya no estan o el peer ya no es miembro activo.
     */
    private fun copiaDeGrupoParaRecifrar(peerId: String, m: SecureStorage.SalienteEnCola): Packet? {
        if (m.id.length != 32) return null
        val padre = storage.storedMessage(m.groupParent ?: return null) ?: return null
        val gid = padre.peerId
        // Membership is checked now, not when the copy was queued.
        if (!storage.isActiveMember(gid, peerId)) return null
        val texto = when (padre.msgType) {
            "group_edicion" -> TextPayload.encode(padre.body, padre.replyTo, esEdicion = true)
            "group_borrado" -> TextPayload.encode("", padre.replyTo, esBorrado = true)
            "group_reaccion" -> TextPayload.encode(padre.body, padre.replyTo, esReaccion = true)
            "group_text" -> payloadTextoPara(peerId, padre.body, padre.replyTo,
                TextPayload.mencionesDeTexto(padre.menciones))
            else -> return null
        }
        val g = storage.group(gid) ?: return null
        val payload = payloadMensajeGrupo(g, padre.id, padre.anteriorAutor, texto)
        return Packet.newMessage(payload, MsgType.GRUPO).copy(msgId = m.id.aBytes(16))
    }

    /**
     * No se puede recifrar: se marca como perdido. Si es un fragmento, cae con el el documento
     * entero.
     */
    private fun darPorPerdido(m: SecureStorage.SalienteEnCola) {
        storage.markState(m.id, "perdido")
        if (m.msgType != "fragment") return
        val dash = m.id.lastIndexOf('-')
        // There is no parent prefix to act on.
        if (dash <= 0) return
        val parent = m.id.substring(0, dash)
        val t = storage.transferencia(parent)
        // An outgoing transfer is given up as a whole. Otherwise only the parent row is marked
        // lost.
        if (t?.direccion == "outgoing") rendirTransferencia(parent, "la sesion se rehizo y el documento ya no se puede leer")
        else storage.markState(parent, "perdido")
    }

    /**
     * Cuenta un sobre que no se pudo descifrar de un contacto conocido; al tercero seguido se
     * registra la sesion como rota y se refresca.
     */
    private fun contarFalloDeSesion(bytes: ByteArray, remitente: String?) {
        // Without an explicit sender, it is read from the envelope. If that fails, nothing is
        // counted.
        val sender = remitente ?: runCatching { abrirSobre(bytes).sobre.senderPeerId }.getOrNull() ?: return
        if (storage.listContacts().none { it.peerId == sender }) return   // desconocido

        val n = storage.bumpFalloSesion(sender)
        // Exactly three, not three or more: the warning and refresh happen once per streak. The
        // counter goes back to zero only through resetFalloSesion.
        if (n == 3) {
            Registro.w("ChatEngine", "Sesion rota con ${sender.take(8)}: $n sobres seguidos sin descifrar")
            refresh()
        }
    }

    /** Texto de un contacto: se guarda, se confirma y se avisa por los callbacks. */
    private fun receiveText(sender: String, packet: Packet) {
        val msgId = hex(packet.msgId)
        // This is read before the message is stored. A duplicate is still acknowledged and still
        // updates photo and support state, but is not stored again, applied or announced.
        val nuevo = !storage.messageExists(msgId)
        val contenido = TextPayload.decode(packet.payload)
        val text = contenido.texto
        // If several flags are set, edit takes precedence over deletion, and deletion over
        // reaction.
        val tipo = when {
            contenido.esEdicion -> "edicion"
            contenido.esBorrado -> "borrado"
            contenido.esReaccion -> "reaccion"
            else -> "text"
        }
        if (nuevo) storage.enqueueMessage(msgId, sender, "incoming", packet.payload, packet.bucket, text, tipo,
            ttl = storage.getEphemeralTtl(sender), replyTo = contenido.respuestaA)
        enviarMiFotoSiToca(sender)
        if (contenido.anunciaReels) aprenderSoporteReels(sender)
        if (contenido.anunciaGrande) aprenderSoporteGrande(sender)
        sendAck(sender, packet.msgId, null)
        if (nuevo) {
            if (contenido.esEdicion || contenido.esBorrado) aplicarEdicionOBorrado(sender, sender, contenido, false)
            refresh()
            // Reacciones, ediciones y borrados no se avisan como texto nuevo.
            if (!contenido.esReaccion && !contenido.esEdicion && !contenido.esBorrado) onIncomingText?.invoke(sender, text)
            onMensajeEntrante?.invoke(sender, msgId)
        }
    }

}
