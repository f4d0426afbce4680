package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.crypto.AlmacenPrekeys
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.crypto.PublicIdentity
import es.cynovex.p2pmsg.crypto.RatchetState
import es.cynovex.p2pmsg.crypto.X3DH
import es.cynovex.p2pmsg.crypto.X3DHInitialMessage
import es.cynovex.p2pmsg.protocol.Envelope
import es.cynovex.p2pmsg.protocol.HandshakeBlock
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.decryptPacket
import es.cynovex.p2pmsg.storage.RatchetStateCodec
import es.cynovex.p2pmsg.storage.SecureStorage

/**
 * Motor de chat: sesiones con cada contacto, sellado y apertura de sobres,
 * confirmaciones de entrega y alta de contactos por handshake.
 */
class ChatEngine(
    private val identity: IdentityKeyPair,
    private val prekeys: AlmacenPrekeys,
    private val storage: SecureStorage,
) {
    private val sessions = mutableMapOf<String, RatchetState>()
    private var onEntregado: ((String) -> Unit)? = null
    private var onContactoNuevo: ((String, String?) -> Unit)? = null
    private var invitacionMultiuso: (String) -> Boolean = { false }

    /** Momento del último [refresh] parcial, para no pintar por cada chunk a toda velocidad. */
    @Volatile
    private var ultimoRefrescoParcial = 0L

    /** Contactos a los que ya hemos sellado un sobre de sesión en este arranque, para
     *  avisarlo una sola vez en el log. */
    private val sobresDeSesionSellados = mutableSetOf<String>()

    /** Contactos cuyo primer sobre de sesión hemos abierto en este arranque, para
     *  avisarlo una sola vez en el log. */
    private val sobresDeSesionAbiertos = mutableSetOf<String>()

    /** Las claves de sobre con las que se abren los sobres de cada contacto, cacheadas en
     *  memoria; se cargan del almacén la primera vez que hacen falta. */
    private val clavesSobre = LinkedHashMap<String, List<ByteArray>>()
    private val cerrojoClavesSobre = Cerrojo()

    /** Si [clavesSobre] ya está cargado del almacén, sea vacío o no. */
    private var clavesSobreCargadas = false

    /** Contactos a los que se pide con v1, con el momento en que se bajó a v1. */
    private val pendientesEnV1 = HashMap<String, Long>()

    /** Momento del primer fallo v2 de cada contacto que aún no ha bajado a v1. */
    private val primerFalloV2 = HashMap<String, Long>()

    /** Tiempo mínimo entre el primer fallo v2 y el siguiente para bajar a v1. */
    internal var segundoFalloV2Ms = 2 * 60 * 1000L

    private val diferido = HiloUnico()

    /** Refresco parcial de pantalla, a lo sumo cada ~1,5 s, para no saturar la UI cuando
     *  llegan muchos paquetes seguidos. */
    private fun refrescarParcial() {
        val ahora = ahoraMs()
        // The first call after start always refreshes. With the last refresh at 10 000 ms, a call
        // at 11 000 is dropped and one at 11 500 refreshes.
        if (ahora - ultimoRefrescoParcial < 1500L) return
        ultimoRefrescoParcial = ahora
        refresh()
    }

    /** Recepción de un ACK: marcamos acked y borramos el blob cacheado. Si es el de un
     *  fragmento de una transferencia propia, se avanza su cola y, cuando están todos
     *  confirmados, se da por hecha cerrando el cursor y se avisa con [onEntregado]. */
    private fun receiveAck(packet: Packet) {
        val ackedId = Packet.parseAckPayload(packet.payload)
        val previousState = storage.messageState(ackedId)
        // A repeated ACK stops here, so callbacks, counters and refresh run once per id.
        if (previousState == "acked") return
        storage.markAcked(ackedId)
        Registro.i("ChatEngine", "Confirmado ${ackedId.take(8)}")
        val row = storage.storedMessage(ackedId)
        if (row?.msgType == "perfil") {
            storage.clearBlob(ackedId)
        }
        val rowForDelete = storage.storedMessage(ackedId)
        if (rowForDelete?.msgType == "buzon") {
            storage.deleteMessageRow(ackedId)
        }
        // Si éste era el ack de un FRAGMENTO de una transferencia, contamos el avance del cursor y
        // pedimos avanzar la cola de ese contacto. Sólo una transferencia saliente alimenta su cursor.
        // El id de un fragmento es `padre + "-" + índice`: se separa en el ÚLTIMO guión.
        val dash = ackedId.lastIndexOf('-')
        if (dash > 0) {
            // For "abc-def-3" the parent is "abc-def".
            val parentId = ackedId.substring(0, dash)
            storage.clearBlob(ackedId)
            val xfer = storage.transferencia(parentId)
            val propia = xfer?.takeIf { xfer.direccion == "outgoing" }
            if (propia != null) {
                storage.confirmarFragmentoTransferencia(parentId)
                // Queue advancement runs on the single deferred thread. A failure there is caught,
                // so it does not stop this ACK from being processed.
                diferido.ejecutar { runCatching { avanzarTransferencias(propia.peerId) } }
            }
            // A transfer that is not outgoing, or is unknown, is checked against a total of 0.
            val total = propia?.totalFrag ?: 0
            if (storage.allFragmentsAcked(parentId, total)) {
                storage.markAcked(parentId)
                if (propia != null) {
                    storage.setEstadoTransferencia(parentId, "hecha")
                    cerrarCursor(parentId)
                }
                onEntregado?.invoke(parentId)
            }
        } else {
            onEntregado?.invoke(ackedId)
        }
        // Si éste era el ack de una COPIA de un grupo, se apunta en el padre, que queda
        // confirmado cuando lo están todas sus copias.
        val grupo = storage.groupParentOf(ackedId)
        // A group copy's blob is cleared, and the parent is marked acked once every copy is.
        if (grupo != null) {
            storage.clearBlob(ackedId)
            storage.confirmarCopiaGrupo(ackedId, grupo)
            if (storage.allGroupCopiesAcked(grupo)) {
                storage.markAcked(grupo)
            }
        }
        refresh()
    }

    private fun derivarSesionesDelHandshake(
        sender: String,
        handshake: HandshakeBlock,
    ): List<RatchetState> {
        val senderIdentity = PublicIdentity(
            ed25519 = handshake.senderEd25519,
            mlDsa65 = handshake.senderMlDsa,
            x25519 = handshake.senderX25519,
        )

        // El peer_id del remitente tiene que corresponder a su identidad pública; si no,
        // cualquiera podría hacerse pasar por otro contacto.
        if (senderIdentity.peerId != sender) {
            Registro.w("ChatEngine", "Handshake con peer_id que no corresponde a su clave pública: descartado")
            return emptyList()
        }

        // La preclave de un solo uso, si el remitente la usó, tiene que seguir en el almacén.
        val otpUsada = handshake.usedOneTimePrekey?.let { pubUsada ->
            val priv = prekeys.otpPrivada(pubUsada) ?: run {
                Registro.w("ChatEngine", "Handshake de ${sender.take(8)} con una OTP que no tenemos (consumida o caducada): descartado")
                return emptyList()
            }
            mapOf(pubUsada.hex() to priv)
        } ?: emptyMap()

        val inicial = X3DHInitialMessage(
            senderIdentity = senderIdentity,
            senderEphemeralX25519 = handshake.ephemeralPublic,
            usedOneTimePrekeyPublic = handshake.usedOneTimePrekey,
            kemCiphertext = handshake.kemCiphertext,
        )

        // One candidate session is built per prekey generation, because the sender may have used
        // an older signed prekey. The one-time prekey is only looked up here and is consumed in
        // commitHandshake.
        val ratchets = prekeys.generaciones().map { generacion ->
            val secreto = X3DH.respond(
                spkPrivate = generacion.signedPrekeyPrivateJca,
                otpPrivates = otpUsada,
                localIdentity = identity,
                initialMessage = inicial,
                kemPrivate = generacion.kemPrivate,
            )
            RatchetState.initReceiver(
                rootKey = secreto,
                localSpkPublicX25519 = generacion.bundle.signedPrekeyPublic,
                localSpkPrivateJca = generacion.signedPrekeyPrivateJca,
            )
        }
        val invitation = storage.invitation(handshake.inviteId)
        // Una invitación REVOCADA no da paso a sesión nueva.
        if (invitation?.revoked == true) {
            Registro.w("ChatEngine", "Handshake con una invitacion revocada: descartado")
            return emptyList()
        }
        // Una invitación ya usada por otro peer sólo vale si es de varios usos.
        if (invitation != null && invitation.useCount > 0 &&
            invitation.usedBy != sender && !invitacionMultiuso(invitation.inviteId)) {
            Registro.w("ChatEngine", "Handshake de ${sender.take(8)} con una invitacion ya usada por otro: descartado")
            return emptyList()
        }
        return ratchets
    }

    /** Prueba a descifrar con cada sesión candidata y devuelve la primera que lo consigue,
     *  junto con el paquete. */
    private fun descifrarConAlguna(
        candidatos: List<RatchetState>,
        sessionBytes: ByteArray,
        aad: ByteArray,
    ): Pair<RatchetState, Packet>? {
        // The first candidate that decrypts wins, and any exception just moves on to the next. An
        // empty list, or no match, gives null.
        for (r in candidatos) {
            val paquete = try {
                r.decryptPacket(sessionBytes, aad)
            } catch (e: Exception) {
                continue
            }
            return r to paquete
        }
        return null
    }

    /** Sella los bytes de sesión para [peerId]: con el handshake pendiente si se pide, con la
     *  clave de sobre de la sesión si el contacto ya los abre, o con su clave pública. */
    private fun sellar(
        peerId: String,
        ratchet: RatchetState,
        sessionBytes: ByteArray,
        conHandshake: Boolean,
    ): ByteArray {
        // The handshake is attached only when requested and one is still pending for this peer.
        val handshake = if (conHandshake) {
            storage.getPendingHandshake(peerId)?.let { HandshakeBlock.fromBytes(it) }
        } else {
            null
        }
        if (handshake != null) {
            // The hybrid envelope is used only when the peer is marked v4 and its KEM key is
            // stored. Otherwise a classic envelope carries the handshake.
            val kem = if (storage.sobreV4(peerId)) storage.peerKem(peerId) else null
            return if (kem != null) {
                Envelope.sealHibrido(recipientKey(peerId), kem, this.peerId, handshake, sessionBytes)
            } else {
                Envelope.seal(recipientKey(peerId), this.peerId, handshake, sessionBytes)
            }
        }
        // The session key is used only once the peer is known to open session envelopes. Otherwise
        // the envelope is sealed to its public key without a handshake.
        val clave = if (ratchet.pq.suAbreSobres) ratchet.claveDeSobreParaSellar() else null
        return if (clave != null) {
            if (sobresDeSesionSellados.add(peerId)) {
                Registro.i("ChatEngine", "Primer sobre de sesion sellado a ${peerId.take(8)}")
            }
            Envelope.sealConClaveDeSesion(clave, this.peerId, sessionBytes)
        } else {
            Envelope.seal(recipientKey(peerId), this.peerId, null, sessionBytes)
        }
    }

    /** Anota que [peerId] no ha respondido en v2. El primer fallo sólo se apunta; uno
     *  posterior, pasado [segundoFalloV2Ms], hace que se le pida con v1. */
    private fun anotarFalloV2(peerId: String) {
        val ahora = ahoraMs()
        val primero = primerFalloV2[peerId]
        if (primero == null) {
            primerFalloV2[peerId] = ahora
            Registro.i("ChatEngine", "Sin respuesta v2 de ${peerId.take(8)}: se vuelve a pedir con v2 antes de bajar a v1")
        } else if (ahora - primero >= segundoFalloV2Ms) {
            primerFalloV2.remove(peerId)
            pendientesEnV1[peerId] = ahora
            Registro.i("ChatEngine", "Sin respuesta v2 de ${peerId.take(8)} dos veces: durante una hora se pide con v1")
        }
    }

    /** Claves de sobre de todos los contactos, de la más reciente a la más antigua. Las claves
     *  se guardan concatenadas en bloques de 32 bytes. */
    private fun candidatosDeSobre(): List<Pair<String, List<ByteArray>>> {
        cerrojoClavesSobre.tomar()
        try {
            if (!clavesSobreCargadas) {
                for ((peer, blob) in storage.clavesSobreDeTodos()) {
                    // Each stored blob is cut into 32-byte keys, so a 96-byte blob gives three
                    // keys. A trailing remainder shorter than 32 bytes is dropped.
                    clavesSobre[peer] = (0 until blob.size / 32).map { blob.copyOfRange(it * 32, it * 32 + 32) }
                }
                clavesSobreCargadas = true
            }
            // Entries come out newest first. guardarRatchet removes and re-inserts a peer, so the
            // contact whose session changed last is tried first when opening.
            return clavesSobre.entries.reversed().map { it.key to it.value }
        } finally {
            cerrojoClavesSobre.soltar()
        }
    }

    /** Guarda el estado de la sesión y actualiza sus claves de sobre, en memoria y en el almacén. */
    private fun guardarRatchet(peerId: String, ratchet: RatchetState) {
        storage.saveRatchetState(peerId, RatchetStateCodec.encode(ratchet))
        val claves = ratchet.clavesDeSobreParaAbrir()
        cerrojoClavesSobre.tomar()
        try {
            if (!clavesSobreCargadas) {
                // The stored keys are loaded before this peer's entry changes, so the cache holds
                // every contact and the loaded flag is already set.
                candidatosDeSobre()
            }
            clavesSobre.remove(peerId)
            if (claves.isNotEmpty()) {
                clavesSobre[peerId] = claves
            }
        } finally {
            cerrojoClavesSobre.soltar()
        }
        // Keys are concatenated in order, in the same 32-byte layout candidatosDeSobre reads back.
        // With no keys left, null is stored.
        storage.setClavesSobre(peerId, if (claves.isEmpty()) null else claves.reduce { a, b -> a + b })
    }

    private fun abrirSobre(bytes: ByteArray): Envelope.Abierto {
        val abierto = Envelope.abrir(
            bytes,
            candidatosDeSobre(),
            identity.x25519.jcaPrivate,
            prekeys.generaciones().map { it.kemPrivate },
        )
        // The contact is null when no session key opened the envelope. Set.add is true only the
        // first time, so the log appears once per contact.
        val de = abierto.contacto
        if (de != null && sobresDeSesionAbiertos.add(de)) {
            Registro.i("ChatEngine", "Primer sobre de sesion abierto de ${de.take(8)}")
        }
        if (bytes.isNotEmpty() && bytes[0] == 4.toByte()) {
            Registro.i(
                "ChatEngine",
                "Primer sobre hibrido abierto de ${abierto.sobre.senderPeerId.take(8)} (${bytes.size} B)",
            )
        }
        return abierto
    }

    /** Da de alta (o actualiza) el contacto del handshake, apunta el uso de la invitación,
     *  guarda la sesión y consume la preclave de un solo uso. */
    private fun commitHandshake(sender: String, handshake: HandshakeBlock, ratchet: RatchetState) {
        val existing = storage.listContacts().firstOrNull { it.peerId == sender }
        val invitation = storage.invitation(handshake.inviteId)
        // An existing contact keeps its name and verified flag. The invitation label only names
        // new contacts.
        val name = existing?.displayName ?: invitation?.label ?: "Desconocido ${sender.take(8)}"
        storage.upsertContact(
            sender,
            name,
            handshake.senderAddress,
            PublicIdentity(
                ed25519 = handshake.senderEd25519,
                mlDsa65 = handshake.senderMlDsa,
                x25519 = handshake.senderX25519,
            ),
            existing?.verified ?: false,
        )
        if (invitation != null) {
            storage.markInvitationUsed(invitation.inviteId, sender)
            storage.setMyInviteId(sender, invitation.inviteId)
            invitation.groupId?.let { storage.setViaGroup(sender, it) }
        }
        sessions[sender] = ratchet
        // The one-time prekey is consumed only after the contact and session are recorded.
        handshake.usedOneTimePrekey?.let { prekeys.consumirOtp(it) }
        // New-contact notice is sent only when the sender was not already listed.
        if (existing == null) {
            onContactoNuevo?.invoke(sender, invitation?.inviteId)
        }
        cifrarCopiasDiferidas(sender)
    }
}
