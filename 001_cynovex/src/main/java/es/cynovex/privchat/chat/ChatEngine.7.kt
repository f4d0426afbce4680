package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.comun.deLatin1
import es.cynovex.p2pmsg.protocol.HandshakeBlock
import es.cynovex.p2pmsg.protocol.Invitation
import es.cynovex.p2pmsg.protocol.MsgType
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.PacketError
import es.cynovex.p2pmsg.protocol.conversationAad
import es.cynovex.p2pmsg.protocol.decryptPacket
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.transport.Transport
import es.cynovex.p2pmsg.transport.TransporteInvitaciones
import kotlinx.coroutines.flow.MutableStateFlow

class ChatEngine internal constructor(
    private val storage: SecureStorage,
    private val transport: Transport,
) {
    /** Recibe los controles del Buzón que llegan dentro de un sobre. */
    @Volatile private var alControlBuzon: ((String, ByteArray) -> Unit)? = null

    /** Reconoce sobres que no son de este motor; si los acepta, no se cuentan como fallo. */
    @Volatile private var sobreAjeno: ((ByteArray) -> Boolean)? = null

    private val sessionLock = Cerrojo()

    private val _dummyTraffic = MutableStateFlow(DummyTrafficStats(0, 0))

    /** Momento del último envío fallido a cada par. */
    private val ultimoFalloEnvio: MutableMap<String, Long> = java.util.concurrent.ConcurrentHashMap()

    private val diferido = HiloUnico()

    private fun anotarEnvio(peerId: String, entregado: Boolean) {
        // A delivery clears the peer's failure time, and a failure overwrites it with the current
        // time.
        if (entregado) {
            ultimoFalloEnvio.remove(peerId)
        } else {
            ultimoFalloEnvio[peerId] = ahoraMs()
        }
    }

    fun purgeEphemeral(): Int {
        val borrados = storage.purgeEphemeral { msgIdHex ->
            val hilo = MensajeEfimero.hiloDesdeMsgId(unhex(msgIdHex)) ?: return@purgeEphemeral
            // Attachments are matched on the first 32 hex characters of their message id, the same
            // form as `msgIdHex`.
            Adjuntos.menciones(Registro.rutaSegura("hilos/$hilo"))
                .filter { it.msgId.take(32) == msgIdHex }
                .forEach { Adjuntos.borrarRuta(it.ruta) }
        }
        // Los sobres recibidos se olvidan pasada una semana.
        storage.pruneReceivedEnvelopes(7 * 24 * 3600.0)
        // Y los reels caducados.
        val caducados = storage.purgeReels(ahoraMs()) { idx ->
            val hid = unhex(idx)
            com.privchat.android.reels.ReelsStore(Registro.rutaSegura(
                "hilos/${MensajeEfimero.hiloDesdeMsgId(hid)}")).borrar(hid)
        }
        // The listing is refreshed only when something was removed. The result counts ephemeral
        // messages plus expired reels.
        if (borrados > 0 || caducados > 0) refresh()
        return borrados + caducados
    }

    /** Entrada de cada buzón. */
    fun onWire(bytes: ByteArray) {
        procesarSobre(bytes, false)
    }

    /**
     * Trata un sobre que llegó por algún buzón. Devuelve si se pudo abrir.
     *
     * Un sobre ya recibido no se vuelve a abrir: solo se reenvía su acuse.
     */
    fun procesarSobre(bytes: ByteArray, dePaquete: Boolean): Boolean {
        var abierto = false
        var remitente: String? = null
        val digest = sha256Hex(bytes)
        try {
            storage.receivedEnvelope(digest)?.let { ya ->
                if (storage.isBloqueado(ya.peerId)) return true
                Registro.i("ChatEngine", "Sobre repetido de ${ya.peerId.take(8)}: se reenvia el ACK")
                // The digest of the raw bytes is the duplicate key, so a resent envelope is only
                // acknowledged again and never decrypted twice. The first 32 hex characters of the
                // stored id are the 16-byte message id.
                sendAck(ya.peerId, unhex(ya.msgId.take(32)), ya.fragmentIndex)
                return true
            }
            val sobre = try {
                abrirSobre(bytes).sobre
            } catch (e: Exception) {
                val ajeno = sobreAjeno
                // If the handler throws, the envelope counts as not recognised. One it accepts
                // returns false without reaching the session-failure count below.
                if (ajeno != null && runCatching { ajeno(bytes) }.getOrDefault(false)) return false
                throw e
            }
            val sender = sobre.senderPeerId
            remitente = sender
            if (storage.isBloqueado(sender)) {
                Registro.i("ChatEngine", "Sobre de ${sender.take(8)} descartado: contacto bloqueado")
                return false
            }
            var contactoConfirmado = false
            val packet = sessionLock.bloqueado {
                val handshake = sobre.handshake
                var ratchet = session(sender)
                var porConfirmar: HandshakeBlock? = null
                var rehecha = false
                val aad = conversationAad(sender, peerId)
                val decrypted: Packet
                if (ratchet == null) {
                    if (handshake == null) {
                        Registro.w("ChatEngine", "Sobre de ${sender.take(8)} sin sesión y sin handshake: descartado")
                        return false
                    }
                    val candidatos = derivarSesionesDelHandshake(sender, handshake)
                    if (candidatos.isEmpty()) return false
                    val (r, d) = descifrarConAlguna(candidatos, sobre.sessionBytes, aad)
                        ?: error("Ninguna generacion de prekeys descifra el handshake de ${sender.take(8)}")
                    ratchet = r
                    decrypted = d
                    porConfirmar = handshake
                } else {
                    decrypted = try {
                        decryptPacket(
                            ratchet, sobre.sessionBytes, aad,
                            { leida -> storage.guardarColaBuzon(sender, leida) },
                            { cola -> storage.guardarColaCerca(sender, cola) },
                        )
                    } catch (e: PacketError) {
                        // The ratchet is stored before rethrowing, so the state it reached is kept
                        // even though this packet is rejected.
                        guardarRatchet(sender, ratchet)
                        throw e
                    } catch (e: Exception) {
                        // Si la sesión conocida no sirve, se intenta rehacerla con el handshake del sobre.
                        if (handshake == null) throw e
                        val nuevas = derivarSesionesDelHandshake(sender, handshake)
                        if (nuevas.isEmpty()) throw e
                        val (r, d) = descifrarConAlguna(nuevas, sobre.sessionBytes, aad) ?: throw e
                        ratchet = r
                        porConfirmar = handshake
                        rehecha = true
                        Registro.i("ChatEngine", "Sesión rehecha con ${sender.take(8)} desde un handshake nuevo")
                        d
                    }
                }
                porConfirmar?.let {
                    // The handshake is committed only once one of its derived sessions has
                    // actually decrypted this envelope.
                    commitHandshake(sender, it, ratchet)
                    contactoConfirmado = true
                }
                guardarRatchet(sender, ratchet)
                // Queued outgoing messages are re-encrypted with the rebuilt session.
                if (rehecha) recifrarSalientes(sender, ratchet)
                // Any successful open, by handshake or by an existing session, clears the pending
                // handshake for this peer.
                storage.setPendingHandshake(sender, null)
                decrypted
            }
            // The refresh runs after the lock is released.
            if (contactoConfirmado) refresh()
            abierto = true
            storage.setUltimoRemitenteAbierto(sender)
            try {
                when (packet.msgType) {
                    MsgType.MESSAGE -> {
                        receiveText(sender, packet)
                        storage.rememberReceivedEnvelope(digest, sender, hex(packet.msgId), null)
                    }
                    MsgType.ATTACHMENT_FRAGMENT -> {
                        receiveFragment(sender, packet)
                        storage.rememberReceivedEnvelope(digest, sender, hex(packet.msgId), packet.fragmentIndex)
                    }
                    // ACK and DUMMY packets are not remembered, so they are never acknowledged as
                    // repeats.
                    MsgType.ACK -> receiveAck(packet)
                    MsgType.DUMMY -> {
                        _dummyTraffic.value = _dummyTraffic.value.copy(received = _dummyTraffic.value.received + 1)
                    }
                    MsgType.PERFIL -> {
                        receivePerfil(sender, packet)
                        storage.rememberReceivedEnvelope(digest, sender, hex(packet.msgId), null)
                    }
                    MsgType.BUZON -> {
                        sendAck(sender, packet.msgId, null)
                        storage.rememberReceivedEnvelope(digest, sender, hex(packet.msgId), null)
                        runCatching { alControlBuzon?.invoke(sender, packet.payload) }
                            .onFailure { Registro.w("ChatEngine", "Control del Buzón fallido", it) }
                    }
                    MsgType.GRUPO -> {
                        receiveGrupo(sender, packet)
                        storage.rememberReceivedEnvelope(digest, sender, hex(packet.msgId), null)
                    }
                }
            } catch (e: Exception) {
                // La carga no se pudo tratar: se confirma igual para que el otro extremo no la reenvíe.
                Registro.w("ChatEngine",
                    "Carga de ${sender.take(8)} (${packet.msgType}) ilegible: se confirma y se descarta", e)
                // Only attachment fragments carry an index into the acknowledgement and the
                // duplicate record.
                val indice = packet.fragmentIndex.takeIf { packet.msgType == MsgType.ATTACHMENT_FRAGMENT }
                runCatching { sendAck(sender, packet.msgId, indice) }
                runCatching { storage.rememberReceivedEnvelope(digest, sender, hex(packet.msgId), indice) }
            }
            // Retrying sends to the sender runs on the single deferred thread, so it never holds
            // up handling of this envelope.
            diferido.ejecutar {
                runCatching { retryNow(sender) }
                    .onFailure { Registro.w("ChatEngine", "Reintento tras recibir fallido", it) }
            }
            // Only reached after a successful open, which clears this peer's session-failure
            // count.
            runCatching { storage.resetFalloSesion(sender) }
            return abierto
        } catch (e: PacketError) {
            Registro.w("ChatEngine", "Carga de ${remitente?.take(8)} ilegible: se descarta", e)
            val de = remitente
            val id = e.msgId
            // A failed decrypt can be acknowledged only when both the sender and the message id
            // are known. Otherwise it is just dropped and `abierto` stays false.
            if (de != null && id != null) {
                runCatching { sendAck(de, id, null) }
                runCatching { storage.rememberReceivedEnvelope(digest, de, hex(id), null) }
            }
        } catch (e: Exception) {
            Registro.w("ChatEngine", "Sobre descartado", e)
            // Envelopes that came through `dePaquete` never add to the session-failure count.
            if (!dePaquete) {
                runCatching { contarFalloDeSesion(bytes, remitente) }
            }
        }
        return abierto
    }

    /** Pide al par su invitación actual y la guarda si sigue siendo la del mismo contacto. */
    private fun invitacionFresca(peerId: String, direccion: String?): Invitation.Parsed? {
        val transporte = transport as? TransporteInvitaciones ?: return null
        val inviteId = storage.peerInviteId(peerId) ?: return null
        if (direccion == null) return null
        val contacto = storage.listContacts().firstOrNull { it.peerId == peerId } ?: return null
        val respuesta = transporte.invitationFetch(direccion, Invitation.encodePeticion(inviteId)) ?: return null
        return try {
            val bytes = Invitation.decodeRespuesta(respuesta) ?: return null
            val parsed = Invitation.decode(Invitation.asPastableText(deLatin1(bytes)))
            // A fetched invitation is stored only if it names the same peer and the same identity
            // key as the saved contact. A different identity is discarded rather than replacing
            // the contact's bundle.
            if (parsed.peerId != peerId || parsed.bundle.identity != contacto.identidad) return null
            storage.setPeerBundle(peerId, Invitation.asPastableText(deLatin1(bytes)))
            parsed
        } catch (e: Exception) {
            Registro.w("ChatEngine", "La invitacion fresca de ${peerId.take(8)} no sirve", e)
            null
        }
    }

    /**
     * A session can only be rebuilt from a stored bundle.
     */
    fun puedoRehacerSesion(peerId: String): Boolean = storage.peerBundle(peerId) != null
}
