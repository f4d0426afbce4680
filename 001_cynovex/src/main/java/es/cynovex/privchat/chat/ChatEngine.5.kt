package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.crypto.RatchetState
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.Paquete
import es.cynovex.p2pmsg.storage.ContentVault
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.transport.Cerca
import java.io.EOFException
import java.io.File
import java.io.InputStream

class ChatEngine(
    private val identity: IdentityKeyPair,
    private val storage: SecureStorage,
    contentKey: ByteArray,
    private val attachmentsDir: File
) {
    /** Clave con la que se leen los adjuntos guardados en el vault; @Volatile porque se sustituye en caliente. */
    @Volatile private var contentKey: ByteArray = contentKey

    private val sessionLock = Cerrojo()
    private var abridorDocumento: AbridorDocumento? = null

    /** Paquete recien creado: su id, el fichero cifrado y cuantos sobres y ACK lleva. */
    class PaqueteCreado(val id: String, val fichero: ByteArray, val nSobres: Int)
    /** Resultado de importar un paquete. */
    class PaqueteImportado(val peerId: String, val nSobres: Int, val abiertos: Int)

    /** Abre el contenido de un adjunto: del vault si esta en disco, si no desde el origen de su transferencia. */
    private fun abrirContenido(id: String): InputStream? {
        val fichero = File(attachmentsDir, id)
        if (fichero.exists()) {
            val m = storage.storedMessage(id)
            // If no stored row exists for the id, header and tail sizes default to 0.
            return ContentVault.leer(contentKey, fichero, m?.cabeceraBytes ?: 0, m?.colaBytes ?: 0)
        }
        /**
         * When the file is not on disk, the attachment is read from its transfer origin starting
         * at byte 0.
         */
        return storage.transferencia(id)?.origen?.let { abrirOrigen(it, 0L) }
    }

    /** Abre un origen ("vault:<id>" o un documento externo) a partir del byte [desde]. */
    private fun abrirOrigen(origen: String, desde: Long): InputStream? {
        // An origin that does not start with "vault:" goes to the document opener. If no opener is
        // set, the result is null.
        if (origen.startsWith("vault:")) {
            val id = origen.removePrefix("vault:")
            val fichero = File(attachmentsDir, id)
            // A missing vault file yields null instead of throwing, so callers must handle null.
            if (!fichero.exists()) return null
            val m = storage.storedMessage(id)
            return ContentVault.leer(contentKey, fichero, m?.cabeceraBytes ?: 0, m?.colaBytes ?: 0)
                .also { saltar(it, desde) }
        }
        return abridorDocumento?.abrir(origen, desde)
    }

    /** Descarta [bytes] bytes de la entrada; falla si se acaba antes. */
    private fun saltar(entrada: InputStream, bytes: Long) {
        // read may return fewer bytes than requested, so the loop runs until the full count is
        // consumed. For example, skipping 150000 bytes takes reads of at most 65536, 65536 and
        // 18928.
        val basura = ByteArray(65536)
        var quedan = bytes
        while (quedan > 0L) {
            val n = entrada.read(basura, 0, minOf(quedan, basura.size.toLong()).toInt())
            // Running out of input before the offset is reached is an error, not a short skip.
            if (n < 0) throw EOFException("El documento se acabo antes de lo esperado")
            quedan -= n
        }
    }

    /**
     * Cifra y encola cada fragmento del adjunto y deja la fila del adjunto con su nombre y pie.
     * Con [unaVez] no se guarda copia del contenido en disco.
     */
    private fun encolarAdjunto(
        peerId: String,
        name: String,
        content: ByteArray,
        fragments: List<Packet>,
        pie: String = "",
        unaVez: Boolean = false
    ) {
        // The TTL is read before the lock is taken and applies to every fragment and to the
        // attachment row.
        val ttl = storage.getEphemeralTtl(peerId)
        sessionLock.bloqueado {
            // Without a session this throws before anything is enqueued or written.
            val ratchet = session(peerId) ?: throw SinSesion(peerId)
            // The first fragment's msgId becomes the attachment id, so fragments must not be
            // empty.
            val msgIdHex = hex(fragments.first().msgId)
            for (fragment in fragments) {
                // Each fragment is stored under "<attachment id>-<fragment index>".
                enqueueOutgoing(peerId, ratchet, fragment, "$msgIdHex-${fragment.fragmentIndex}", null, "fragment", ttl)
            }
            if (!unaVez) writeAttachment(msgIdHex, content)
            // The attachment row has an empty envelope because its ciphertext travels in the
            // fragment rows.
            storage.enqueueMessage(
                id = msgIdHex, peerId = peerId, direction = "outgoing",
                envelope = ByteArray(0), bucket = fragments.first().bucket, body = name,
                msgType = "attachment", chunkCount = fragments.size,
                reactionTtlSeconds = ttl,
                pie = pie.ifBlank { null },
                unaVez = if (unaVez) 1 else 0
            )
        }
        // Refresh and retry run after the lock is released.
        refresh()
        processRetryTick(peerId)
    }

    private fun enqueueOutgoing(peerId: String, ratchet: RatchetState, packet: Packet, storageId: String, body: String?, msgType: String, ttlSeconds: Int?, replyToMsgId: String? = null) {
        // Encrypting advances the ratchet, so it is saved right after sealing to keep the stored
        // state in step with this envelope.
        val inner = cifrar(ratchet, packet, peerId)
        val sealed = sellar(peerId, ratchet, inner, conHandshake = true)
        guardarRatchet(peerId, ratchet)
        storage.enqueueMessage(
            id = storageId, peerId = peerId, direction = "outgoing", envelope = sealed,
            bucket = packet.bucket, body = body, msgType = msgType,
            chunkIndex = if (msgType == "fragment") packet.fragmentIndex else null,
            chunkCount = if (msgType == "fragment") packet.totalFragments else null,
            reactionTtlSeconds = ttlSeconds, replyToMsgId = replyToMsgId
        )
    }

    /**
     * Throws IllegalStateException when the contact's X25519 key is unknown.
     */
    private fun recipientKey(peerId: String): ByteArray =
        checkNotNull(storage.identityX25519(peerId)) { "No se conoce la clave X25519 de $peerId" }

    private fun claveCercaV1(peerId: String): ByteArray? =
        storage.identityX25519(peerId)?.let {
            Cerca.claveDelPar(identity.x25519.jcaPrivate, it, this.peerId, peerId)
        }

    /** Claves de cercania con un contacto, derivadas de la maestra v1, o null si no se conoce su clave. */
    fun clavesCercaCon(peerId: String): Cerca.ClavesDelPar? =
        claveCercaV1(peerId)?.let { maestra ->
            clavesPar.claves(peerId, maestra)
        }

    /** Claves renovadas de cercania con un contacto, o null si aun no hay. */
    fun clavesCercaRenovadasCon(peerId: String): Cerca.ClavesDelPar? = clavesPar.clavesRenovadas(peerId)

    /** Malla: el anuncio actual junto con las claves de paquete del contacto. */
    fun clavesMallaCon(peerId: String): Cerca.ClavesDelPar? =
        claveCercaV1(peerId)?.let { maestra ->
            val actuales = clavesPar.claves(peerId, maestra)
            // This keeps the current announce key but replaces the packet keys with the full list
            // from clavesDePaquete.
            actuales.let {
                Cerca.ClavesDelPar(
                    it.anuncio,
                    clavesPar.clavesDePaquete(peerId, maestra)
                )
            }
        }

    /** La clave de anuncio con un contacto, o null si no se conoce su clave. */
    fun claveCercaCon(peerId: String): ByteArray? = clavesCercaCon(peerId)?.anuncio

    /**
     * Clave de paquete con un contacto. Con un handshake pendiente se deriva de su invitacion;
     * si no, de la clave de cercania.
     */
    private fun claveDePaqueteCon(peerId: String): ByteArray? {
        if (storage.getPendingHandshake(peerId) != null) {
            // If a handshake is pending but no invite id is stored, this falls through to the
            // proximity key.
            storage.peerInviteId(peerId)?.let { secret -> return Cerca.claveDePaquete(Cerca.claveDeInvitacion(secret)) }
        }
        return claveCercaCon(peerId)?.let { Cerca.claveDePaquete(it) }
    }

    /** Claves de paquete que puedo abrir, con su contacto (o null = invitacion). */
    private fun clavesDePaqueteQueAbro(): List<Pair<String?, ByteArray>> {
        val claves = mutableListOf<Pair<String?, ByteArray>>()
        storage.listContacts().forEach { c ->
            val maestra = claveCercaV1(c.peerId) ?: return@forEach
            // One contact can add several packet keys.
            clavesPar.clavesDePaquete(c.peerId, maestra).forEach { k -> claves += c.peerId to Cerca.claveDePaquete(k) }
        }
        // Revoked invitations are not tried.
        storage.listInvitations().filterNot { it.revoked }.forEach { inv ->
            claves += null to Cerca.claveDePaquete(Cerca.claveDeInvitacion(inv.inviteId))
        }
        return claves
    }

    /** Monta un paquete con los sobres y ACK pendientes para un contacto, o null si no hay nada o no hay clave. */
    fun crearPaquete(peerId: String): PaqueteCreado? {
        val clave = claveDePaqueteCon(peerId) ?: return null
        val sobres = storage.sobresParaPaquete(peerId)
        val acks = storage.sacarAcksPendientes(peerId)
        if (sobres.isEmpty() && acks.isEmpty()) return null
        // The epoch is read under the session lock and is 0 when there is no session.
        val epoca = sessionLock.bloqueado { session(peerId)?.epocaRecv ?: 0 }
        // ACKs al principio.
        val fichero = Paquete.crear(clave, acks + sobres.map { it.blob }, epoca)
        val id = hex(CryptoPrimitives.randomBytes(16))
        storage.crearPaquete(id, peerId, epoca, fichero.size.toLong(), sobres.map { it.id })
        Registro.i("ChatEngine", "Paquete ${id.take(8)} para ${peerId.take(8)}: ${sobres.size} sobres y ${acks.size} ACK, ${fichero.size} B, epoca $epoca")
        refresh()
        // The count includes both envelopes and ACKs.
        return PaqueteCreado(id, fichero, sobres.size + acks.size)
    }

    /** Importa un paquete con la primera clave que lee su cabecera, o null si ninguna lo abre. */
    fun importarPaquete(fichero: ByteArray): PaqueteImportado? {
        // Contacts are tried before invitations. The first key that reads the header decides, and
        // no later key is tried.
        for ((peerId, clave) in clavesDePaqueteQueAbro()) {
            val cabecera = Paquete.leerCabecera(clave, fichero) ?: continue
            val abierto = Paquete.abrir(cabecera, fichero)
            var abiertos = 0
            var remitente = peerId
            abierto.sobres.forEach { sobre ->
                if (procesarSobre(sobre, dePaquete = true)) {
                    abiertos++
                    if (remitente == null) {
                        // Con clave de invitacion no se sabe el contacto: se toma el ultimo remitente abierto.
                        remitente = storage.ultimoRemitenteAbierto
                    }
                }
            }
            Registro.i("ChatEngine", "Paquete de ${remitente?.take(8) ?: "alguien nuevo"} importado: $abiertos de ${abierto.sobres.size} sobres abiertos")
            refresh()
            // An empty peerId means no sender could be identified.
            return PaqueteImportado(remitente ?: "", abierto.sobres.size, abiertos)
        }
        return null
    }

    /** Paquetes guardados de un contacto. */
    fun paquetesDe(peerId: String): List<SecureStorage.PaqueteGuardado> = storage.paquetesDe(peerId)

    /** Invitacion pendiente de un contacto como (inviteId, direccion), o null si no la hay. */
    fun invitacionPendienteDe(peerId: String): Pair<String, String>? {
        val contacto = storage.listContacts().firstOrNull { it.peerId == peerId }
        val inviteId = contacto?.pendienteInviteId ?: return null
        return inviteId to (contacto.address ?: return null)
    }

    /** Resumen de lo que llevaria un paquete: (sobres + ACK, bytes de los sobres), o null si no hay nada. */
    fun resumenPaquete(peerId: String): Pair<Int, Long>? {
        if (claveDePaqueteCon(peerId) == null) return null
        val sobres = storage.sobresParaPaquete(peerId)
        val acks = storage.acksPendientes(peerId)
        if (sobres.isEmpty() && acks == 0) return null
        // Each envelope counts its blob plus 4 bytes. For example, blobs of 100 and 200 bytes give
        // 308.
        return (sobres.size + acks) to sobres.sumOf { 4L + it.blob.size }
    }

    /** Anula un paquete activo y reintenta el envio al contacto. */
    fun anularPaquete(paqueteId: String) {
        val paquete = storage.paquete(paqueteId) ?: return
        // Only active packets can be cancelled.
        if (paquete.estado != "activo") return
        caducarPaquete(paquete, "anulado")
        retryNow(paquete.peerId)
    }

    /**
     * Vigila los paquetes activos. Si en la cola no queda ninguna fila del paquete se da por
     * entregado; si la conversacion ha avanzado 4 o mas epocas desde el paquete, se caduca.
     */
    private fun vigilarPaquetes(peerId: String?) {
        storage.paquetesActivos().forEach { p ->
            if (peerId != null && p.peerId != peerId) return@forEach
            // A packet with no queue rows left is marked delivered and skips the epoch check.
            if (storage.filasEnPaquete(p.id).isEmpty()) {
                storage.setEstadoPaquete(p.id, "entregado"); refresh(); return@forEach
            }
            // With no session the advance is null, so the packet never expires here. For example,
            // a packet at epoch 3 with epocaRecv 7 has an advance of 4 and expires.
            val avance = sessionLock.bloqueado { session(p.peerId)?.epocaRecv }?.let { it - p.epoca }
            if (avance != null && avance >= 4) {
                Registro.i("ChatEngine", "Paquete ${p.id.take(8)}: la conversacion avanzo $avance epocas; se recifra y va por Tor")
                caducarPaquete(p, "caducado")
            }
        }
    }

}
