package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.comun.igualesTiempoConstante
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.PublicIdentity
import es.cynovex.p2pmsg.crypto.RatchetState
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.TextPayload
import es.cynovex.p2pmsg.protocol.Verification
import es.cynovex.p2pmsg.storage.SecureDelete
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.privchat.agenda.AvisoVencido
import es.cynovex.privchat.agenda.Casillas
import es.cynovex.privchat.agenda.DatosEntrada
import es.cynovex.privchat.agenda.Fecha
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * El motor del chat: sesiones con los contactos, envío de textos, notas propias,
 * mensajes programados, adjuntos en disco y la agenda.
 */
class ChatEngine(
    private val storage: SecureStorage,
    private val attachmentsDir: File
) {
    private val sessionLock = Cerrojo()
    private val sessions = mutableMapOf<String, RatchetState>() // peerId -> sesión
    private val state: StateFlow<ChatState> = MutableStateFlow(ChatState(peerId))
    private var onRecordatorio: ((contactId: String, texto: String) -> Unit)? = null
    private var onAvisos: ((List<AvisoVencido>) -> Unit)? = null
    // Lo que este cliente anuncia, en cada texto que manda, que sabe recibir.
    @Volatile private var anunciaReels: Boolean = false
    private var anunciaGrande: Boolean = false

    /** Se dispara cuando cambia algo de la agenda, para que la pantalla se refresque. */
    private var onAgendaCambia: (() -> Unit)? = null

    /** Hilo único para el trabajo que se lanza en diferido. */
    private val diferido = HiloUnico("ProgramadosHilo")

    /** Comprueba un código escaneado contra la identidad (o el hash pendiente) del contacto. */
    fun verifyWithScannedCode(peerId: String, text: String): VerificationResult {
        val escaneado = try {
            Verification.decode(text)
        } catch (e: Verification.InvalidCode) {
            // Only this case carries a null message. The others pass a text to show.
            return VerificationResult.CodigoInvalido(null)
        }
        val contacto = storage.listContacts()
            .firstOrNull { it.peerId == peerId }
            ?: return VerificationResult.CodigoInvalido("Ese contacto ya no existe")
        // Only when identidad is null does the pending hash decide. An existing identity is never
        // compared to the hash.
        val coincide = contacto.identidad?.let { Verification.coincide(it, escaneado) }
            ?: run {
                // Sin identidad todavía: solo se puede comparar con el hash pendiente.
                val pendienteHash = contacto.pendienteHash
                    ?: return VerificationResult.CodigoInvalido("Ese contacto todavia no tiene claves")
                igualesTiempoConstante(pendienteHash, escaneado)
            }
        if (coincide) {
            setVerified(peerId, true)
            return VerificationResult.Coincide
        }
        // No coincide: se mira si el código es el propio o el de otro contacto.
        val escaneadoPeerId = PublicIdentity.peerIdDeHash(escaneado)
        // Your own code is checked before other contacts, so it is reported as EsMiPropioCodigo
        // even if a contact shared it.
        if (escaneadoPeerId == this.peerId) return VerificationResult.EsMiPropioCodigo
        val otro = storage.listContacts().firstOrNull { it.peerId == escaneadoPeerId }
        return if (otro != null) {
            VerificationResult.EsOtroContacto(otro.displayName)
        } else {
            VerificationResult.NoCoincide
        }
    }

    fun setEphemeralTtl(peerId: String, seconds: Int?) {
        storage.setEphemeralTtl(peerId, seconds)
        refresh()
    }

    /** Borra el contacto, su sesión y todos sus ficheros de adjunto. */
    fun deleteContact(peerId: String) {
        // Al borrar el contacto se borran también los adjuntos de reels.
        wipeAttachmentFiles(peerId, conReels = true)
        // This is the same lock encolarTexto holds, so a send never runs halfway through this
        // removal.
        sessionLock.tomar()
        try {
            sessions.remove(peerId)
            storage.deleteContact(peerId)
        } finally {
            sessionLock.soltar()
        }
        refresh()
    }

    fun deleteMessage(messageId: String) {
        storage.deleteMessage(messageId)
        val f = File(attachmentsDir, messageId)
        if (f.exists()) SecureDelete.wipe(f)
        refresh()
        onAgendaCambia?.invoke()
    }

    /**
     * Vacía la conversación con un contacto. Con [conservarAgenda] se quedan los mensajes
     * con agenda y sus adjuntos en disco.
     */
    fun clearConversation(peerId: String, conservarAgenda: Boolean = false) {
        // The ids to keep are read before clearConversation, while the agenda messages still
        // reference them.
        val seQuedan = if (conservarAgenda) storage.adjuntosConAgenda(peerId) else emptySet()
        wipeAttachmentFiles(peerId, salvo = seQuedan)
        storage.clearConversation(peerId, conservarAgenda)
        refresh()
        onAgendaCambia?.invoke()
    }

    /** Borra de disco los ficheros de adjunto de un peer, salvo los de [salvo]. */
    private fun wipeAttachmentFiles(peerId: String, conReels: Boolean = false, salvo: Set<String> = emptySet()) {
        for (id in storage.attachmentIds(peerId, conReels)) {
            if (id in salvo) continue   // los sigue usando una nota con agenda
            val f = File(attachmentsDir, id)
            if (f.exists()) SecureDelete.wipe(f)
        }
    }

    /**
     * Manda un texto a un contacto, o lo guarda como nota si es para uno mismo.
     *
     * @param replyTo id del mensaje al que se responde, o `null`.
     * @param enviarEn cuándo enviarlo (epoch en segundos); `null` o ya pasado = ahora.
     *   Nunca se programa más allá de ahora + 366 días.
     */
    fun sendText(peerId: String, text: String, replyTo: String? = null, enviarEn: Double? = null) {
        // A blank text is dropped with no note and no error.
        if (text.isBlank()) return
        // Un mensaje a uno mismo no se encola: se guarda como nota.
        if (peerId == this.peerId) { guardarNota(text, replyTo); return }
        // The block check comes before scheduling, so no programmed message is stored for a
        // blocked contact.
        if (storage.isBloqueado(peerId)) throw Bloqueado(peerId)
        // ahoraMs() is in milliseconds, so it is divided by 1000 to compare with enviarEn in
        // seconds. A time equal to now counts as already past and sends at once.
        if (enviarEn != null && enviarEn > ahoraMs() / 1000.0) {
            // 31,622,400 s is 366 days of 86,400 s. With now at 1,000,000 s, a request for
            // 40,000,000 s is capped at 32,622,400 s.
            val tope = ahoraMs() / 1000.0 + 31_622_400.0
            programarTexto(peerId, text, replyTo, enviarEn.coerceAtMost(tope))
            refresh()
            return
        }
        encolarTexto(peerId, text, replyTo)
        refresh()
        // This runs right after queueing, so the new message is tried at once.
        processRetryTick(peerId)
    }

    /** Guarda un texto en la conversación propia, sin sesión ni cola. */
    private fun guardarNota(text: String, replyTo: String?): String {
        val id = hex(CryptoPrimitives.randomBytes(16))
        // The note has no ciphertext and starts as acked.
        storage.enqueueMessage(id, peerId, "outgoing", ByteArray(0), "TEXT", text, "text",
            replyTo = replyTo, status = "acked")
        refresh()
        return id
    }

    /** Guarda un adjunto como nota propia: el fichero se escribe en disco antes del mensaje. */
    private fun guardarNotaAdjunto(name: String, content: ByteArray, pie: String) {
        val id = hex(CryptoPrimitives.randomBytes(16))
        // The file is written before the row. If writing throws, no message points to a missing
        // file.
        writeAttachment(id, content)
        storage.enqueueMessage(id, peerId, "outgoing", ByteArray(0), "ATTACHMENT_FRAGMENT", name, "attachment",
            null, null, null, null, null, null, pie.ifBlank { null }, status = "acked")
        refresh()
    }

    private fun encolarTexto(peerId: String, text: String, replyTo: String?) {
        // The TTL is read before taking the lock, keeping storage reads outside it.
        val ttl = storage.getEphemeralTtl(peerId)
        sessionLock.tomar()
        try {
            // With no session, SinSesion escapes and finally still releases the lock.
            val ratchet = session(peerId) ?: throw SinSesion(peerId)
            val packet = Packet.newMessage(
                TextPayload.encode(text, replyTo,
                    anunciaReels = anunciaReels, anunciaGrande = anunciaGrande)
            )
            // The packet's msgId becomes the stored message id.
            enqueueOutgoing(peerId, ratchet, packet, hex(packet.msgId), text, "text", ttl, replyTo)
        } finally {
            sessionLock.soltar()
        }
    }

    /** Guarda un texto como programado para `enviarEn`; `enviarProgramados` lo encola al vencer. */
    private fun programarTexto(peerId: String, text: String, replyTo: String?, enviarEn: Double) {
        val id = hex(CryptoPrimitives.randomBytes(16))
        storage.enqueueMessage(id, peerId, "outgoing", ByteArray(0), "TEXT", text, "text",
            ephemeralTtlSeconds = storage.getEphemeralTtl(peerId), replyTo = replyTo,
            status = "programado")
        storage.setProgramado(id, enviarEn)
    }

    /** Manda ahora un programado que todavía no toca. */
    fun enviarProgramadoAhora(id: String) {
        // Setting the time one second in the past makes programadosVencidos(now) return this
        // message in the call just below.
        storage.setProgramado(id, ahoraMs() / 1000.0 - 1)   // ya vencido
        enviarProgramados()
        refresh()
        // El reintento se lanza en diferido; sus errores se ignoran.
        diferido.ejecutar { runCatching { processRetryTick() } }
    }

    /** Borra un programado antes de que salga. */
    fun cancelarProgramado(id: String) {
        storage.deleteMessage(id)
        refresh()
    }

    /** Encola los programados ya vencidos y los quita como programados. */
    private fun enviarProgramados() {
        // Each message is read from storage at send time, with body and replyTo as stored.
        for (m in storage.programadosVencidos(ahoraMs() / 1000.0)) {
            try {
                encolarTexto(m.peerId, m.body, m.replyTo)
                // The programmed row is deleted only after encolarTexto succeeded. Any exception
                // other than SinSesion escapes and stops the loop, and the rest stay programmed.
                storage.deleteMessage(m.id)
            } catch (e: SinSesion) {
                // Sin sesión con ese contacto: el programado se queda como está.
            }
        }
    }

    fun setBloqueado(peerId: String, bloqueado: Boolean) {
        storage.setBloqueado(peerId, bloqueado)
        refresh()
    }

    fun setMensajeFijado(id: String, fijado: Boolean) {
        storage.setMensajeFijado(id, fijado)
        refresh()
    }

    fun setMensajePendiente(id: String, pendiente: Boolean) {
        storage.setMensajePendiente(id, pendiente)
        refresh()
    }

    fun setRecordatorio(id: String, cuando: Double?) {
        storage.setRecordatorio(id, cuando)
        refresh()
        onAgendaCambia?.invoke()
    }

    private fun dispararRecordatorios() = dispararAvisos(ahoraMs() / 1000.0)

    /**
     * Recoge lo que vence en [ahora]: los recordatorios sueltos (que se quitan) y los avisos
     * de la agenda. Si hay avisos se entregan juntos a `onAvisos`, o uno a uno a
     * `onRecordatorio` si no hay quien los reciba juntos.
     */
    fun dispararAvisos(ahora: Double) {
        // Primero se recalcula la agenda si cambió la zona horaria.
        val zonaCambio = agenda.recalcularSiCambioLaZona(ahora)
        // Recordatorios sueltos vencidos...
        val vencidos = mutableListOf<AvisoVencido>()
        for (r in storage.recordatoriosVencidos(ahora)) {
            // The reminder is cleared before it is reported, so each one fires only once.
            storage.setRecordatorio(r.id, null)
            vencidos.add(AvisoVencido(r.id, r.chatId, r.texto, false, ahora))
        }
        // ...y avisos vencidos de la agenda.
        vencidos.addAll(agenda.vencidos(ahora))
        // With nothing due, the screen is refreshed only when the time zone changed.
        if (vencidos.isEmpty()) {
            if (zonaCambio) { refresh(); onAgendaCambia?.invoke() }
            return
        }
        val juntos = onAvisos
        // When onAvisos is set, onRecordatorio is never called.
        if (juntos != null) juntos.invoke(vencidos) else vencidos.forEach {
            onRecordatorio?.invoke(it.chatId, it.texto)
        }
        refresh()
        onAgendaCambia?.invoke()
    }

    /**
     * Guarda una nota de texto con fecha de agenda. Devuelve el id de la nota, o null si no
     * había texto que guardar.
     */
    fun guardarNotaConFecha(texto: String, datos: DatosEntrada): String? {
        if (texto.isBlank()) return null
        // The stored note is trimmed, and the date is set only once the note exists.
        val id = guardarNota(texto.trim(), null)
        ponerFecha(id, datos)
        return id
    }

    /** Pone a una nota una fecha de agenda. */
    fun ponerFecha(msgId: String, datos: DatosEntrada) {
        agenda.poner(msgId, datos, ahoraMs() / 1000.0)
        agendaCambio()
    }
    /** Quita a una nota su fecha de agenda. */
    fun quitarFecha(msgId: String) { agenda.quitar(msgId); agendaCambio() }
    /** Marca una nota (o una ocurrencia suya) hecha o por hacer. */
    fun marcarHecha(msgId: String, hecha: Boolean, ocurrencia: es.cynovex.privchat.agenda.Fecha? = null) {
        agenda.marcarHecha(msgId, hecha, ocurrencia, ahoraMs() / 1000.0); agendaCambio()
    }
    /** Salta una ocurrencia de una nota repetida. */
    fun saltarOcurrencia(msgId: String, ocurrencia: es.cynovex.privchat.agenda.Fecha) {
        agenda.saltar(msgId, ocurrencia, ahoraMs() / 1000.0); agendaCambio()
    }
    /** Pospone el aviso de una nota. */
    fun posponerAviso(msgId: String, hasta: Double) {
        agenda.posponer(msgId, hasta, ahoraMs() / 1000.0); agendaCambio()
    }

    /** Alterna una casilla de una nota (la edita en el cuerpo). Solo vale en el propio chat
     *  y si es texto; si el cuerpo no cambia, no toca nada. */
    fun alternarCasilla(msgId: String, linea: Int) {
        val m = storage.storedMessage(msgId) ?: return
        // Other chats and non-text messages are left untouched.
        if (m.peerId != peerId || m.msgType != "text") return // solo el propio chat, y solo notas de texto
        val nuevo = Casillas.alternar(m.body, linea)
        // When nothing changes, storage and refresh are skipped.
        if (nuevo == m.body) return
        storage.setCuerpoDeNota(msgId, nuevo)
        refresh()
    }

    /** Las etiquetas de columna de la agenda, del 1 al 4 ("" = sin etiqueta).
     *  Se guardan como ajustes. */
    fun etiquetasAgenda(): List<String> =
        (1..4).map { storage.getSetting("agenda_etiqueta_$it").orEmpty() }

    /** Cambia el nombre de una columna (1..4), recortado a 24 caracteres. */
    fun setEtiquetaAgenda(etiqueta: Int, nombre: String) {
        // Out-of-range columns are ignored without error. A name of 30 characters is stored as its
        // first 24.
        if (etiqueta !in 1..4) return
        storage.setSetting("agenda_etiqueta_$etiqueta", nombre.trim().take(24))
        refresh()
    }

}
