package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.comun.copiarA
import es.cynovex.p2pmsg.comun.read
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.protocol.AttachmentPayload
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.TextPayload
import es.cynovex.p2pmsg.protocol.capacidadBucket
import es.cynovex.p2pmsg.protocol.fragmentAttachment
import es.cynovex.p2pmsg.protocol.singleFragmentAttachment
import es.cynovex.p2pmsg.storage.ContentVault
import es.cynovex.p2pmsg.storage.SecureDelete
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.privchat.agenda.VistaAgenda
import java.io.File
import kotlinx.coroutines.flow.StateFlow

class ChatEngine(
    private val storage: SecureStorage,
    // Carpeta donde viven los adjuntos cifrados
    private val attachmentsDir: File,
    // Clave del vault de contenido
    @Volatile private var contentKey: ByteArray,

    private val sessionLock: Cerrojo,
    private val state: StateFlow<ChatState>,

) {
    // Aviso a la UI cuando cambia la agenda
    private var onAgendaCambia: (() -> Unit)? = null
    @Volatile private var anunciaReels: Boolean = false

    private var anunciaGrande: Boolean = false
    /**
     * Destinos sueltos de la agenda: los recordatorios que no cuelgan de una
     * entrada, más los mensajes programados pendientes. Se derivan al vuelo
     * del estado de las conversaciones.
     */
    fun sueltosDeAgenda(): List<VistaAgenda.Suelto> {
        val salida = ArrayList<VistaAgenda.Suelto>()
        for ((peerId, mensajes) in state.value.conversations) {
            for (m in mensajes) {
                val rec = m.recordatorio
                // Reminders tied to an agenda entry are left out here. A message can yield two
                // entries: a reminder and a scheduled send.
                if (rec != null && m.agenda == null) {
                    salida += VistaAgenda.Suelto(
                        m.id, peerId, m.preview(), rec.toDouble(), VistaAgenda.Clase.RECORDATORIO,
                    )
                }
                val prog = m.programadoPara
                if (prog != null && m.state == MessageState.PROGRAMADO) {
                    salida += VistaAgenda.Suelto(
                        m.id, peerId, m.preview(), prog.toDouble(), VistaAgenda.Clase.PROGRAMADO,
                    )
                }
            }
        }
        return salida
    }

    /**
     * Resincroniza la agenda: limpia las entradas huérfanas, la recalcula con
     * la hora actual y actualiza la UI.
     */
    fun recalcularAgenda() {
        agenda.limpiarHuerfanas()
        // Current time is passed in seconds as a Double.
        agenda.recalcular(ahoraMs() / 1000.0)
        agendaCambio()
    }

    private fun agendaCambio() {
        // refresh runs before the listener is notified.
        refresh()
        onAgendaCambia?.invoke()
    }

    /**
     * Reacción a `msgId`: un mensaje de tipo "reaccion" cuyo cuerpo es el
     * emoji. La última reacción propia es la que vale, así que repetir el
     * emoji vigente la quita enviando una reacción vacía. En las notas a uno
     * mismo se guarda sin pasar por la red.
     */
    fun reaccionar(peerId: String, msgId: String, emoji: String) {
        if (storage.isBloqueado(peerId)) throw Bloqueado(peerId)
        val vigente = storage.reaccionesDe(peerId)
            .filter { it.objetivo == msgId && it.mia }
            .lastOrNull()?.emoji.orEmpty()
        // Sending the current emoji again clears it. For example, current "ok" plus "ok" gives "".
        val final = if (vigente == emoji) "" else emoji
        // With no current reaction, an empty emoji has nothing to clear, so nothing is sent or
        // stored.
        if (vigente.isEmpty() && final.isEmpty()) return
        // The self-note reaction is stored as already acked, with no session or lock.
        if (peerId == this.peerId) {
            storage.enqueueMessage(
                hex(CryptoPrimitives.randomBytes(16)), peerId, "outgoing", ByteArray(0), "TEXT",
                final, "reaccion", replyTo = msgId, state = "acked",
            )
            refresh()
            return
        }
        val ttl = storage.getEphemeralTtl(peerId)
        // The lock covers only session lookup and enqueue. refresh and the retry tick run after it
        // is released.
        sessionLock.tomar()
        try {
            val ratchet = session(peerId) ?: throw SinSesion(peerId)
            // Reactions are always marked ephemeral.
            val msg = TextPayload.encode(
                final, msgId, ephemeral = true,
                anunciaReels = anunciaReels, anunciaGrande = anunciaGrande,
            )
            val packet = Packet.newMessage(msg)
            enqueueOutgoing(
                peerId, ratchet, packet, hex(packet.msgId),
                final, "reaccion", ttl, msgId,
            )
        } finally {
            sessionLock.soltar()
        }
        refresh()
        processRetryTick(peerId)
    }

    /**
     * Adjunto cifrado. El archivo viaja troceado en fragmentos del bucket
     * "ATTACHMENT_FRAGMENT", o en uno solo si cabe entero.
     */
    fun sendAttachment(
        peerId: String, name: String, content: ByteArray, pie: String = "", unaVez: Boolean = false,
    ) {
        // Nota a uno mismo: sin ratchet ni red
        if (peerId == this.peerId) {
            // Self-notes are stored before the block check.
            guardarNotaAdjunto(name, content, pie.trim())
            return
        }
        if (storage.isBloqueado(peerId)) throw Bloqueado(peerId)
        // A contact missing from the list also fails the one-time check.
        if (unaVez && storage.listContacts().none { it.peerId == peerId && it.soportaUnaVez }) {
            throw SinSoporteUnaVez(peerId)
        }
        val payload = AttachmentPayload.encode(name, content, pie.trim(), unaVez)
        // A payload that fits one bucket goes as a single fragment.
        val packets = if (payload.size <= capacidadBucket("ATTACHMENT_FRAGMENT")) {
            listOf(singleFragmentAttachment(payload))
        } else {
            fragmentAttachment(payload)
        }
        encolarAdjunto(peerId, name, content, packets, pie.trim(), unaVez)

    }

    /**
     * El mismo adjunto, leído desde `origen` en vez de un ByteArray, para que
     * el archivo no tenga que caber en el heap. `tamano` es el tamaño
     * anunciado y lo leído tiene que coincidir con él. Devuelve el id del
     * mensaje.
     */
    fun sendAttachmentStream(peerId: String, name: String, tamano: Long, origen: String, pie: String = ""): String {
        require(tamano >= 0) { "tamaño negativo" }
        val caption = pie.trim()
        // Self-notes skip the block check. The origin is opened lazily at offset 0, and
        // OrigenPerdido is thrown if it can't be opened.
        if (peerId == this.peerId) return guardarNotaAdjuntoStream(name, tamano, { abrirOrigen(origen, 0) ?: throw OrigenPerdido(origen) }, caption)
        if (storage.isBloqueado(peerId)) throw Bloqueado(peerId)

        // El número de fragmentos se calcula sin leer el archivo: cabecera,
        // contenido y cola repartidos en trozos del bucket.
        val cabecera = AttachmentPayload.cabecera(name)
        // The tail is built with false, so a streamed attachment is never one-time. Its size must
        // match the colaBytes stored below.
        val cola = AttachmentPayload.cola(caption, false)
        val trozo = capacidadBucket("ATTACHMENT_FRAGMENT")
        val total = cabecera.size.toLong() + tamano + cola.size
        // Ceiling division by the bucket capacity, never less than one. With total = 1000 and
        // trozo = 300, (1000 + 299) / 300 = 4 fragments.
        val nFragmentos = maxOf(1L, (total + trozo - 1L) / trozo)
        // The limit is 65535 fragments, the same figure techoBytes uses. Header and tail count
        // toward it here, so a file of exactly techoBytes is still rejected.
        if (nFragmentos > 0xFFFFL) throw DemasiadoGrande(tamano, techoBytes())
        // Más de 512 MiB solo si el otro extremo lo admite
        if (tamano > 536_870_912L && !soportaArchivosGb(peerId)) {
            throw SinSoporteGb(peerId, 536_870_912L)
        }

        sessionLock.tomar()
        try {
            // This only checks that a session exists. The lock is released before any disk work,
            // so a missing session throws before any file is written.
            session(peerId) ?: throw SinSesion(peerId)
        } finally {
            sessionLock.soltar()
        }
        val msgId = hex(CryptoPrimitives.randomBytes(16))
        val ttl = storage.getEphemeralTtl(peerId)
        // Hasta 512 MiB se guarda una copia cifrada en el vault; por encima se
        // vuelve a leer del origen.
        val conCopia = tamano <= 536_870_912L
        val fichero = File(attachmentsDir, msgId)
        if (conCopia) {
            attachmentsDir.mkdirs()
            try {
                var leidos = 0L
                ContentVault.escribir(contentKey, fichero, tamano).use { salida ->
                    (abrirOrigen(origen, 0) ?: throw OrigenPerdido(origen)).use { entrada ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = read(entrada, buf)
                            if (n < 0) break
                            // Se para en cuanto supera el tamaño anunciado
                            check(leidos + n <= tamano) {
                                "El fichero es mas largo de lo anunciado ($tamano B)"
                            }
                            salida.write(buf, 0, n)
                            leidos += n
                        }
                    }
                }
                // El fichero tiene que medir exactamente lo anunciado
                check(leidos == tamano) { "El fichero mide $leidos B y se anunciaron $tamano" }
            } catch (e: Exception) {
                // Si la copia falla, lo que quedó a medio escribir se borra de forma segura
                if (fichero.exists()) SecureDelete.wipe(fichero)
                throw e
            }
        }
        val pieOrNull = caption.ifBlank { null }
        storage.enqueueMessage(
            msgId, peerId, "outgoing", ByteArray(0), "ATTACHMENT_FRAGMENT", name, "attachment",
            fragmentsTotal = nFragmentos.toInt(), pie = pieOrNull,
            ephemeralTtlSec = ttl,
            // Tamaños de la cabecera y la cola del enmarcado
            cabeceraBytes = cabecera.size, colaBytes = cola.size,
        )
        // Con copia local el origen guardado es el vault; si no, el documento original
        val origenGuardado = if (conCopia) "vault:$msgId" else origen
        storage.crearTransferencia(
            msgId, peerId, "outgoing", origenGuardado, name, pieOrNull, ttl,
            tamano, nFragmentos.toInt(), trozo,
            cabecera.size, cola.size, conCopia,
        )

        refresh()
        processRetryTick(peerId)
        return msgId
    }

    /**
     * Si el contacto `peerId` admite archivos de más de 512 MiB.
     */
    fun soportaArchivosGb(peerId: String): Boolean =
        storage.listContacts().find { it.peerId == peerId }?.soportaGb == true

    /**
     * Lo más grande que cabe en un adjunto: 65535 fragmentos del bucket
     * "ATTACHMENT_FRAGMENT".
     */
    fun techoBytes(): Long {
        // For example, a capacity of 1000 bytes gives 65,535,000 bytes, header and tail included.
        return 0xFFFFL * capacidadBucket("ATTACHMENT_FRAGMENT")
    }

    /** Nota a uno mismo desde un flujo: se sella en el vault y se anota como ya entregada. */

    private fun guardarNotaAdjuntoStream(name: String, tamano: Long, abrir: () -> java.io.InputStream, pie: String): String {
        val msgId = hex(CryptoPrimitives.randomBytes(16))
        attachmentsDir.mkdirs()
        ContentVault.escribir(contentKey, File(attachmentsDir, msgId), tamano).use { salida ->
            abrir().use { entrada -> entrada.copiarA(salida) }
        }
        val nombre = name
        val caption = pie.ifBlank { null }
        storage.enqueueMessage(
            msgId, peerId, "outgoing", ByteArray(0), "ATTACHMENT_FRAGMENT", nombre, "attachment",
            pie = caption, state = "acked",
        )
        refresh()
        return msgId
    }

    fun reenviarAdjunto(idOrigen: String, destino: String) {
        val m = storage.storedMessage(idOrigen) ?: return
        // Non-attachments and one-time attachments are silently not forwarded. So is a message
        // whose vault file is gone.
        if (m.msgType != "attachment" || m.unaVez != 0) return
        val fichero = File(attachmentsDir, idOrigen)
        if (!fichero.exists()) return
        // El tamaño en claro sale del fichero del vault, descontando la cabecera y la cola guardadas
        sendAttachmentStream(
            destino, m.body, ContentVault.plaintextSize(fichero, m.cabeceraBytes, m.colaBytes), "vault:$idOrigen",
            pie = m.pie.orEmpty(),
        )
    }

    /**
     * Copia el contenido del adjunto `id` a `salida`. Si ya no está, lanza
     * [OrigenPerdido].
     */
    fun copiarAdjuntoA(id: String, salida: java.io.OutputStream) {
        // use returns Unit when the stream exists, so the throw fires only when abrirContenido
        // returns null.
        abrirContenido(id)?.use { it.copiarA(salida) } ?: throw OrigenPerdido(id)
    }

    /**
     * El documento de donde sale el adjunto ya no se puede abrir. Error
     * tipado para que la UI lo distinga.
     */
    class OrigenPerdido(val origen: String) : IllegalStateException("El documento ya no esta")

}
