package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Base64Estandar
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.Pestillo
import es.cynovex.p2pmsg.comun.SumideroEnMemoria
import es.cynovex.p2pmsg.comun.aHex
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.comun.ahoraNanos
import es.cynovex.p2pmsg.comun.bloqueado
import es.cynovex.p2pmsg.comun.conjuntoSincronizado
import es.cynovex.p2pmsg.comun.copiarA
import es.cynovex.p2pmsg.comun.deLatin1
import es.cynovex.p2pmsg.comun.escribirBytes
import es.cynovex.p2pmsg.comun.formatearHoraDeMensaje
import es.cynovex.p2pmsg.comun.getUsableSpace
import es.cynovex.p2pmsg.comun.igualesTiempoConstante
import es.cynovex.p2pmsg.comun.leerBytes
import es.cynovex.p2pmsg.comun.leerTodo
import es.cynovex.p2pmsg.comun.mapaConcurrente
import es.cynovex.p2pmsg.comun.read
import es.cynovex.p2pmsg.comun.sha256
import es.cynovex.p2pmsg.crypto.AlmacenPrekeys
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.crypto.PrekeyBundle
import es.cynovex.p2pmsg.crypto.PrekeysEnMemoria
import es.cynovex.p2pmsg.crypto.PublicIdentity
import es.cynovex.p2pmsg.crypto.RatchetState
import es.cynovex.p2pmsg.crypto.X3DH
import es.cynovex.p2pmsg.crypto.X3DHInitialMessage
import es.cynovex.p2pmsg.protocol.AttachmentPayload
import es.cynovex.p2pmsg.protocol.ColaBuzon
import es.cynovex.p2pmsg.protocol.ColaCerca
import es.cynovex.p2pmsg.protocol.Envelope
import es.cynovex.p2pmsg.protocol.Grupo
import es.cynovex.p2pmsg.protocol.HandshakeBlock
import es.cynovex.p2pmsg.protocol.Invitation
import es.cynovex.p2pmsg.protocol.MsgType
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.PacketError
import es.cynovex.p2pmsg.protocol.Paquete
import es.cynovex.p2pmsg.protocol.PerfilPayload
import es.cynovex.p2pmsg.protocol.ReelBloque
import es.cynovex.p2pmsg.protocol.RetryPolicy
import es.cynovex.p2pmsg.protocol.TextPayload
import es.cynovex.p2pmsg.protocol.Verification
import es.cynovex.p2pmsg.protocol.capacidadBucket
import es.cynovex.p2pmsg.protocol.conversationAad
import es.cynovex.p2pmsg.protocol.decryptPacket
import es.cynovex.p2pmsg.protocol.encryptPacket
import es.cynovex.p2pmsg.protocol.fragmentAttachment
import es.cynovex.p2pmsg.protocol.singleFragmentAttachment
import es.cynovex.p2pmsg.storage.ContentVault
import es.cynovex.p2pmsg.storage.RatchetStateCodec
import es.cynovex.p2pmsg.storage.SecureDelete
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.transport.AtiendeInvitaciones
import es.cynovex.p2pmsg.transport.Cerca
import es.cynovex.p2pmsg.transport.LoopbackTransport
import es.cynovex.p2pmsg.transport.RoutingTransport
import es.cynovex.p2pmsg.transport.Transport
import es.cynovex.p2pmsg.transport.TransporteInvitaciones
import es.cynovex.privchat.agenda.AgendaMotor
import es.cynovex.privchat.agenda.AvisoVencido
import es.cynovex.privchat.agenda.Casillas
import es.cynovex.privchat.agenda.DatosEntrada
import es.cynovex.privchat.agenda.Fecha
import es.cynovex.privchat.agenda.VistaAgenda
import es.cynovex.privchat.agenda.Zonas
import es.cynovex.privchat.agenda.ZonasDelSistema
import java.io.EOFException
import java.io.File
import java.io.InputStream
import kotlin.collections.ArrayDeque
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val TAG = "ChatEngine"

const val INTENTOS_SIN_ACK = 3

const val VENTANA_FRAGMENTOS = 16

const val MAX_FRAGMENTOS = 65_535

const val FALLOS_SESION_ROTA = 3

const val EPOCAS_PAQUETE = 4

private const val CARRILES_ENVIO = 4

/**
 * 5 * 60 * 1000 = 300,000 ms.
 */
private const val EVITA_COPIA_TRAS_FALLO_MS = 5 * 60 * 1_000L

private const val RELLENO_EVITA_MS = 10 * 60 * 1_000L

private const val PEDIR_V1_MS = 60 * 60 * 1_000L

/**
 * Mutable copy of the one-hour default, so internal code can change it.
 */
internal var pedirV1Ms: Long = PEDIR_V1_MS

/**
 * 512 MiB = 536,870,912 bytes.
 */
const val COPIA_LOCAL_MAX = 512L * 1024 * 1024

private const val MARGEN_DISCO = 64L * 1024 * 1024

/**
 * 48 hours = 172,800 seconds.
 */
private const val REPETIR_PRESENTACION_S = 48.0 * 3_600.0

private const val PREFIJO_VAULT = "vault:"

/**
 * 366 days = 31,622,400 seconds.
 */
const val PROGRAMADO_MAX_S = 366.0 * 86_400.0

private const val HUELLAS_MAX_EDAD_SEGUNDOS = 7.0 * 86_400.0

private const val AJUSTE_MI_FOTO = "perfil.mi_foto"

private const val AJUSTE_MI_NOMBRE = "perfil.mi_nombre"

private const val AJUSTE_MI_FOTO_VERSION = "perfil.mi_foto_version"

private const val AJUSTE_PERFIL_SOLO_VERIFICADOS = "perfil.solo_verificados"

private const val AJUSTE_REELS_SOLO_VERIFICADOS = "reels.solo_verificados"

private const val AJUSTE_REELS_SOLO_WIFI = "reels.solo_wifi"

private const val AJUSTE_REELS_FILA = "reels.fila"

private fun formatearHora(createdAt: Double): String = formatearHoraDeMensaje(createdAt)

private fun ByteArray.hex(): String = aHex()

@JvmName("hexDe") private fun hex(bytes: ByteArray): String = bytes.hex()

/**
 * Reads two characters per byte. An odd trailing character is dropped, and non-hex text throws
 * NumberFormatException.
 */
private fun String.unhex(): ByteArray {
    val out = ByteArray(length / 2)
    for (i in out.indices) {
        out[i] = substring(i * 2, i * 2 + 2).toInt(16).toByte()
    }
    return out
}

@JvmName("unhexDe") private fun unhex(texto: String): ByteArray = texto.unhex()

private fun sha256Hex(data: ByteArray): String = sha256(data).hex()

/** Los primeros [n] bytes de un hex: la forma extensión de `ChatEngine.aBytes`. */
private fun String.aBytes(n: Int): ByteArray =
    ByteArray(n) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }

class ChatEngine(
    val identity: IdentityKeyPair,
    private val prekeys: AlmacenPrekeys,
    private val storage: SecureStorage,
    private val transport: Transport,
    private val nombreInicial: String,
    private val attachmentsDir: File,
    @Volatile private var contentKey: ByteArray,
) {

    /** El nombre que llevan mis invitaciones: el que tenga puesto ahora, o el del arranque. */
    private val displayName: String get() = miNombre() ?: nombreInicial

    /** Read position within an input stream. */
    private class Cursor(val entrada: InputStream, var indice: Int)

    /**
     * Wraps a freshly generated bundle in an in-memory prekey store.
     */
    constructor(
        identity: IdentityKeyPair,
        prekeys: PrekeyBundle.Companion.GeneratedBundle,
        storage: SecureStorage,
        transport: Transport,
        displayName: String,
        attachmentsDir: File,
        contentKey: ByteArray,
    ) : this(
        identity, PrekeysEnMemoria(prekeys), storage, transport,
        displayName, attachmentsDir, contentKey,
    )

    fun actualizarContentKey(nueva: ByteArray) {
        contentKey = nueva
    }

    val peerId: String
        get() = identity.peerId

    private val clavesPar: ClavesPar by lazy { ClavesPar(storage, peerId) }

    var zonasAgenda: Zonas = ZonasDelSistema

    /**
     * zonasAgenda is read once, on first access; later assignments do not reach an existing
     * AgendaMotor.
     */
    val agenda: AgendaMotor by lazy {
        AgendaMotor(storage, peerId, zonasAgenda)
    }

    internal var colaCercaActiva: Boolean = true

    @Volatile
    var colaBuzonProveedor: ((String) -> ByteArray?)? = null

    /** Recibe los controles del Buzón que llegan dentro de un sobre. */
    @Volatile
    var alControlBuzon: ((String, ByteArray) -> Unit)? = null

    /** Reconoce sobres que no son de este motor; si los acepta, no se cuentan como fallo. */
    @Volatile
    var sobreAjeno: ((ByteArray) -> Boolean)? = null

    private val sessionLock = Cerrojo()

    /**
     * Concurrent map, so a single read is safe without the lock; lookups that decode and cache,
     * and every change, still run while holding sessionLock.
     */
    private val sessions: MutableMap<String, RatchetState> = mapaConcurrente()

    /**
     * Builds and queues the packet while holding sessionLock, then schedules the retry tick on the
     * deferred thread after the lock is released. Returns false when there is no session for the
     * peer.
     */
    fun enviarControlBuzon(peerId: String, carga: ByteArray): Boolean {
        sessionLock.tomar()
        try {
            val ratchet = session(peerId) ?: return false
            val packet = Packet.newMessage(carga, MsgType.BUZON)
            enqueueOutgoing(peerId, ratchet, packet, hex(packet.msgId), null, "buzon", null)
        } finally {
            sessionLock.soltar()
        }
        // Runs outside the lock so sending never holds sessionLock; any exception from the tick is
        // discarded.
        diferido.ejecutar {
            runCatching { processRetryTick(peerId) }
        }
        return true
    }

    /**
     * Returns false when the contact has no mailbox address or when send throws or reports
     * failure. Only the first 8 characters of the peer id are logged.
     */
    private fun dejarEnSuBuzon(peerId: String, sobre: ByteArray): Boolean {
        val buzon = storage.buzonDeContacto(peerId) ?: return false
        val ok = runCatching { transport.send(buzon, sobre) }.getOrDefault(false)
        if (ok) {
            Registro.i("ChatEngine", "Dejado en el Buzón de ${peerId.take(8)}: ${sobre.size} B")
        }
        return ok
    }

    private fun cifrar(ratchet: RatchetState, packet: Packet, destino: String): ByteArray {
        // No tail is attached when the nearby tail is off or when colaPara throws; the failure is
        // only logged.
        val cola: ByteArray? = if (!colaCercaActiva) {
            null
        } else {
            runCatching { clavesPar.colaPara(destino) }.onFailure {
                Registro.w("ChatEngine", "Sin cola de «En persona» para ${destino.take(8)}", it)
            }.getOrNull()
        }

        // Free room left in the bucket after the payload and 26 bytes of fixed overhead.
        val hueco = capacidadBucket(packet.bucket) - packet.payload.size
        // The mailbox provider is asked only when a nearby tail exists, and a throwing provider
        // counts as no mailbox tail.
        val buzon = cola?.let {
            colaBuzonProveedor?.let { p -> runCatching { p(destino) }.getOrNull() }
        }
        // The mailbox tail is only prepended when both tails fit in the bucket, and the nearby tail
        // alone only when it fits (a dummy may fill its bucket).
        val colas = if (cola != null && buzon != null && hueco >= buzon.size + cola.size) buzon + cola
            else cola?.takeIf { hueco >= it.size }
        // colas is null, the nearby tail alone, or the mailbox tail followed by the nearby tail.
        return encryptPacket(ratchet, packet, conversationAad(peerId, destino), colas = colas)
    }

    val address: String
        get() = transport.myAddress()

    private val _state = MutableStateFlow(ChatState())

    val state: StateFlow<ChatState> = _state.asStateFlow()

    private val _dummyTraffic = MutableStateFlow(DummyTrafficStats())

    val dummyTraffic: StateFlow<DummyTrafficStats> = _dummyTraffic.asStateFlow()

    var abridorDocumento: AbridorDocumento? = null

    var onIncomingText: ((String, String) -> Unit)? = null

    var onMencion: ((String, String) -> Unit)? = null

    var onMensajeEntrante: ((String, String) -> Unit)? = null

    var onEntregado: ((String) -> Unit)? = null

    var onRecordatorio: ((String, String) -> Unit)? = null

    var onAvisos: ((List<AvisoVencido>) -> Unit)? = null

    /** Se dispara cuando cambia algo de la agenda, para que la pantalla se refresque. */
    var onAgendaCambia: (() -> Unit)? = null

    var onContactoNuevo: ((String, String?) -> Unit)? = null

    var invitacionMultiuso: (String) -> Boolean = { false }

    // Indica si la red actual es medida (datos móviles).
    @Volatile
    var redMedida: () -> Boolean = { false }

    // Lo que este cliente anuncia, en cada texto que manda, que sabe recibir.
    @Volatile
    var anunciaReels: Boolean = true

    var anunciaGrande: Boolean = true

    /**
     * Window in ms during which group copies to a recently failed contact are held back.
     */
    internal var evitaCopiaTrasFalloMs: Long = EVITA_COPIA_TRAS_FALLO_MS

    /**
     * Volatile, so a change from another thread is seen by direccionPresentable.
     */
    @Volatile
    var direccionesLocalesPermitidas: Boolean = false

    // IDs de envíos en curso: evita mandar dos veces la misma fila a la vez.
    private val enVuelo: MutableSet<String> = conjuntoSincronizado()

    // Momento del último envío fallido por contacto.
    private val ultimoFalloEnvio: MutableMap<String, Long> = mapaConcurrente()

    /** Transferencias salientes abiertas, por id. */
    private val cursores: MutableMap<String, Cursor> = mapaConcurrente()

    /** Una sola pasada a la vez sobre las transferencias salientes. */
    private val cerrojoTransferencias = Cerrojo()

    /** Momento del último [refresh] parcial, para no pintar por cada chunk a toda velocidad. */
    @Volatile
    private var ultimoRefrescoParcial: Long = 0L

    /** Contactos a los que ya hemos sellado un sobre de sesión en este arranque, para
     *  avisarlo una sola vez en el log. */
    private val sobresDeSesionSellados: MutableSet<String> = LinkedHashSet()

    /** Contactos cuyo primer sobre de sesión hemos abierto en este arranque, para
     *  avisarlo una sola vez en el log. */
    private val sobresDeSesionAbiertos: MutableSet<String> = LinkedHashSet()

    /** Las claves de sobre con las que se abren los sobres de cada contacto, cacheadas en
     *  memoria; se cargan del almacén la primera vez que hacen falta. */
    private val clavesSobre = LinkedHashMap<String, List<ByteArray>>()

    private val cerrojoClavesSobre = Cerrojo()

    /** Si [clavesSobre] ya está cargado del almacén, sea vacío o no. */
    private var clavesSobreCargadas: Boolean = false

    /** Contactos a los que se pide con v1, con el momento en que se bajó a v1. */
    private val pendientesEnV1 = HashMap<String, Long>()

    /** Momento del primer fallo v2 de cada contacto que aún no ha bajado a v1. */
    private val primerFalloV2 = HashMap<String, Long>()

    /** Tiempo mínimo entre el primer fallo v2 y el siguiente para bajar a v1. */
    private var segundoFalloV2Ms: Long = 30_000L

    /** Hilo único para el trabajo que se lanza en diferido. */
    private val diferido = HiloUnico("privchat-diferido")

    /**
     * Three independent send lanes, each running on its own single thread.
     */
    private val carrilesEnvio: List<HiloUnico> = List(3) { HiloUnico("privchat-envio-${it + 1}") }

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

    /** Marca el contacto como verificado (o lo desmarca) y refresca. */
    fun setVerified(peerId: String, verified: Boolean) {
        storage.setVerified(peerId, verified)
        refresh()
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
            val tope = ahoraMs() / 1000.0 + PROGRAMADO_MAX_S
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
            replyTo = replyTo, state = "acked")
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
            null, null, null, null, null, null, pie.ifBlank { null }, state = "acked")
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
            ephemeralTtl = storage.getEphemeralTtl(peerId), replyTo = replyTo,
            state = "programado")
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
                        m.id, peerId, m.preview(), rec, VistaAgenda.Clase.RECORDATORIO,
                    )
                }
                val prog = m.programadoPara
                if (prog != null && m.state == MessageState.PROGRAMADO) {
                    salida += VistaAgenda.Suelto(
                        m.id, peerId, m.preview(), prog, VistaAgenda.Clase.PROGRAMADO,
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
            // Reactions carry the reaction flag.
            val msg = TextPayload.encode(
                final, msgId, esReaccion = true,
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
        if (nFragmentos > MAX_FRAGMENTOS.toLong()) throw DemasiadoGrande(tamano, techoBytes())
        // Más de 512 MiB solo si el otro extremo lo admite
        if (tamano > COPIA_LOCAL_MAX && !soportaArchivosGb(peerId)) {
            throw SinSoporteGb(peerId, COPIA_LOCAL_MAX)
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
        val conCopia = tamano <= COPIA_LOCAL_MAX
        val fichero = File(attachmentsDir, msgId)
        if (conCopia) {
            attachmentsDir.mkdirs()
            try {
                var leidos = 0L
                ContentVault.escribir(contentKey, fichero, tamano).use { salida ->
                    (abrirOrigen(origen, 0) ?: throw OrigenPerdido(origen)).use { entrada ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = entrada.read(buf)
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
            totalFragments = nFragmentos.toInt(), pie = pieOrNull,
            ephemeralTtl = ttl,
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
        return MAX_FRAGMENTOS.toLong() * capacidadBucket("ATTACHMENT_FRAGMENT")
    }

    /** Nota a uno mismo desde un flujo: se sella en el vault y se anota como ya entregada. */

    private fun guardarNotaAdjuntoStream(name: String, tamano: Long, abrir: () -> java.io.InputStream, pie: String): String {
        val msgId = hex(CryptoPrimitives.randomBytes(16))
        attachmentsDir.mkdirs()
        ContentVault.escribir(contentKey, File(attachmentsDir, msgId), tamano).use { salida ->
            abrir().use { entrada -> entrada.copiarA(salida) }
        }
        val caption = pie.ifBlank { null }
        storage.enqueueMessage(
            msgId, peerId, "outgoing", ByteArray(0), "ATTACHMENT_FRAGMENT", name, "attachment",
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
                msgType = "attachment", totalFragments = fragments.size,
                ephemeralTtl = ttl,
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
            fragmentIndex = if (msgType == "fragment") packet.fragmentIndex else null,
            totalFragments = if (msgType == "fragment") packet.totalFragments else null,
            ephemeralTtl = ttlSeconds, replyTo = replyToMsgId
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
            if (avance != null && avance >= EPOCAS_PAQUETE) {
                Registro.i("ChatEngine", "Paquete ${p.id.take(8)}: la conversacion avanzo $avance epocas; se recifra y va por Tor")
                caducarPaquete(p, "caducado")
            }
        }
    }

    private fun caducarPaquete(p: SecureStorage.PaqueteGuardado, estado: String) {
        // The lock covers reading, advancing and storing the ratchet for every row, so no other
        // send can interleave a step.
        sessionLock.bloqueado {
            val ratchet = session(p.peerId)
            val filas = storage.salientesEnCola(p.peerId)
                .filter { it.paqueteId == p.id && it.state == "en_paquete" }
            if (ratchet == null) {
                // Sin sesión no hay con qué sellar los sobres: se suelta lo congelado.
                storage.descongelarPaquete(p.id)
            } else {
                // Los fragmentos de un mismo adjunto se comparten entre filas.
                val fragmentosPorAdjunto = HashMap<String, List<Packet>?>()
                for (m in filas) {
                    val packet = runCatching {
                        paqueteParaRecifrar(p.peerId, m, fragmentosPorAdjunto)
                    }.onFailure {
                        Registro.w("ChatEngine",
                            "No se puede reconstruir ${m.id.take(8)} (${m.msgType}) del paquete", it)
                    }.getOrNull()
                    if (packet == null) {
                        // Sin paquete reconstruible, el mensaje se da por perdido.
                        darPorPerdido(m)
                        continue
                    }
                    val sessionBytes = cifrar(ratchet, packet, p.peerId)
                    val envelope = sellar(p.peerId, ratchet, sessionBytes, conHandshake = true)
                    // Stored after each row, because each cifrar advances the ratchet.
                    guardarRatchet(p.peerId, ratchet)
                    storage.reemplazarSobre(m.id, envelope)
                }
            }
        }
        // Runs after every row has been re-sealed or given up, and outside the session lock.
        storage.descongelarPadresDePaquete(p.id)
        storage.setEstadoPaquete(p.id, estado)
        refresh()
    }

    fun processRetryTick(peerId: String? = null) {
        if (peerId == null) {
            // Globales, no por contacto: solo en la vuelta general.
            runCatching { storage.listGroups().forEach { g ->
                if (g.estado == "activo" && !g.caducado) revisarPresentaciones(g.groupId)
            } }.onFailure { Registro.w("ChatEngine", "Mantenimiento de grupos fallido", it) }
        }
        // Cada tarea va aislada: un fallo no corta el resto de la vuelta.
        runCatching { enviarProgramados() }
            .onFailure { Registro.w("ChatEngine", "Programados fallidos", it) }
        runCatching { dispararRecordatorios() }
            .onFailure { Registro.w("ChatEngine", "Recordatorios fallidos", it) }
        runCatching { avanzarTransferencias(peerId) }
            .onFailure { Registro.w("ChatEngine", "Transferencias fallidas", it) }
        if (peerId == null) {
            runCatching { pedirEstadoGrupos() }
                .onFailure { Registro.w("ChatEngine", "Estado de grupos fallido", it) }
            runCatching { prekeys.mantenimiento() }
                .onFailure { Registro.w("ChatEngine", "Mantenimiento de prekeys fallido", it) }
            runCatching { completarPendientes() }
                .onFailure { Registro.w("ChatEngine",
                    "Peticion de invitacion fallida", it) }
        }
        runCatching { vigilarPaquetes(peerId) }
            .onFailure { Registro.w("ChatEngine", "Vigilancia de paquetes fallida", it) }
        // Runs before dueForRetry is read in this tick.
        storage.requeueExpiredUnconfirmed(peerId)

        var changed = false
        val ahora = ahoraMs() / 1000.0
        // Con reels solo por Wi-Fi y red medida, los fragmentos de reel esperan.
        val clipsEsperan = if (reelsSoloWifi()) runCatching { redMedida() }.getOrDefault(false) else false
        // A linked map keeps contacts in the order their first due row appeared.
        val porPeer = linkedMapOf<String, MutableList<SecureStorage.DueMessage>>()
        for (message in storage.dueForRetry(peerId)) {
            if (clipsEsperan && storage.esFragmentoDeReel(message.id)) continue
            // createdAt is compared in seconds: 24 * 60 * 60 = 86,400 s.
            if (ahora - message.createdAt > 24 * 60 * 60.0) {
                // Pasadas 24 h se da por fallido; un perfil fallido vuelve a contar como no enviado.
                storage.markState(message.id, "failed")
                val almacenado = storage.storedMessage(message.id)
                if (almacenado?.msgType == "perfil") {
                    storage.setPerfilEnviado(message.peerId, 0L)
                }
                changed = true
                continue
            }
            // En la vuelta general, las copias de grupo no se reintentan para
            // un contacto que ha fallado hace poco.
            if (peerId == null && message.msgType == "group_copy") {
                val fallo = ultimoFalloEnvio[message.peerId]
                // evitaCopiaTrasFalloMs is 300,000 ms, so copies to that contact wait five minutes
                // after its last failure.
                if (fallo != null && ahoraMs() - fallo < evitaCopiaTrasFalloMs) continue
            }
            porPeer.getOrPut(message.peerId) { mutableListOf() }.add(message)
        }

        if (porPeer.isNotEmpty()) {
            // Reparto por contacto: cada carril drena su cartera entera, en
            // orden. El trabajo se acaba por sí solo al vaciar la cola.
            val cola = ArrayDeque(porPeer.values.toList())
            val cerrojoCola = Cerrojo()
            // The calling thread is one lane and the three threads in carrilesEnvio are the rest.
            // That makes 4 the cap: with 4 contacts, i runs 1..3 and uses carrilesEnvio[0..2].
            val carriles = min(CARRILES_ENVIO, porPeer.size)
            // One count per helper lane. The calling thread's own drain is not counted.
            val pestillo = Pestillo(carriles - 1)

            fun drenar() {
                while (true) {
                    val lote = cerrojoCola.bloqueado { cola.removeFirstOrNull() } ?: return
                    for (fila in lote) enviarFila(fila)
                }
            }

            for (i in 1 until carriles) {
                val aceptado = carrilesEnvio[i - 1].ejecutar {
                    try {
                        drenar()
                    } finally {
                        pestillo.abrir()
                    }
                }
                if (!aceptado) pestillo.abrir() // un carril rechazado no abriría el pestillo
            }
            drenar()
            // The caller drains too, so this only waits for the helper lanes. The wait is capped
            // at 10 minutes, so a stuck lane cannot hold the tick forever.
            pestillo.esperar(10 * 60_000L)
            changed = true
        }

        if (changed) refresh()
    }

    private fun enviarFila(message: SecureStorage.DueMessage) {
        // Claims the row. If another lane or tick already holds this id, it returns without
        // sending.
        if (!enVuelo.add(message.id)) return
        try {
            // The state is checked only after claiming, so a row that left "pending" meanwhile is
            // not resent.
            if (storage.messageState(message.id) != "pending") return
            val peerAddress = storage.getOnionAddress(message.peerId)
            // The delay is taken from the count before this attempt. It is used both on success
            // and on reschedule.
            val backoff = RetryPolicy.nextBackoff(message.attemptCount)
            // El sobre viene guardado entero: se manda tal cual.
            val blob = storage.blobOf(message.id) ?: return
            val t0 = ahoraNanos()
            var delivered =
                peerAddress != null && transport.send(peerAddress, blob)
            anotarEnvio(message.peerId, delivered)
            var enSuBuzon = false
            if (!delivered) {
                // Si el envío directo falla, se deja en su buzón.
                if (dejarEnSuBuzon(message.peerId, blob)) {
                    delivered = true; enSuBuzon = true
                }
            }
            if (delivered) {
                Registro.i("ChatEngine", "Entregado ${message.id.take(8)} a " +
                    "${message.peerId.take(8)}: ${blob.size} B en " +
                    "${(ahoraNanos() - t0) / 1_000_000} ms")
                storage.markAttempt(message.id, backoff)
                // A row counts as in the mailbox when it was left there as fallback, or when the
                // direct address is itself a mailbox.
                if (enSuBuzon || peerAddress != null && transport.esBuzon(peerAddress)) {
                    storage.marcarEnBuzon(message.id)
                }
                // The radio mark applies only to direct delivery.
                if (!enSuBuzon && peerAddress != null && transport.esPorRadio(peerAddress)) {
                    storage.marcarPorRadio(message.id)
                }
            } else {
                storage.rescheduleAsPending(message.id, backoff)
            }
        } finally {
            enVuelo.remove(message.id)
        }
    }

    fun retryEverythingNow() { for (contact in storage.listContacts()) retryNow(contact.peerId) }

    fun retryNow(peerId: String, todo: Boolean = false) {
        // Los pendientes vuelven a la cola y se programan para ya.
        for (message in storage.pendingOutgoingIds(peerId, todo)) {
            storage.markState(message, "pending")
            storage.scheduleNow(message)
        }
        runCatching { reenviarAcksPendientes(peerId) }
            .onFailure { Registro.w("ChatEngine", "ACK pendientes fallidos", it) }
        // With a peerId, the tick skips the group and prekey maintenance.
        processRetryTick(peerId)
    }

    fun sendDummy(peerId: String): Boolean = sendDummy(peerId, porEnlace = false)

    fun sendDummy(peerId: String, porEnlace: Boolean): Boolean {
        val peerAddress = storage.getOnionAddress(peerId) ?: return false
        val envelope = sessionLock.bloqueado {
            // These returns leave sendDummy with false before anything is sent.
            val ratchet = session(peerId) ?: return false
            if (ratchet.chainKeySend == null) return false
            val sessionBytes = cifrar(ratchet, Packet.newDummy(), peerId)
            // The ratchet is stored before sending, so the step is used up even if delivery fails.
            guardarRatchet(peerId, ratchet)
            sellar(peerId, ratchet, sessionBytes, conHandshake = true)
        }
        val delivered = if (porEnlace) transport.send(peerAddress, envelope)
            else transport.enviarRelleno(peerAddress, envelope)
        anotarEnvio(peerId, delivered)
        if (delivered) {
            _dummyTraffic.value = _dummyTraffic.value.copy(sent = _dummyTraffic.value.sent + 1)
            // Con el enlace ya abierto, se adelantan los pendientes de ese contacto.
            diferido.ejecutar {
                runCatching {
                    storage.adelantarPendientes(peerId)
                    processRetryTick(peerId)
                }.onFailure { Registro.w("ChatEngine", "Adelanto tras relleno fallido", it) }
            }
        }
        return delivered
    }

    /** Manda relleno a un contacto al azar, evitando a los que fallaron en los
     *  últimos diez minutos mientras quede alguno. */
    fun sendDummyToRandomContact(): Boolean {
        val contacts = storage.listContacts()
        if (contacts.isEmpty()) return false
        // A nadie con quien acabamos de fallar. Si todos están
        // recientes, vale cualquiera antes que no mandar nada.
        val ahora = ahoraMs()
        val candidatos = contacts.filter {
            (ultimoFalloEnvio[it.peerId] ?: 0L) < ahora - RELLENO_EVITA_MS
        }.ifEmpty { contacts }
        val peerId = candidatos[CryptoPrimitives.randomInt(candidatos.size)].peerId
        return sendDummy(peerId)
    }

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
        // Each expired message takes its attachment file with it.
        val borrados = storage.purgeEphemeral { msgIdHex -> borrarAdjunto(msgIdHex) }
        // Los sobres recibidos se olvidan pasada una semana.
        storage.pruneReceivedEnvelopes(HUELLAS_MAX_EDAD_SEGUNDOS)
        // Y los reels caducados.
        val caducados = storage.purgeReels(ahoraMs()) { id -> borrarAdjunto(id) }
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
                            { leida -> alLeerBuzon(sender, leida) },
                            { cola -> alRecibirCola(sender, cola) },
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
     * Registra el motor en su transporte: los sobres que llegan van a [onWire] y, si el
     * transporte atiende invitaciones, las peticiones van a [atenderPeticionInvitacion].
     */
    fun start() {
        transport.listen(::onWire)
        (transport as? AtiendeInvitaciones)?.manejadorInvitaciones = AtenderPeticionInvitacionRef(this)
        refresh()
    }

    /**
     * Crea una invitación nueva con la etiqueta [label] y devuelve su texto para compartir. La
     * invitación queda la primera de `state.invitations`.
     */
    fun createInvitation(label: String): String {
        val inviteId = hex(CryptoPrimitives.randomBytes(16))
        storage.createInvitation(inviteId, label)
        val texto = Invitation.encode(inviteId, address, displayName, bundleParaInvitacion(inviteId))
        refresh()
        return texto
    }

    /**
     * El bundle vigente para una invitación. Con [inviteId] lleva una prekey de un solo uso nueva,
     * apuntada a esa invitación; sin él, ninguna (la firma no cubre las de un solo uso).
     */
    private fun bundleParaInvitacion(inviteId: String?): PrekeyBundle {
        val b = prekeys.vigente().bundle
        val otps = inviteId?.let { listOf(prekeys.nuevaOtp(it)) } ?: emptyList()
        return PrekeyBundle(b.identity, b.signedPrekeyPublic, otps, b.kemPublic, b.firma,
            b.capacidades, b.caduca, b.firmaV3)
    }

    /**
     * Atiende una petición de invitación que llega a nuestra dirección: si la invitación pedida
     * existe y no está revocada, responde con ella en la versión pedida; si no, con la respuesta
     * vacía, del mismo tamaño. Lo que no es una petición no se responde.
     */
    fun atenderPeticionInvitacion(datos: ByteArray): ByteArray? {
        val pet = Invitation.decodePeticion(datos) ?: return null
        val inv = storage.invitation(pet.inviteId)
        if (inv == null || inv.revoked) return Invitation.encodeRespuesta(null)
        return Invitation.encodeRespuesta(
            Invitation.encodeBytes(pet.inviteId, address, displayName, bundleParaInvitacion(pet.inviteId),
                pet.versionInvitacion),
        )
    }

    /**
     * Añade el contacto de una invitación (texto pegado o escaneado) con el nombre [nombre] y
     * devuelve su peerId. Con una invitación completa la sesión nace aquí y el primer sobre lleva
     * el handshake; con una compacta el contacto queda pendiente hasta que [completarPendientes]
     * traiga el resto. Lanza [Invitation.InvalidInvitation] si es la propia o el contacto ya existe.
     */
    fun addContactFromInvitation(texto: String, nombre: String): String {
        val leida = Invitation.leer(texto)
        val peer = when (leida) {
            is Invitation.Leida.Completa -> leida.parsed.peerId
            is Invitation.Leida.Compacta -> leida.compacta.peerId
        }
        if (peer == peerId) {
            throw Invitation.InvalidInvitation(Invitation.MotivoInvitacionInvalida.ES_LA_TUYA, "Es tu propia invitación")
        }
        val existente = storage.listContacts().firstOrNull { it.peerId == peer }
        if (existente != null && existente.pendienteInviteId == null) {
            throw Invitation.InvalidInvitation(Invitation.MotivoInvitacionInvalida.YA_EXISTE, "Ese contacto ya existe")
        }
        when (leida) {
            is Invitation.Leida.Completa -> {
                if (existente != null) storage.setPendiente(peer, null, null)
                iniciarSesion(leida.parsed, nombre, Invitation.asPastableText(texto))
            }
            is Invitation.Leida.Compacta -> {
                val c = leida.compacta
                storage.upsertContact(peer, nombre, c.address, null, false)
                storage.setPendiente(peer, c.inviteId, c.idHash)
                refresh()
                diferido.ejecutar { runCatching { completarPendientes() } }
            }
        }
        return peer
    }

    /**
     * Inicia la sesión con el dueño de una invitación completa: X3DH contra su bundle, el contacto
     * con su bundle y su clave KEM, y el handshake pendiente que viajará en cada sobre hasta que
     * responda. Un relleno lleva ya el handshake.
     */
    private fun iniciarSesion(invitacion: Invitation.Parsed, nombre: String, texto: String) {
        val peer = invitacion.peerId
        val b = invitacion.bundle
        sessionLock.tomar()
        try {
            val (secretos, initial) = X3DH.initiate(identity, b)
            val ratchet = RatchetState.initSender(secretos, b.signedPrekeyPublic)
            storage.upsertContact(peer, nombre, invitacion.address, b.identity, false)
            storage.setPeerInviteId(peer, invitacion.inviteId)
            storage.setPeerBundle(peer, texto)
            storage.setPeerKem(peer, b.kemPublic)
            storage.setSobreV4(peer, b.abreSobreHibrido())
            val hs = HandshakeBlock(identity.publicBundle().ed25519Public, identity.publicBundle().mlDsaPublic,
                identity.publicBundle().x25519Public, initial.senderEphemeralPublic, initial.usedOneTimePrekey,
                address, invitacion.inviteId, initial.kemCiphertext).toBytes()
            storage.setPendingHandshake(peer, hs)
            guardarRatchet(peer, ratchet)
            sessions[peer] = ratchet
        } finally {
            sessionLock.soltar()
        }
        Registro.i("ChatEngine", "Contacto ${peer.take(8)} anadido desde su invitacion")
        refresh()
        diferido.ejecutar {
            runCatching { sendDummy(peer) }.onFailure { Registro.w("ChatEngine", "Primer sobre a ${peer.take(8)} fallido", it) }
        }
    }

    /**
     * Pide a su dirección la invitación completa de cada contacto pendiente de una compacta. Si el
     * bundle cuadra con lo escaneado, la sesión nace como con una invitación completa; si el
     * anfitrión responde que no hay invitación, el contacto queda rechazado. Sin respuesta en v2 se
     * anota el fallo ([anotarFalloV2]) y, durante [pedirV1Ms], se pide en v1.
     */
    private fun completarPendientes() {
        val transporte = transport as? TransporteInvitaciones ?: return
        for (c in storage.listContacts()) {
            val inviteId = c.pendienteInviteId ?: continue
            val hash = c.pendienteHash ?: continue
            val direccion = c.address ?: continue
            if (c.pendienteRechazada) continue
            val enV1 = pendientesEnV1[c.peerId]?.let { ahoraMs() - it < pedirV1Ms } == true
            val version = if (enV1) 1.toByte() else Invitation.VERSION_PETICION_2
            val respuesta = transporte.invitationFetch(direccion, Invitation.encodePeticion(inviteId, version))
            if (respuesta == null) {
                if (!enV1) anotarFalloV2(c.peerId)
                continue
            }
            val bytes = Invitation.decodeRespuesta(respuesta)
            if (bytes == null) {
                Registro.w("ChatEngine", "${c.peerId.take(8)} ya no tiene la invitacion: contacto rechazado")
                storage.setPendienteRechazada(c.peerId, true)
                refresh()
                continue
            }
            val texto = Invitation.asPastableText(deLatin1(bytes))
            val parsed = Invitation.decode(texto)
            if (!Invitation.cuadraConCompacta(parsed, Invitation.Compacta(inviteId, hash, direccion))) {
                Registro.w("ChatEngine", "La invitacion de ${c.peerId.take(8)} no es la escaneada: se ignora")
                continue
            }
            storage.setPendiente(c.peerId, null, null)
            iniciarSesion(parsed, c.displayName, texto)
        }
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
        if (n == FALLOS_SESION_ROTA) {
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
            ephemeralTtl = storage.getEphemeralTtl(sender), replyTo = contenido.respuestaA)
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

    // ----- adjunto saliente -----

    private fun cerrarCursor(id: String) {
        // The cursor is removed from the map first, and errors on close are ignored.
        cursores.remove(id)?.let { runCatching { it.entrada.close() } }
    }

    /**
     * Empuja las transferencias salientes activas, con hasta 16 fragmentos enviados sin
     * confirmar por transferencia.
     *
     * Las que pasan 24 h sin que se confirme ningún fragmento se rinden y su mensaje queda
     * en fallido. Las entrantes que pasan 24 h sin fragmentos se borran.
     */
    private fun avanzarTransferencias(peerId: String? = null) {
        // Time is handled in seconds here, so 86400.0 is 24 h measured against ultimoOk.
        val ahora = ahoraMs() / 1_000.0
        cerrojoTransferencias.bloqueado {
            for (t in storage.transferenciasActivas("outgoing", peerId)) {
                // This runs before the 24 h check so that a fully confirmed send is closed as done and
                // never given up.
                if (t.confirmados >= t.totalFrag) {
                    // Todos los fragmentos confirmados: el envío acabó
                    storage.setEstadoTransferencia(t.id, "hecha")
                    cerrarCursor(t.id)
                    continue
                }
                // ¿24 h sin confirmar nada?
                if (ahora - t.ultimoOk > 86400.0) {
                    rendirTransferencia(t.id, "24 h sin confirmar ningun fragmento")
                    continue
                }
                var i = t.siguiente
                // Keeps at most 16 fragments in flight past the last confirmed one. With confirmados =
                // 10 and siguiente = 20, fragments 20 to 25 go out, and 26 waits for more
                // confirmations.
                while (i - t.confirmados < VENTANA_FRAGMENTOS && i < t.totalFrag) {
                    // Si el origen ya no se puede leer o ya no existe, la transferencia se
                    // rinde con su motivo registrado.
                    val payload = try {
                        leerPayloadFragmento(t, i)
                    } catch (e: Exception) {
                        Registro.w("ChatEngine",
                            "Transferencia ${t.id.take(8)}: no se pudo leer el fragmento $i", e)
                        rendirTransferencia(t.id, "el documento ya no se puede leer")
                        break
                    } ?: run {
                        rendirTransferencia(t.id, "el documento ya no esta")
                        break
                    }
                    // The lock covers only the session lookup and the enqueue. Reading the document
                    // happens outside it.
                    sessionLock.tomar()
                    val encolado: Boolean = try {
                        val state = session(t.peerId)
                        if (state == null) {
                            // Sin sesión con el contacto: no se encola
                            false
                        } else {
                            enqueueOutgoing(
                                peerId = t.peerId,
                                ratchet = state,
                                packet = Packet(
                                    MsgType.ATTACHMENT_FRAGMENT,
                                    t.id.aBytes(16),
                                    i,
                                    t.totalFrag,
                                    payload,
                                    "ATTACHMENT_FRAGMENT",
                                ),
                                storageId = "${t.id}-$i",
                                body = null,
                                msgType = "fragment",
                                ttlSeconds = t.ttl,
                            )
                            true
                        }
                    } finally {
                        sessionLock.soltar()
                    }
                    // With no session the loop stops without moving siguiente, so the same fragment is
                    // tried again on the next pass.
                    if (!encolado) break
                    i += 1
                    // siguiente is saved after every enqueue, so a later pass resumes after the last
                    // fragment already queued.
                    storage.avanzarTransferencia(t.id, i)
                }
            }
        }
        // Entrantes sin fragmentos en 24 h: se borran su fichero y su transferencia.
        for (t in storage.transferenciasActivas("incoming")) {
            if (ahora - t.ultimoOk > 86400.0) {
                Registro.i("ChatEngine", "Entrante ${t.id.take(8)} abandonada: 24 h sin fragmentos")
                // The file is wiped before its row goes, so no row is left pointing to a deleted
                // file.
                File(attachmentsDir, t.id).takeIf { it.exists() }?.let { SecureDelete.wipe(it) }
                storage.borrarTransferencia(t.id)
            }
        }
    }

    /** Da por rendida una transferencia saliente: aviso visible, contenido intacto. */
    private fun rendirTransferencia(id: String, motivo: String) {
        Registro.w("ChatEngine", "Transferencia ${id.take(8)} rendida: $motivo")
        storage.setEstadoTransferencia(id, "rendida")
        cerrarCursor(id)
        // El mensaje pasa a fallido; el contenido no se borra.
        storage.markState(id, "failed")
        refresh()
    }

    /**
     * Reanuda una transferencia rendida: la reactiva, marca su mensaje como pendiente y
     * lanza un reintento en el cauce diferido.
     */
    fun continuarTransferencia(id: String) {
        val t = storage.transferencia(id) ?: return
        // Only transfers that were given up can be resumed.
        if (t.estado != "rendida") return
        storage.reactivarTransferencia(id)
        storage.markState(id, "pending")
        refresh()
        val peerId = t.peerId
        // Errors in the retry are swallowed here and do not reach the deferred thread.
        diferido.ejecutar { runCatching { processRetryTick(peerId) } }
    }

    /**
     * Lee el payload de un fragmento (0 ≤ i < total): cabecera, contenido y cola según
     * dónde caiga.
     *
     * Un cursor por transferencia avanza hacia adelante con cada fragmento. Si el
     * documento mide menos de lo anunciado se lanza [EOFException]; si el origen ya no
     * se puede abrir se devuelve null.
     */
    private fun leerPayloadFragmento(t: SecureStorage.Transferencia, i: Int): ByteArray? {
        // The stream is header, then content, then tail. Fragment i covers [i*trozo,
        // min(i*trozo+trozo, total)). With header 100, content 1000, tail 50 and trozo 512,
        // fragment 2 is bytes 1024 to 1150: content 924 to 1000 plus all 50 tail bytes.
        val totalBytes = t.cabeceraBytes + t.totalBytes + t.colaBytes
        val desde = i.toLong() * t.trozo
        val hasta = (desde + t.trozo).coerceAtMost(totalBytes)
        // An index past the end of the stream yields an empty payload.
        if (hasta <= desde) return ByteArray(0)
        // Un buffer con la capacidad del fragmento reservada de entrada.
        val salida = SumideroEnMemoria((hasta - desde).toInt())

        // Cabecera: se recompone de su nombre
        if (desde < t.cabeceraBytes) {
            val cabecera = AttachmentPayload.cabecera(t.nombre)
            val hastaCab = hasta.coerceAtMost(t.cabeceraBytes)
            // The rebuilt header must measure exactly cabeceraBytes, or the later bands shift.
            salida.write(cabecera, desde.toInt(), (hastaCab - desde).toInt())
        }

        // Contenido: solo si el fragmento toca la banda del contenido
        val finContenido = t.cabeceraBytes + t.totalBytes
        val cDesde = maxOf(desde, t.cabeceraBytes) - t.cabeceraBytes
        val cHasta = minOf(hasta, finContenido) - t.cabeceraBytes
        if (cHasta > cDesde) {
            // An origin that cannot be opened makes the whole fragment null, and the caller gives
            // the transfer up.
            val cursor = cursorPara(t, i, cDesde) ?: return null
            var pendiente = cHasta - cDesde
            val buf = ByteArray(65536)
            while (pendiente > 0) {
                // A read may return fewer bytes than asked, so the loop runs until the band is
                // filled.
                val leidos = cursor.entrada.read(buf, 0, minOf(pendiente, buf.size.toLong()).toInt())
                if (leidos < 0) throw EOFException("El documento mide menos de lo anunciado")
                salida.write(buf, 0, leidos)
                pendiente -= leidos
            }
            // The stream now sits at the end of this band, so fragment i+1 can reuse it without
            // reopening.
            cursor.indice = i + 1
        }

        // Cola: se recompone del pie
        if (hasta > finContenido) {
            val cola = AttachmentPayload.cola(t.pie.orEmpty(), false)
            val kDesde = maxOf(desde, finContenido) - finContenido
            salida.write(cola, kDesde.toInt(), (hasta - finContenido - kDesde).toInt())
        }
        return salida.toByteArray()
    }

    /** Cursor de lectura posicionado al inicio del contenido para el fragmento pedido. */
    private fun cursorPara(t: SecureStorage.Transferencia, i: Int, contenidoDesde: Long): Cursor? {
        val actual = cursores[t.id]
        // Reuse is valid only when the stream stands exactly where fragment i begins.
        if (actual != null && actual.indice == i) return actual
        // Retroceso o salto: se cierra el cursor y se reabre el origen en la posición pedida.
        cerrarCursor(t.id)
        // A transfer without an origin cannot be read and is treated like a missing document.
        val entrada = abrirOrigen(t.origen ?: return null, contenidoDesde) ?: return null
        return Cursor(entrada, i).also { cursores[t.id] = it }
    }

    private fun receiveFragment(sender: String, packet: Packet) {
        val msgIdHex = packet.msgId.hex()

        // ¿Ya se tiene todo el mensaje? Entonces el fragmento tardío no hace falta
        if (!storage.messageExists(msgIdHex)) {
            try {
                guardarFragmentoEntrante(sender, msgIdHex, packet)
            } catch (t: Throwable) {
                // El fallo se registra; el fragmento se acusa igualmente.
                Registro.w("ChatEngine",
                    "Fragmento ${packet.fragmentIndex} de ${msgIdHex.take(8)} no se pudo guardar", t)
            }
        }
        // Cada fragmento se acusa de forma independiente, dupes incluidos.
        sendAck(sender, packet.msgId, packet.fragmentIndex)
    }

    /**
     * Guarda un fragmento entrante en el fichero del vault v3 y, al completarse el
     * adjunto, registra el mensaje.
     */
    private fun guardarFragmentoEntrante(sender: String, msgIdHex: String, packet: Packet) {
        val total = packet.totalFragments
        // An index out of range, or a total of zero or less, is dropped before any file is
        // touched.
        if (total <= 0 || packet.fragmentIndex !in 0 until total) return

        val trozo = capacidadBucket(packet.bucket)
        val fichero = File(attachmentsDir, msgIdHex)
        var transfer = storage.transferencia(msgIdHex)

        // Si el espacio libre conocido no alcanza para el fragmento más una reserva de
        // 64 MiB, el fragmento espera. Un espacio desconocido (0) no lo detiene.
        val libre = runCatching { getUsableSpace(attachmentsDir) }.getOrDefault(0L)
        // The fragment waits when known free space is under trozo plus 64 MiB. With trozo = 65536
        // and 50 MiB free, it waits. A reading of 0 counts as unknown and lets it through.
        if (libre in 1 until trozo + MARGEN_DISCO) {
            Registro.w("ChatEngine",
                "Adjunto ${msgIdHex.take(8)}: quedan $libre B; este fragmento espera")
            return
        }

        // A new file and transfer are created both when no transfer row exists and when the file
        // is gone.
        if (transfer == null || !fichero.exists()) {
            // Primer fragmento que llega de este adjunto: se crea su fichero v3.
            attachmentsDir.mkdirs()
            ContentVault.crearV3(contentKey, fichero, trozo, total)
            storage.crearTransferencia(
                msgIdHex,
                sender,
                "incoming",
                null,
                "",
                null,
                storage.getEphemeralTtl(sender),
                0L,
                total,
                trozo,
                0,
                0,
                false,
            )
            // Los fragmentos que la versión anterior guardaba en filas pasan al fichero.
            migrarFragmentosEnFilas(sender, msgIdHex, fichero, total)
            // The row is read back so the checks below use the stored descriptor.
            transfer = storage.transferencia(msgIdHex) ?: return
        }
        // Offsets in the file depend on trozo and totalFrag, so a fragment that disagrees with
        // them is not written.
        if (transfer.totalFrag != total || transfer.trozo != trozo) {
            // Descriptor que no cuadra con el fichero existente: ignorado sin tocar nada.
            Registro.w("ChatEngine",
                "Adjunto ${msgIdHex.take(8)} con fragmentos que no cuadran: se ignora")
            return
        }

        if (storage.fragmentoRecibido(msgIdHex, packet.fragmentIndex)) return

        // Un fragmento ya escrito en el fichero se cuenta sin reescribirlo.
        if (ContentVault.fragmentoEscritoV3(fichero, packet.fragmentIndex)) {
            Registro.w("ChatEngine",
                "Fragmento ${packet.fragmentIndex} de ${msgIdHex.take(8)} ya estaba escrito: no se reescribe")
            val recibidos = storage.marcarFragmentoRecibido(msgIdHex, packet.fragmentIndex, total)
            // marcarFragmentoRecibido returns the count received so far, and reaching total
            // completes the adjunto.
            if (recibidos >= total) completarEntrante(sender, msgIdHex, fichero, total, packet.bucket)
            else refrescarParcial()
            return
        }
        ContentVault.escribirFragmentoV3(contentKey, fichero, packet.fragmentIndex, packet.payload)
        val recibidos = storage.marcarFragmentoRecibido(msgIdHex, packet.fragmentIndex, total)
        if (recibidos >= total) {
            completarEntrante(sender, msgIdHex, fichero, total, packet.bucket)
        } else {
            refrescarParcial()
        }
    }

    /**
     * Pasa al fichero v3 los fragmentos que la versión anterior guardaba en filas, los
     * marca como recibidos y borra las filas.
     */
    private fun migrarFragmentosEnFilas(sender: String, msgIdHex: String, fichero: File, total: Int) {
        val rows = storage.incomingFragmentSizes(sender, msgIdHex)
        if (rows.isEmpty()) return
        Registro.i("ChatEngine",
            "Adjunto ${msgIdHex.take(8)}: ${rows.size} fragmentos de la version anterior pasan al fichero")
        // Fragments are written in index order. One that fails is skipped unmarked, so a resent
        // copy is still accepted.
        for (i in rows.keys.sorted()) {
            val payload = storage.incomingFragment(sender, msgIdHex, i) ?: continue
            try {
                ContentVault.escribirFragmentoV3(contentKey, fichero, i, payload)
            } catch (t: Throwable) {
                Registro.w("ChatEngine", "Fragmento $i de ${msgIdHex.take(8)} no migrado", t)
                continue
            }
            storage.marcarFragmentoRecibido(msgIdHex, i, total)
        }
        // The rows are deleted even when some fragments failed to migrate.
        storage.deleteFragments(sender, msgIdHex)
    }

    /**
     * El adjunto está completo: lee su cabecera y su cola del fichero, comprueba el
     * tamaño del contenido y registra el mensaje.
     */
    private fun completarEntrante(sender: String, msgIdHex: String, fichero: File, total: Int, bucket: String) {
        // The header always starts in fragment 0.
        val primerFragmento = ContentVault.leerFragmentoV3(contentKey, fichero, 0)
        val cabecera = primerFragmento?.let { AttachmentPayload.leerCabecera(it) }
        if (cabecera == null) {
            Registro.w("ChatEngine",
                "Adjunto ${msgIdHex.take(8)} de ${sender.take(8)} con cabecera ilegible: descartado")
            if (fichero.exists()) SecureDelete.wipe(fichero)
            storage.borrarTransferencia(msgIdHex)
            return
        }
        // With a single fragment, header and tail share the same payload.
        val ultimoFragmento = if (total == 1) primerFragmento
            else ContentVault.leerFragmentoV3(contentKey, fichero, total - 1)
        // Unlike an unreadable header, this leaves the file and the transfer in place.
        if (ultimoFragmento == null) return  // cola ilegible: no hay nada más que hacer
        // The tail may begin inside the penultimate fragment, so up to its last 4160 bytes are put
        // in front of the last fragment before parsing.
        val ventanaConocida = if (total >= 2) {
            ContentVault.leerFragmentoV3(contentKey, fichero, total - 2)
                ?.let { it.copyOfRange(maxOf(0, it.size - AttachmentPayload.VENTANA_COLA), it.size) }
                ?: ByteArray(0)
        } else ByteArray(0)
        val cola = AttachmentPayload.leerCola(ventanaConocida + ultimoFragmento)
        // A negative size means the header, content and tail do not fit the file, and the adjunto
        // is discarded.
        val totalBytes = ContentVault.tamanoV3(fichero, cabecera.bytes, cola.bytes)
        if (totalBytes < 0) {
            Registro.w("ChatEngine",
                "Adjunto ${msgIdHex.take(8)} de ${sender.take(8)} no cuadra: descartado")
            if (fichero.exists()) SecureDelete.wipe(fichero)
            storage.borrarTransferencia(msgIdHex)
            return
        }
        if (cola.reel != null) {
            // Historia: se completa por su propio camino.
            completarHistoriaEntrante(sender, msgIdHex, fichero, total, bucket, cabecera, cola)
            return
        }
        Registro.i("ChatEngine",
            "Adjunto ${msgIdHex.take(8)} de ${sender.take(8)} completo: $totalBytes B en $total fragmento(s)")
        storage.enqueueMessage(
            id = msgIdHex,
            peerId = sender,
            direction = "incoming",
            envelope = ByteArray(0),
            bucket = bucket,
            body = cabecera.name,
            msgType = "attachment",
            totalFragments = total,
            ephemeralTtl = storage.getEphemeralTtl(sender),
            pie = cola.pie.ifBlank { null },
            unaVez = if (cola.unaVez) 1 else 0,
            cabeceraBytes = cabecera.bytes,
            colaBytes = cola.bytes,
        )
        // El mensaje ya está registrado: la transferencia no hace falta.
        storage.borrarTransferencia(msgIdHex)
        refresh()
        // When there is no footer text, the notice shows the attachment name instead.
        onIncomingText?.invoke(sender, cola.pie.ifBlank { "[adjunto] ${cabecera.name}" })
        onMensajeEntrante?.invoke(sender, msgIdHex)
    }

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
            ed25519Public = handshake.senderEd25519,
            mlDsaPublic = handshake.senderMlDsa,
            x25519Public = handshake.senderX25519,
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
            senderEphemeralPublic = handshake.ephemeralPublic,
            usedOneTimePrekey = handshake.usedOneTimePrekey,
            kemCiphertext = handshake.kemCiphertext,
        )

        // One candidate session is built per prekey generation, because the sender may have used
        // an older signed prekey. The one-time prekey is only looked up here and is consumed in
        // commitHandshake.
        val ratchets = prekeys.generaciones().map { generacion ->
            val secreto = X3DH.respond(
                generacion.signedPrekeyPrivateJca,
                otpUsada,
                identity,
                inicial,
                generacion.kemPrivate,
            )
            RatchetState.initReceiver(
                secreto,
                generacion.bundle.signedPrekeyPublic,
                generacion.signedPrekeyPrivateJca,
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
        if (bytes.isNotEmpty() && bytes[0] == Envelope.VERSION_HIBRIDO) {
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
        // new contacts; an unlabelled one gives the automatic name, shown as the contact's own.
        val name = existing?.displayName ?: invitation?.label?.ifBlank { "Miembro ${sender.take(8)}" }
            ?: "Desconocido ${sender.take(8)}"
        storage.upsertContact(
            sender,
            name,
            handshake.senderAddress,
            PublicIdentity(
                ed25519Public = handshake.senderEd25519,
                mlDsaPublic = handshake.senderMlDsa,
                x25519Public = handshake.senderX25519,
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

  class DemasiadosClips(val maximo: Int) : IllegalStateException("La historia ya tiene $maximo clips")

  private fun sendAck(peerId: String, originalMsgId: ByteArray, fragmentIndex: Int?) {
    val peerAddress = storage.getOnionAddress(peerId) ?: return
    // The ratchet is advanced, saved and sealed under one lock so that two concurrent sends never
    // encrypt from the same ratchet state. The network send runs after the lock is released.
    sessionLock.tomar()
    val envelope = try {
      // With no session no ACK is sent. The finally block still releases the lock.
      val ratchet = session(peerId) ?: return
      val ack = Packet.newAck(originalMsgId, fragmentIndex)
      val sessionBytes = cifrar(ratchet, ack, peerId)
      guardarRatchet(peerId, ratchet)
      sellar(peerId, ratchet, sessionBytes, false)
    } finally {
      sessionLock.soltar()
    }
    // The ACK is queued for reenviarAcksPendientes only when both direct delivery and the mailbox
    // fail. A storage error there is swallowed and that ACK is dropped.
    if (!transport.send(peerAddress, envelope) && !dejarEnSuBuzon(peerId, envelope)) {
      Registro.w("ChatEngine",
        "No se pudo enviar el ACK a ${peerId.take(8)}: se guarda para el paquete de vuelta")
      // Se reintenta más tarde desde reenviarAcksPendientes.
      runCatching { storage.guardarAckPendiente(peerId, envelope) }
    }
  }

  private fun reenviarAcksPendientes(peerId: String) {
    val pendientes = storage.sacarAcksPendientes(peerId)
    if (pendientes.isEmpty()) return
    val peerAddress = storage.getOnionAddress(peerId) ?: return
    for (sobre in pendientes) {
      if (!transport.send(peerAddress, sobre)) {
        // Envelopes that fail again are stored back, so they stay pending until a send succeeds.
        storage.guardarAckPendiente(peerId, sobre)
      }
    }
  }

  private fun writeAttachment(name: String, content: ByteArray) {
    attachmentsDir.mkdirs()
    // Attachments are stored under their message id, wrapped with the current contentKey.
    escribirBytes(File(attachmentsDir, name), ContentVault.wrap(contentKey, content))
  }

  fun marcarUnaVezVista(id: String) {
    val m = storage.storedMessage(id) ?: return
    // This only applies to attachments in the unaVez state 1. State 2 is set even if the file was
    // already gone.
    if (m.msgType == "attachment" && m.unaVez == 1) {
      val file = File(attachmentsDir, id)
      if (file.exists()) SecureDelete.wipe(file)
      storage.setUnaVez(id, 2)
      refresh()
    }
  }

  fun readAttachment(id: String): ByteArray {
    val file = File(attachmentsDir, id)
    if (ContentVault.esPorFragmentos(file)) {
      val m = storage.storedMessage(id)
      // If the message row is missing, the header and tail lengths are read as 0.
      return ContentVault.leerV3(contentKey, file, m?.cabeceraBytes ?: 0, m?.colaBytes ?: 0)
        .use { it.leerTodo() }
    }
    return ContentVault.unwrap(contentKey, leerBytes(file))
  }

  fun rekeyStorage(passphrase: CharArray) {
    storage.changePassphrase(passphrase)
  }

  /**
   * A missing setting reads as false, because only "1" counts as on.
   */
  fun reelsSoloVerificados(): Boolean = storage.getSetting("reels.solo_verificados") == "1"

  fun setReelsSoloVerificados(solo: Boolean) {
    storage.setSetting("reels.solo_verificados", if (solo) "1" else "0")
    refresh()
  }

  fun reelsSoloWifi(): Boolean = storage.getSetting("reels.solo_wifi") == "1"

  fun setReelsSoloWifi(solo: Boolean) {
    storage.setSetting("reels.solo_wifi", if (solo) "1" else "0")
    // Only turning wifi-only off triggers an immediate retry pass, on the diferido thread.
    if (!solo) {
      diferido.ejecutar { runCatching { processRetryTick() } }
    }
  }

  fun reelsFilaVisible(): Boolean = storage.getSetting("reels.fila") == "1"

  fun setReelsFilaVisible(visible: Boolean) {
    storage.setSetting("reels.fila", if (visible) "1" else "0")
    refresh()
  }

  fun setReelsExcluido(peerId: String, excluido: Boolean) {
    storage.setReelsExcluido(peerId, excluido)
    refresh()
  }

  fun setReelsOcultos(peerId: String, ocultos: Boolean) {
    storage.setReelsOcultos(peerId, ocultos)
    refresh()
  }

  fun audienciaReels(): List<SecureStorage.StoredContact> =
    storage.listContacts().filter { elegibleReels(it) }

  private fun elegibleReels(c: SecureStorage.StoredContact): Boolean =
    c.soportaReels && !c.reelsExcluido && !c.bloqueado && !c.caducado &&
      (!reelsSoloVerificados() || c.verified) && tieneSesion(c.peerId)

  /** Número de destinatarios y bytes estimados de enviar [clips] clips a cada uno. */
  fun costeReel(clips: Int = 1): Pair<Int, Long> {
    val n = audienciaReels().size
    // n is widened to Long before multiplying so the product cannot overflow Int. For example, 3
    // recipients and 2 clips give 3 × 2 × 1048776 = 6292656 bytes.
    return n to n.toLong() * clips * 1048776L
  }

  private fun misClipsVivos(): List<SecureStorage.ReelGuardado> =
    storage.reelsVivos(ahoraMs())
      .filter { it.outgoing && it.peerId == peerId }
      .sortedBy { it.indice }

  fun publicarReel(name: String, content: ByteArray, pie: String = "", vidaMs: Long = 86400000L): String {
    val vivos = misClipsVivos()
    // A story holds at most 4 live clips, so the fifth one throws.
    if (vivos.size >= 4) throw DemasiadosClips(4)
    val ahora = ahoraMs()
    // Todos los clips vivos comparten el id de la historia.
    val reelId = vivos.firstOrNull()?.reelId ?: hex(CryptoPrimitives.randomBytes(16))
    // The index follows the highest live index: the first clip gets 0, and live clips 0, 1 and 3
    // give 4.
    val indice = (vivos.maxOfOrNull { it.indice } ?: -1) + 1
    val bloque = ReelBloque(reelId, indice, ahora, ahora + vidaMs)
    val pieLimpio = pie.trim()
    val payload = AttachmentPayload.encode(name, content, pieLimpio, false, bloque)
    val techo = capacidadBucket("ATTACHMENT_FRAGMENT")
    // The size is checked before anything is written, so an oversized clip leaves no file and no
    // row.
    if (payload.size > techo) throw DemasiadoGrande(payload.size.toLong(), techo.toLong())
    val clipId = hex(CryptoPrimitives.randomBytes(16))
    writeAttachment(clipId, content)
    // The local copy has an empty body and starts as acked. Delivery is tracked per recipient
    // through the reel_copia rows.
    storage.enqueueMessage(clipId, peerId, "outgoing", ByteArray(0), "ATTACHMENT_FRAGMENT", name, "reel",
      pie = pieLimpio.ifBlank { null }, state = "acked",
      reelId = reelId, reelIndice = indice, reelPublicado = ahora, reelCaduca = ahora + vidaMs)
    storage.setSetting("reels.fila", "1")
    val audiencia = audienciaReels()
    for (c in audiencia) {
      encolarCopiaReel(c.peerId, clipId, name, payload, bloque)
    }
    Registro.i("ChatEngine",
      "Historia ${clipId.take(8)} (clip $indice) publicada a ${audiencia.size} contacto(s): ${payload.size} B")
    refresh()
    diferido.ejecutar { runCatching { processRetryTick() } }
    return clipId
  }

  private fun encolarCopiaReel(destino: String, clipId: String, name: String, payload: ByteArray, bloque: ReelBloque) {
    sessionLock.tomar()
    try {
      // Una sola copia por destinatario y clip.
      if (storage.copiasDeReel(clipId).any { it.peerId == destino }) return
      val ratchet = session(destino) ?: return
      val fragmento = singleFragmentAttachment(payload)
      val copiaId = hex(fragmento.msgId)
      enqueueOutgoing(destino, ratchet, fragmento, "$copiaId-0", null, "fragment", null)
      storage.enqueueMessage(copiaId, destino, "outgoing", ByteArray(0), fragmento.bucket, name, "reel_copia",
        totalFragments = 1, groupParent = clipId,
        reelId = bloque.reelId, reelIndice = bloque.indice,
        reelPublicado = bloque.publicadoEn, reelCaduca = bloque.caducaEn)
    } finally {
      sessionLock.soltar()
    }
  }

  private fun aprenderSoporteGrande(peerId: String) {
    val c = storage.listContacts().firstOrNull { it.peerId == peerId } ?: return
    if (c.soportaGrande) return
    storage.setSoportaGrande(peerId)
    Registro.i("ChatEngine", "${peerId.take(8)} lee los grupos grandes")
    if (miNombre() != null) {
      storage.setPerfilEnviado(peerId, 0L)
      enviarMiFotoSiToca(peerId)
    }
    refresh()
  }

  private fun aprenderSoporteReels(peerId: String) {
    val c = storage.listContacts().firstOrNull { it.peerId == peerId } ?: return
    if (c.soportaReels) return
    storage.setSoportaReels(peerId)
    Registro.i("ChatEngine", "${peerId.take(8)} sabe recibir historias")
    // c was read before the flag was set, so the copy stands in for the updated contact.
    if (!elegibleReels(c.copy(soportaReels = true))) {
      refresh()
      return
    }
    // Se le mandan los clips que siguen vivos.
    var alguna = false
    for (clip in misClipsVivos()) {
      val bloque = ReelBloque(clip.reelId, clip.indice, clip.publicadoEn, clip.caducaEn)
      val payload = runCatching {
        AttachmentPayload.encode(clip.nombre, readAttachment(clip.id), clip.pie ?: "", false, bloque)
      }.getOrNull() ?: continue
      encolarCopiaReel(peerId, clip.id, clip.nombre, payload, bloque)
      alguna = true
    }
    refresh()
    if (alguna) {
      diferido.ejecutar { runCatching { processRetryTick(peerId) } }
    }
  }

    // ── Historia (reel) ──────────────────────────────────────────────────────────
    //
    // Cada contacto recibe su copia, re-cifrada al salir a partir del clip local; al retirar la
    // historia el clip local se borra de forma segura.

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
            peerId = sender,
            direction = "incoming",
            envelope = ByteArray(0),
            bucket = bucket,
            body = cabecera.name,
            msgType = "reel",
            totalFragments = total,
            pie = cola.pie.ifBlank { null },
            cabeceraBytes = cabecera.bytes,
            colaBytes = cola.bytes,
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
        require(limpio.encodeToByteArray().size <= Grupo.MAX_NOMBRE_BYTES) { "Nombre demasiado largo" }
        require(miembrosPeerIds.isNotEmpty()) { "Un grupo sin invitados no es un grupo" }
        // 1 to 199 invitees, so at most 200 participants counting the creator.
        require(miembrosPeerIds.size <= 199) { "Como mucho 199 miembros ademas de ti" }
        val contactos = storage.listContacts().associateBy { it.peerId }
        val groupId = hex(CryptoPrimitives.randomBytes(16))

        // Con más de 16 participantes (contándome) el grupo nace con formato 3. Antes de crear nada
        // se comprueba que cada invitado sea capaz de leerlo.
        val formato = if (miembrosPeerIds.size + 1 > Grupo.UMBRAL_GRANDE) {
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
                            soyAdmin = true, estado = "activo", listaVersion = 1,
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

    /** Nombre local del grupo; un nombre en blanco lo borra. */
    fun renameGroupLocal(groupId: String, nombre: String) {
        // A name that is blank after trimming is stored as null, which clears it.
        storage.setGroupNombreLocal(groupId, nombre.trim().takeIf { it.isNotEmpty() })
        refresh()
    }

    fun setGroupEphemeralTtl(groupId: String, seconds: Int?) {
        storage.setGroupEphemeralTtl(groupId, seconds)
        refresh()
    }

    /**
     * Expulsa a un miembro (solo admin de un grupo activo, nunca a uno mismo).
     * Se purgan sus copias pendientes; un invitado se borra sin más, y a un
     * miembro vigente se le marca como salido y se le envía la lista nueva.
     */
    fun expelMember(groupId: String, target: String) {
        val g = storage.group(groupId) ?: return
        if (!g.soyAdmin || g.estado != "activo" || target == peerId) return
        val miembro = storage.groupMembers(groupId).find { it.peerId == target } ?: return
        // A pending message whose remaining copies are all acknowledged becomes acknowledged
        // itself, so it no longer waits on the expelled member.
        storage.deleteGroupCopiesForPeer(groupId, target)
            .forEach { p -> if (storage.allGroupCopiesAcked(p)) storage.markAcked(p) }
        if (miembro.estado == "invitado") {
            storage.deleteGroupMember(groupId, target)
        } else {
            storage.setMemberEstado(groupId, target, "salido")
            // The list is published first. The group is then re-read so the expelled member
            // receives the updated signed list that omits them.
            publicarLista(groupId)
            storage.group(groupId)?.let { actual ->
                actual.listaFirmada?.let { sendGrupoCtrl(target, groupId, subtipoLista(actual), it) }
            }
        }
        refresh()
        // This runs on the single deferred thread, and a failing retry tick is swallowed so it
        // cannot affect the expulsion already stored.
        diferido.ejecutar { runCatching { processRetryTick() } }
    }

    /**
     * Invita a contactos al grupo (solo admin de un grupo activo). Solo entran
     * los que son contactos y aún no son miembros vigentes; a cada uno se le
     * envía la lista firmada como invitación.
     */
    fun addMembersToGroup(groupId: String, nuevos: List<String>) {
        val g = storage.group(groupId) ?: return
        if (!g.soyAdmin || g.estado != "activo") return
        // The cap counts every requested id, before non-contacts and current members are filtered
        // out. For example, 190 current members plus 11 requested gives 201 and throws, even if
        // some of those 11 are already in the group.
        val miembrosTrasAlta = storage.groupMembers(groupId).count { it.estado != "salido" } + nuevos.size
        require(miembrosTrasAlta <= Grupo.MAX_MIEMBROS_PRODUCTO) { "El grupo no puede pasar de 200 miembros" }
        val contactos = storage.listContacts().associateBy { it.peerId }
        val aInvitar = nuevos.filter { contactos[it] != null &&
            storage.groupMembers(groupId).none { m -> m.peerId == it && m.estado != "salido" } }
        // Returning here, before asegurarRegimen, leaves the group untouched when nobody
        // qualifies.
        if (aInvitar.isEmpty()) return
        val rec = asegurarRegimen(groupId, aInvitar)
        val lista = rec.listaFirmada ?: return
        aInvitar.forEach { p ->
            contactos[p] ?: return@forEach
            storage.upsertGroupMember(groupId, p, contactos[p]!!.address, "invitado")
            sendGrupoCtrl(p, groupId, subtipoInvitacion(rec), lista)
        }
        refresh()
        diferido.ejecutar { runCatching { processRetryTick() } }
    }

    /**
     * Envía un texto al grupo: guarda el mensaje propio y encola una copia
     * cifrada por cada miembro activo con sesión; a los que no la tienen se
     * les deja una copia vacía marcada "sin_sesion".
     */
    fun sendGroupText(groupId: String, text: String, replyTo: String? = null, menciones: List<TextPayload.Mencion> = emptyList()) {
        if (text.isBlank()) return
        comprobarPermiso(groupId, Grupo.PERMISO_ESCRIBIR)
        val g = storage.group(groupId) ?: return
        if (g.estado != "activo") return
        val destinos = storage.groupMembers(groupId).filter { it.estado == "activo" && it.peerId != peerId }
        val menc = mencionesValidas(groupId, text, menciones).filter { it.peerId != peerId }
        // Sixteen random bytes give a 32-character hex id, shared by the stored message and every
        // copy.
        val grupoMsgId = hex(CryptoPrimitives.randomBytes(16))
        // The lock covers the chaining, the stored message and every copy, so they happen as one
        // step. The finally block releases it even if something throws.
        sessionLock.tomar()
        try {
            val anterior = encadenarPropio(g, grupoMsgId)
            storage.enqueueMessage(
                grupoMsgId, groupId, "outgoing", ByteArray(0), "TEXT", text, "group_text",
                ephemeralTtl = g.ephemeralTtl, replyTo = replyTo,
                menciones = TextPayload.mencionesATexto(menc),
                anteriorAutor = anterior,
            )
            val payload = payloadMensajeGrupo(g, grupoMsgId, anterior, TextPayload.encode(text, replyTo, menciones = menc))
            destinos.shuffled().forEach { m ->
                val sr = session(m.peerId)
                if (sr != null) {
                    // A failure for one member is logged and skipped, so the remaining members
                    // still get their copies.
                    runCatching {
                        encolarGrupoBajoLock(m.peerId, sr, payload, "group_copy", groupParent = grupoMsgId, ttl = g.ephemeralTtl, grupoCoste = groupId)
                    }.onFailure { es.cynovex.p2pmsg.Registro.w("ChatEngine", "Copia de grupo a ${m.peerId.take(8)} imposible", it) }
                } else {
                    // Sin sesión: copia vacía que deja constancia del miembro pendiente.
                    storage.enqueueMessage(
                        grupoMsgId + "-d" + m.peerId.take(12), m.peerId, "outgoing", ByteArray(0), "TEXT",
                        msgType = "group_copy", ephemeralTtl = g.ephemeralTtl,
                        groupParent = grupoMsgId, state = "sin_sesion",
                    )
                }
            }
        } finally {
            sessionLock.soltar()
        }
        refresh()
        // The retry tick runs only after the lock has been released.
        processRetryTick()
    }

    /**
     * Reacciona a un mensaje del grupo. Repetir la misma reacción propia la
     * quita; las copias solo van a los miembros activos con sesión.
     */
    fun reaccionarEnGrupo(groupId: String, msgId: String, emoji: String) {
        val g = storage.group(groupId) ?: return
        if (g.estado != "activo") return
        comprobarPermiso(groupId, Grupo.PERMISO_REACCIONAR)
        val miaActual = storage.reaccionesDe(groupId).filter { it.objetivo == msgId && it.mia }
            .lastOrNull()?.emoji.orEmpty()
        // Repeating the current own reaction sends an empty emoji, which removes it.
        val nueva = if (miaActual == emoji) "" else emoji
        // This only happens when an empty emoji is requested and there is no existing reaction, so
        // there is nothing to remove.
        if (miaActual.isEmpty() && nueva.isEmpty()) return
        val destinos = storage.groupMembers(groupId).filter { it.estado == "activo" && it.peerId != peerId }
        val grupoMsgId = hex(CryptoPrimitives.randomBytes(16))
        sessionLock.tomar()
        try {
            val anterior = encadenarPropio(g, grupoMsgId)
            storage.enqueueMessage(
                grupoMsgId, groupId, "outgoing", ByteArray(0), "TEXT", nueva, "group_reaccion",
                ephemeralTtl = g.ephemeralTtl, replyTo = msgId,
                anteriorAutor = anterior,
            )
            val payload = payloadMensajeGrupo(g, grupoMsgId, anterior, TextPayload.encode(nueva, msgId, true))
            destinos.shuffled().forEach { m ->
                val sr = session(m.peerId) ?: return@forEach
                runCatching {
                    encolarGrupoBajoLock(m.peerId, sr, payload, "group_copy", groupParent = grupoMsgId, ttl = g.ephemeralTtl, grupoCoste = groupId)
                }.onFailure { Registro.w("ChatEngine", "Copia de reaccion a ${m.peerId.take(8)} imposible", it) }
            }
        } finally {
            sessionLock.soltar()
        }
        refresh()
        processRetryTick()
    }

    /**
     * Vuelve a cifrar y encolar la copia de un texto propio de grupo para un
     * miembro activo, borrando antes la copia previa que tuviera.
     */
    fun resendGroupCopy(parentId: String, destino: String) {
        val padre = storage.storedMessage(parentId) ?: return
        if (padre.msgType != "group_text" || !padre.outgoing) return
        // For a group message, peerId holds the group id.
        val groupId = padre.peerId
        if (!storage.isActiveMember(groupId, destino)) return
        val g = storage.group(groupId) ?: return
        sessionLock.tomar()
        try {
            // Returning here still releases the lock, and the previous copy is kept.
            val sr = session(destino) ?: return
            // The old copy is deleted so that only one copy exists per recipient.
            storage.groupCopyFor(parentId, destino)?.let { storage.deleteMessageRow(it) }
            val payload = payloadMensajeGrupo(g, parentId, padre.anteriorAutor,
                payloadTextoPara(destino, padre.body, padre.replyTo, TextPayload.mencionesDeTexto(padre.menciones)))
            encolarGrupoBajoLock(destino, sr, payload, "group_copy", groupParent = parentId,
                ttl = storage.getGroupEphemeralTtl(groupId),
                grupoCoste = groupId)
        } finally {
            sessionLock.soltar()
        }
        refresh()
        processRetryTick(destino)
    }

    /** Progreso de entrega de las copias de un mensaje de grupo salido, tal como lo guarda el almacén. */
    fun groupDelivery(parentId: String): Pair<Int, Int> = storage.groupCopyProgress(parentId)

    /**
     * Procesa un sobre de un miembro del grupo según su subtipo. El sobre se confirma siempre,
     * también si es ilegible o de un subtipo desconocido.
     */
    private fun receiveGrupo(sender: String, packet: Packet) {
        try {
            val frame = Grupo.decode(packet.payload)
            when (frame.subtipo) {
                Grupo.Subtipo.MENSAJE -> recibirMensajeGrupo(sender, frame, Grupo.decodeMensaje(frame.cuerpo))
                Grupo.Subtipo.MENSAJE2 -> recibirMensajeGrupo(sender, frame, Grupo.decodeMensaje2(frame.cuerpo))
                Grupo.Subtipo.LISTA -> recibirLista(sender, frame, v3 = false)
                Grupo.Subtipo.LISTA3 -> recibirLista(sender, frame, v3 = true)
                Grupo.Subtipo.INVITACION -> recibirInvitacionGrupo(sender, frame, v3 = false)
                Grupo.Subtipo.INVITACION3 -> recibirInvitacionGrupo(sender, frame, v3 = true)
                Grupo.Subtipo.INVITACION_DE -> recibirInvitacionDe(sender, frame, v3 = false)
                Grupo.Subtipo.INVITACION_DE3 -> recibirInvitacionDe(sender, frame, v3 = true)
                Grupo.Subtipo.ACEPTO -> recibirAcepto(sender, frame)
                Grupo.Subtipo.SALGO -> recibirSalgo(sender, frame)
                Grupo.Subtipo.PRESENTACION -> recibirPresentacion(sender, frame)
                Grupo.Subtipo.PRESENTACION_ENTREGADA ->
                    recibirPresentacionEntregada(sender, frame)
                Grupo.Subtipo.FOTO -> recibirFotoGrupo(sender, frame)
                Grupo.Subtipo.ENCUESTA -> recibirEncuesta(sender, frame)
                Grupo.Subtipo.VOTO -> recibirVoto(sender, frame)
                Grupo.Subtipo.ROLES -> recibirRoles(sender, frame, v3 = false)
                Grupo.Subtipo.ROLES3 -> recibirRoles(sender, frame, v3 = true)
                Grupo.Subtipo.PERMISOS -> recibirPermisos(sender, frame, v3 = false)
                Grupo.Subtipo.PERMISOS3 -> recibirPermisos(sender, frame, v3 = true)
                Grupo.Subtipo.PETICION -> recibirPeticion(sender, frame)
                Grupo.Subtipo.SOLICITO -> recibirSolicito(sender, frame)
                // Subtipo desconocido: se ignora, pero el sobre se confirma igual (el ACK sale abajo).
                null -> Registro.i("ChatEngine", "Grupo: subtipo desconocido de ${sender.take(8)}: confirmado e ignorado")
            }
        } catch (e: Exception) {
            Registro.w("ChatEngine", "Sobre de grupo ilegible de ${sender.take(8)}", e)
        }
        // The ACK goes out after the try, so every envelope is acknowledged: handled, of unknown
        // subtype, or throwing while decoding or processing. Even a rejected or dropped message is
        // confirmed.
        sendAck(sender, packet.msgId, null)
    }

    /**
     * Un mensaje del grupo: si viene de un miembro activo se almacena (una edición o un borrado
     * se aplica además al mensaje original) y se avisa; si no, se guarda como huérfano.
     */
    private fun recibirMensajeGrupo(sender: String, frame: Grupo.Frame, m: Grupo.Mensaje) {
        val group = storage.group(frame.groupId)
        if (group?.estado == "salido") return // ya no pertenezco al grupo
        val localId = m.grupoMsgId
        // Un mensaje ya almacenado no se inserta otra vez.
        if (storage.messageExists(localId)) return
        // All three conditions are needed. The group must be known, the invitation accepted, and
        // the sender an active member.
        if (group != null && group.estado != "invitado" &&
            storage.isActiveMember(frame.groupId, sender)
        ) {
            // Un miembro con rol de solo lectura (rol 1) no puede escribir: su mensaje se ignora.
            if (storage.memberRol(frame.groupId, sender) == Grupo.ROL_SOLO_LECTURA) {
                Registro.i("ChatEngine", "Mensaje de grupo de ${sender.take(8)} en solo lectura: ignorado")
                return
            }
            val contenido = TextPayload.decode(m.textoPayload)
            enviarMiFotoSiToca(sender)
            if (contenido.anunciaGrande) aprenderSoporteGrande(sender)
            // Permisos del grupo: la reacción exige el bit 4 y el resto de mensajes el bit 1;
            // ediciones y borrados no se comprueban.
            val bloqueadoPermiso = when {
                // Reactions need permission bit 4. Other messages need bit 1, except edits and
                // deletes, which are never checked.
                contenido.esReaccion -> permisoCerradoPara(frame.groupId, sender, Grupo.PERMISO_REACCIONAR)
                else -> !contenido.esEdicion && !contenido.esBorrado &&
                    permisoCerradoPara(frame.groupId, sender, Grupo.PERMISO_ESCRIBIR)
            }
            if (bloqueadoPermiso) {
                Registro.i("ChatEngine", "Mensaje de grupo de ${sender.take(8)} sin permiso: ignorado")
                return
            }
            // Solo cuentan las menciones que resuelven a un miembro del grupo.
            val mencionesOk = mencionesValidas(frame.groupId, contenido.texto, contenido.menciones)
            // Me mencionan si la mención es a mí o a «todos»; reacciones y borrados no mencionan.
            val mencionado = !contenido.esReaccion && !contenido.esBorrado &&
                mencionesOk.any { it.peerId == peerId ||
                    it.peerId == "00000000000000000000000000000000" }
            // anotarCadena runs before the insert because its result is stored as the message's
            // hueco flag.
            val huerfanoHueco = anotarCadena(frame.groupId, sender, m)
            storage.enqueueMessage(
                id = localId, peerId = frame.groupId, direction = "incoming",
                envelope = ByteArray(0), bucket = "TEXT", body = contenido.texto,
                msgType = when {
                    contenido.esEdicion -> "group_edicion"
                    contenido.esBorrado -> "group_borrado"
                    contenido.esReaccion -> "group_reaccion"
                    else -> "group_text"
                },
                ephemeralTtl = group.ephemeralTtl,
                replyTo = contenido.respuestaA, remitente = sender,
                menciones = TextPayload.mencionesATexto(mencionesOk), meMenciona = mencionado,
                anteriorAutor = m.anteriorDelAutor, hueco = huerfanoHueco,
            )
            storage.cerrarHueco(localId)
            // Falta el mensaje anterior de este autor: se le manda en diferido un relleno de cortesía.
            if (huerfanoHueco) {
                Registro.i("ChatEngine",
                    "Grupo ${frame.groupId.take(8)}: falta el anterior de " +
                        "${sender.take(8)}; relleno de cortesia")
                // This runs on the single worker. runCatching keeps a failed send from escaping
                // the deferred task.
                diferido.ejecutar { runCatching { sendDummy(sender) } }
            }
            if (contenido.esEdicion || contenido.esBorrado) {
                // This runs after the edit or delete record itself has been stored.
                aplicarEdicionOBorrado(sender, frame.groupId, contenido, esGrupo = true)
            }
            refresh()
            // Reacciones, ediciones y borrados no avisan. Con mención avisa onMencion (si lo hay);
            // si no, onIncomingText.
            if (!contenido.esReaccion && !contenido.esEdicion && !contenido.esBorrado) {
                (if (mencionado) onMencion else null)?.invoke(frame.groupId, contenido.texto)
                    ?: onIncomingText?.invoke(frame.groupId, contenido.texto)
            }
            return // → ACK
        }
        // Grupo desconocido, invitación sin aceptar o remitente que no es miembro activo:
        // el sobre se guarda como huérfano para reprocesarlo más tarde.
        val subtipo = frame.subtipo ?: Grupo.Subtipo.MENSAJE
        // Para conservar el byte de formato intacto, se vuelve a empaquetar.
        val marco = Grupo.encode(subtipo, frame.groupId, frame.cuerpo)
        // A false result means the orphan store for this group is full. The envelope is dropped
        // but still acknowledged.
        if (!storage.insertGroupOrphan(localId, frame.groupId, sender, marco)) {
            Registro.w("ChatEngine", "Huerfanos de grupo al tope para ${frame.groupId.take(8)}: descartado")
        }
    }

    /**
     * Verifica una invitación a un grupo firmada por un contacto y la guarda como «invitado».
     * [v3] indica el formato de lista del régimen grande.
     */
    private fun recibirInvitacionGrupo(sender: String, frame: Grupo.Frame, v3: Boolean) {
        // Invitations are only accepted from stored contacts.
        val contact = storage.listContacts().firstOrNull { it.peerId == sender } ?: return
        val identidadContacto = contact.identidad ?: return // sin clave pública verificada no hay invitación válida
        val lista = Grupo.decodeListaDe(frame.cuerpo, v3)
        if (!Grupo.verificarListaDe(lista, identidadContacto, frame.groupId)) {
            Registro.w("ChatEngine", "Invitacion de grupo con firma invalida de ${sender.take(8)}: descartada")
            return
        }
        // The signer must appear in the list it signed.
        if (!lista.contiene(sender)) {
            Registro.w("ChatEngine", "Invitacion de grupo cuyo admin no esta en su propia lista: descartada")
            return
        }
        val existente = storage.group(frame.groupId)
        if (existente != null) {
            // Solo quien ya es el ADMIN legítimo puede rehacer el grupo, y nunca con una versión
            // anterior (anti-replay): así un tercero no secuestra el grupo reescribiendo la lista.
            if (existente.adminPeerId != sender) return
            // An equal version is allowed here, so a pending invitation can be re-saved. An active
            // group only moves forward on a strictly greater version.
            if (lista.version < existente.listaVersion) return
            // Con el grupo ya activo no se vuelve a «invitado»: solo se adopta una versión mayor
            // de la lista, y con ella el régimen grande si la lista es v3.
            if (existente.estado == "activo") {
                if (lista.version > existente.listaVersion) {
                    if (v3) storage.setGroupFormato(frame.groupId, 3)
                    aplicarListaValidada(existente, lista, frame.cuerpo)
                }
                return
            }
            storage.saveGroupLista(frame.groupId, lista.version, lista.nombre, frame.cuerpo)
            storage.setGroupEstado(frame.groupId, "invitado")
        } else {
            storage.createGroup(frame.groupId, lista.nombre, sender, identidadContacto,
                soyAdmin = false, estado = "invitado", listaVersion = lista.version,
                listaFirmada = frame.cuerpo)
        }
        // This only raises the format. A v2 invitation leaves a format already at 3 unchanged.
        if (v3) storage.setGroupFormato(frame.groupId, 3)
        // Los miembros de la lista firmada se guardan como activos.
        storage.replaceGroupMembers(frame.groupId, lista.miembros.map { it.aFila() })
        refresh()
    }

    /**
     * Verifica y adopta una lista de miembros enviada por el admin del grupo; solo se acepta
     * una versión mayor que la guardada.
     */
    private fun recibirLista(sender: String, frame: Grupo.Frame, v3: Boolean) {
        val group = storage.group(frame.groupId) ?: return
        // The admin check comes before decoding, so lists from anyone else are never parsed.
        if (sender != group.adminPeerId) return      // solo el admin manda la lista
        val lista = Grupo.decodeListaDe(frame.cuerpo, v3)
        // An equal version is also rejected, so resending the current list does nothing.
        if (lista.version <= group.listaVersion) return // anti-replay: nunca hacia atrás
        val adminIdentidad = group.adminIdentidad ?: return // sin clave pública del admin no se puede verificar
        if (!Grupo.verificarListaDe(lista, adminIdentidad, frame.groupId)) {
            Registro.w("ChatEngine", "Lista de grupo con firma invalida: descartada")
            return
        }
        // Una lista v3 firmada por el admin pasa el grupo al régimen grande.
        if (v3 && !group.grande) {
            storage.setGroupFormato(frame.groupId, 3)
            Registro.i("ChatEngine", "Grupo ${frame.groupId.take(8)}: el admin lo pasa al regimen grande")
        }
        aplicarListaValidada(group, lista, frame.cuerpo)
    }

    /**
     * Adopta una lista ya verificada: guarda la versión; si ya no estoy en ella, el grupo pasa a
     * «salido»; si estoy, se sustituyen los miembros, se podan las copias de los que salen y se
     * reprocesan los huérfanos.
     */
    private fun aplicarListaValidada(
        group: es.cynovex.p2pmsg.storage.SecureStorage.StoredGroup,
        lista: Grupo.Lista,
        bytes: ByteArray,
    ) {
        // Miembros activos antes del cambio, para podar las copias de los que salen.
        val previos: Set<String> = storage.groupMembers(group.groupId)
            .filter { it.estado == "activo" }
            .map { it.peerId }.toSet()
        // previos must be read before saveGroupLista and replaceGroupMembers overwrite the member
        // table. Otherwise the departing members could no longer be found.
        storage.saveGroupLista(group.groupId, lista.version, lista.nombre, bytes)
        storage.clearPeticiones(group.groupId) // la lista nueva barre las peticiones pendientes
        if (!lista.contiene(peerId)) {
            // Me han sacado del grupo: queda como «salido» y se borran las copias para los miembros anteriores.
            storage.setGroupEstado(group.groupId, "salido")
            // All copies for every previous member are deleted, since nothing more will be
            // delivered from this group.
            for (pid in previos) storage.deleteGroupCopiesForPeer(group.groupId, pid)
            refresh(); return
        }
        storage.replaceGroupMembers(group.groupId, lista.miembros.map { it.aFila() })
        if (group.estado != "activo") storage.setGroupEstado(group.groupId, "activo")
        // A los que dejan el grupo se les borran las copias pendientes; un mensaje cuyas copias
        // restantes ya están todas acusadas queda marcado como acusado.
        val ahora = lista.miembros.map { it.peerId }.toSet()
        // Set difference. If previos is {A,B,C} and ahora is {A,C,D}, only B's pending copies are
        // deleted.
        for (pid in previos - ahora) {
            for (parent in storage.deleteGroupCopiesForPeer(group.groupId, pid)) {
                // Removing B's copy can leave every remaining copy acknowledged, so the parent
                // message is marked acked here rather than waiting for an ACK that will never
                // come.
                if (storage.allGroupCopiesAcked(parent)) storage.markAcked(parent)
            }
        }
        // This runs after the members are replaced, so orphans from senders who have just become
        // active now pass the membership check in recibirMensajeGrupo.
        reprocesarHuerfanos(group.groupId)
        revisarPresentaciones(group.groupId)
        refresh()
    }

    /**
     * Every member from a signed list is stored as «activo».
     */
    private fun Grupo.Miembro.aFila() = es.cynovex.p2pmsg.storage.SecureStorage.StoredGroupMember(
        // Un onion en blanco se guarda como null.
        peerId = peerId, onion = onion.ifBlank { null }, estado = "activo", false,
    )

    /**
     * Un miembro acepta la invitación: el admin lo activa y publica la lista (o, si ya estaba
     * activo, le reenvía la lista firmada) y le manda la foto, los roles y los permisos del grupo.
     */
    private fun recibirAcepto(sender: String, frame: Grupo.Frame) {
        val group = storage.group(frame.groupId) ?: return
        // Only the admin of an active group handles acceptances.
        if (!group.soyAdmin || group.estado != "activo") return
        // Only a peer already listed in the member table can accept. Anyone else is ignored.
        val miembro = storage.groupMembers(frame.groupId).firstOrNull { it.peerId == sender } ?: return
        if (miembro.estado == "activo") {
            // Ya estaba activo: le mando de nuevo la lista firmada, si la hay.
            group.listaFirmada?.let { sendGrupoCtrl(sender, frame.groupId, subtipoLista(group), it) }
        } else {
            // The member is made active before the list is published.
            storage.setMemberEstado(frame.groupId, sender, "activo")
            publicarLista(frame.groupId) // también lo conocerán los demás
        }
        enviarFotoGrupoA(frame.groupId, sender)
        enviarRolesA(frame.groupId, sender)
        enviarPermisosA(frame.groupId, sender)
        // miembro is the snapshot from before the update, so this refreshes only when the state
        // actually changed.
        if (miembro.estado != "activo") refresh()
        // Reintenta en diferido los envíos pendientes.
        diferido.ejecutar { runCatching { processRetryTick() } }
    }

    private fun recibirSalgo(sender: String, frame: Grupo.Frame) {
        val group = storage.group(frame.groupId) ?: return
        // Only the admin of an active group processes leaves. A repeated leave from the same
        // member is ignored below.
        if (!(group.soyAdmin && group.estado == "activo")) return
        // Solo un miembro que no haya salido ya puede marcharse.
        val miembro = storage.groupMembers(frame.groupId).firstOrNull { it.peerId == sender } ?: return
        if (miembro.estado == "salido") return
        // Sus acuses pendientes jamás llegarán: se borran sus copias y se da por acusado
        // lo que ya no espera a nadie más.
        for (parent in storage.deleteGroupCopiesForPeer(frame.groupId, sender)) {
            // A parent message counts as acked once every copy that remains for it has been acked.
            if (storage.allGroupCopiesAcked(parent)) storage.markAcked(parent)
        }
        // An invited member is deleted outright without republishing the list. Only a member who
        // was on the list is marked as left.
        if (miembro.estado == "invitado") {
            // Salida a tiempo de la invitación: su hueco vuelve a estar libre.
            storage.deleteGroupMember(frame.groupId, sender)
        } else {
            storage.setMemberEstado(frame.groupId, sender, "salido")
            publicarLista(frame.groupId)
        }
        refresh()
        // Los reintentos se lanzan en diferido.
        diferido.ejecutar { runCatching { processRetryTick() } }
    }

    /**
     * `PRESENTACION`: el emisor me pide que entregue su invitación al miembro indicado.
     * Solo la reenvío si el grupo está activo, soy admin o miembro activo, el emisor es
     * miembro activo (o tiene su petición en el estado 4) y el destinatario es miembro activo.
     */
    private fun recibirPresentacion(sender: String, frame: Grupo.Frame) {
        val group = storage.group(frame.groupId) ?: return
        if (group.estado != "activo") return
        // Solo el admin o un miembro activo hace de intermediario.
        if (!group.soyAdmin && !storage.isActiveMember(frame.groupId, peerId)) return
        val p = Grupo.decodePresentacion(frame.cuerpo)
        // The frame is never forwarded back to its own sender or to this peer.
        if (p.peerId == sender || p.peerId == peerId) return

        // El emisor ha de ser miembro activo o tener su petición en el estado 4.
        val emisorOk = storage.isActiveMember(frame.groupId, sender) ||
            storage.peticiones(frame.groupId)[sender] == Grupo.PETICION_ANADIR
        if (!emisorOk) return
        if (!storage.isActiveMember(frame.groupId, p.peerId)) return

        sendGrupoCtrl(
            p.peerId, frame.groupId, Grupo.Subtipo.PRESENTACION_ENTREGADA,
            Grupo.encodePresentacion(sender, p.invitacion),
        )
        // Se fuerza en diferido el reintento hacia el destinatario.
        diferido.ejecutar { runCatching { processRetryTick(p.peerId) } }
    }

    /**
     * `PRESENTACION_ENTREGADA`: un miembro activo me trae la invitación de otro miembro.
     * Añado su contacto si no lo tenía y, si era un candidato invitado de un grupo que
     * administro, pasa a miembro activo y le mando foto, roles y permisos. Después cifro
     * sus copias diferidas y fuerzo el primer intercambio.
     */
    private fun recibirPresentacionEntregada(sender: String, frame: Grupo.Frame) {
        val group = storage.group(frame.groupId) ?: return
        if (group.estado != "activo") return
        // Solo un miembro activo puede entregar presentaciones.
        if (!storage.isActiveMember(frame.groupId, sender)) return
        val p = Grupo.decodePresentacion(frame.cuerpo)
        val emisor = p.peerId
        // Candidato: invitado de un grupo que administro.
        val esCandidato = group.soyAdmin && storage.groupMembers(frame.groupId)
            .any { it.peerId == emisor && it.estado == "invitado" }
        // Otherwise the introduced peer must already be an active member.
        if (!esCandidato && !storage.isActiveMember(frame.groupId, emisor)) return
        // Entre miembros activos, solo quien inicia el par añade al otro.
        if (!esCandidato && !Grupo.iniciaElPar(peerId, emisor)) return
        // Si ya hay sesión con el emisor, no hay nada que hacer.
        val yaTiene = sessionLock.bloqueado { session(emisor) != null }
        if (yaTiene) return
        val texto = deLatin1(p.invitacion)
        val parsed = try {
            Invitation.decode(texto)
        } catch (e: Invitation.InvalidInvitation) {
            Registro.w("ChatEngine", "Presentacion con invitacion invalida: descartada", e); return
        }
        // The invitation must belong to the peer named in the frame. Otherwise a contact would be
        // created under another identity.
        if (parsed.peerId != emisor) {
            Registro.w("ChatEngine", "Presentacion cuyo emisor no coincide con su invitacion: descartada"); return
        }

        // Si el contacto ya existía, se conserva su nombre.
        val nombreExistente = storage.listContacts().firstOrNull { it.peerId == emisor }?.displayName
        try {
            addContactFromInvitation(
                texto,
                nombreExistente ?: ("Miembro ${emisor.take(8)}")
            )
            // Se anota que llegó por el grupo.
            storage.setViaGroup(emisor, frame.groupId)
        } catch (e: Invitation.InvalidInvitation) {
            // An already existing contact is not an error, and promotion and deferred copies still
            // go ahead. In that case setViaGroup is skipped.
            if (e.motivo != Invitation.MotivoInvitacionInvalida.YA_EXISTE) {
                Registro.w("ChatEngine", "No se pudo anadir al miembro presentado", e); return
            }
        }

        if (esCandidato) {
            storage.setMemberEstado(frame.groupId, emisor, "activo")
            // Ya es miembro: sin presentador ni peticiones pendientes.
            storage.setMemberPresentador(frame.groupId, emisor, null)
            // This clears every pending request of the group, not only the ones from this peer.
            storage.clearPeticiones(frame.groupId)
            publicarLista(frame.groupId)
            // Le llega el estado del grupo: foto, roles y permisos.
            enviarFotoGrupoA(frame.groupId, emisor)
            enviarRolesA(frame.groupId, emisor)
            enviarPermisosA(frame.groupId, emisor)
            Registro.i("ChatEngine",
                "Grupo ${frame.groupId.take(8)}: ${emisor.take(8)} entra por la propuesta de un moderador")
            refresh()
        }
        // Cifra las copias que esperaban su sesión.
        cifrarCopiasDiferidas(emisor)
        // Fuerza el intercambio ya, sin esperar al siguiente tic.
        diferido.ejecutar { runCatching { retryNow(emisor) }; runCatching { sendDummy(emisor) } }
    }

    private fun miPropioMiembro(): Grupo.Miembro = Grupo.Miembro(peerId, address)

    private fun subtipoLista(g: SecureStorage.StoredGroup) =
        if (g.grande) Grupo.Subtipo.LISTA3 else Grupo.Subtipo.LISTA

    private fun subtipoInvitacion(g: SecureStorage.StoredGroup) =
        if (g.grande) Grupo.Subtipo.INVITACION3 else Grupo.Subtipo.INVITACION

    private fun subtipoInvitacionDe(g: SecureStorage.StoredGroup) =
        if (g.grande) Grupo.Subtipo.INVITACION_DE3 else Grupo.Subtipo.INVITACION_DE

    private fun subtipoRoles(g: SecureStorage.StoredGroup) =
        if (g.grande) Grupo.Subtipo.ROLES3 else Grupo.Subtipo.ROLES

    private fun subtipoPermisos(g: SecureStorage.StoredGroup) =
        if (g.grande) Grupo.Subtipo.PERMISOS3 else Grupo.Subtipo.PERMISOS

    /** Miembros de [peerIds] (salvo yo) sin capacidad anunciada para el régimen grande.
     * Lista vacía: todos la tienen. */
    private fun sinCapacidadGrande(peerIds: Collection<String>): List<String> {
        val contactos = storage.listContacts().associateBy { it.peerId }
        // Contacts are unknown to the local store are treated as lacking the capability, because
        // null is not true. The local peer is never reported.
        return peerIds.distinct().filter { it != peerId && contactos[it]?.soportaGrande != true }
    }

    /**
     * Comprueba el régimen del grupo antes de sumar [nuevos]. Si el grupo ya es grande o el
     * total supera 16, los implicados han de haber anunciado la capacidad; si alguno no la
     * tiene, lanza [SinCapacidadGrande] y el grupo NO se toca. Al cruzar, migra al formato 3
     * y republica lista, roles y permisos.
     *
     * @param nuevos miembros que se sumarán
     * @param comprobarNuevos si también se comprueba la capacidad de los nuevos
     */
    private fun asegurarRegimen(
        groupId: String,
        nuevos: List<String>,
        comprobarNuevos: Boolean = true,
    ): SecureStorage.StoredGroup {
        var group = storage.group(groupId) ?: throw IllegalStateException("grupo desconocido")
        // Members who have left do not count toward the total, but invited members do.
        val actuales = storage.groupMembers(groupId).filter { it.estado != "salido" }.map { it.peerId }
        val total = (actuales + nuevos).distinct().size
        // Un grupo grande cuya lista firmada no es v3 la republica.
        val listaEsV3 = group.listaFirmada?.let { runCatching { Grupo.decodeLista3(it) }.isSuccess } == true
        // The group is re-read after publishing because publicarLista updates the stored group.
        if (group.grande && !listaEsV3) {
            publicarLista(groupId)
            group = storage.group(groupId) ?: group
        }
        // Groups of up to 16 members keep the small regime. For example, 14 current members plus 3
        // new ones make 17, which crosses. A new member who is already current is counted once.
        if (!group.grande && total <= Grupo.UMBRAL_GRANDE) return group
        // Si aún no es grande se comprueban los actuales; los nuevos, solo si se pide.
        val implicados = (if (group.grande) emptyList() else actuales) +
            (if (comprobarNuevos) nuevos else emptyList())
        val sinCapacidad = sinCapacidadGrande(implicados)
        // This throws before the format changes, so a refusal leaves the group exactly as it was.
        if (sinCapacidad.isNotEmpty()) throw SinCapacidadGrande(groupId, sinCapacidad)
        if (!group.grande) {
            storage.setGroupFormato(groupId, 3)
            Registro.i("ChatEngine", "Grupo ${groupId.take(8)}: pasa al regimen grande ($total miembros)")
            // ahora sí, una v3 que refleje la composición real
            publicarLista(groupId)
            // Roles y permisos se republican en el formato nuevo si los había.
            if (group.rolesVersion > 0) publicarRoles(groupId)
            if (group.permisosVersion > 0) publicarPermisos(groupId)
            group = storage.group(groupId) ?: group
        }
        return group
    }

    /** El cuerpo del mensaje de grupo que toca según el formato. */
    private fun payloadMensajeGrupo(
        group: SecureStorage.StoredGroup,
        grupoMsgId: String,
        anterior: String?,
        texto: ByteArray,
    ): ByteArray = if (group.grande) {
        // Large-format messages always carry a previous link, and the root marker is used for the
        // first one.
        val ant = anterior ?: "00000000000000000000000000000000"
        Grupo.encode(Grupo.Subtipo.MENSAJE2, group.groupId, Grupo.encodeMensaje2(grupoMsgId, ant, texto))
    } else {
        Grupo.encode(Grupo.Subtipo.MENSAJE, group.groupId, Grupo.encodeMensaje(grupoMsgId, texto))
    }

    /**
     * Deja [grupoMsgId] como último mensaje propio del grupo y devuelve el anterior, o la
     * raíz si era el primer mensaje.
     */
    private fun encadenarPropio(group: SecureStorage.StoredGroup, grupoMsgId: String): String {
        // The previous id comes from the group object passed in, so the caller must pass an
        // up-to-date group.
        val anterior = group.ultimoPropio ?: "00000000000000000000000000000000"
        storage.setGroupUltimoPropio(group.groupId, grupoMsgId)
        return anterior
    }

    /**
     * Anota en la cadena de [autor] el mensaje [m]. Si su anterior es la raíz, el último
     * visto o un mensaje ya guardado, sube el último visto del autor hasta la punta de la
     * cadena conocida. Devuelve true si el anterior no enlaza con nada conocido.
     */
    private fun anotarCadena(groupId: String, autor: String, m: Grupo.Mensaje): Boolean {
        val anterior = m.anteriorDelAutor ?: return false
        val ultimoVisto = storage.memberUltimoVisto(groupId, autor)
        // A link is accepted when it is the chain root, the last one seen from this author, or a
        // message already stored.
        val enlaza = anterior == "00000000000000000000000000000000" || anterior == ultimoVisto ||
            storage.messageExists(anterior)
        if (enlaza) {
            // Sube el puntero hasta la punta de lo que hay, no solo hasta esta cabeza,
            // con un tope de pasos.
            var cabeza = m.grupoMsgId
            var pasos = 0
            // The walk is capped at 1000 steps, so a chain that loops back on itself cannot hang
            // this call. The pointer then rests on the last link reached.
            while (pasos++ < 1000) {
                cabeza = storage.siguienteEnCadena(groupId, autor, cabeza) ?: break
            }
            storage.setMemberUltimoVisto(groupId, autor, cabeza)
        }
        // This returns true only when the message names a previous link that matches nothing
        // known. A message with no previous link is never an orphan.
        return !enlaza
    }

    private fun decodificarHuerfano(groupId: String, bytes: ByteArray): Grupo.Mensaje {
        // The bytes are first tried as a full frame of this group. Anything else falls back to a
        // bare MENSAJE body, and a decode failure there propagates.
        val frame = runCatching { Grupo.decode(bytes) }.getOrNull()
        if (frame != null && frame.groupId == groupId) {
            when (frame.subtipo) {
                Grupo.Subtipo.MENSAJE -> return Grupo.decodeMensaje(frame.cuerpo)
                Grupo.Subtipo.MENSAJE2 -> return Grupo.decodeMensaje2(frame.cuerpo)
                else -> {}
            }
        }
        return Grupo.decodeMensaje(bytes)
    }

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
                        cuando == null || (ahora - cuando) >= REPETIR_PRESENTACION_S -> {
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

    /** Recepción de un PERFIL: una versión mayor que la guardada adopta foto y nombre, y la
     *  misma versión da el nombre si aún no hay; uno ilegible se registra y se ignora. Siempre
     *  se confirma con ACK y, si es legible, se responde con mi perfil si toca. */
    private fun receivePerfil(sender: String, packet: Packet) {
        val contenido = PerfilPayload.decode(packet.payload)
        if (contenido != null) {
            val c = storage.listContacts().firstOrNull { it.peerId == sender }
            // Only a strictly higher counter is adopted. A copy of the version already held gives
            // only its name, and only while none is held: the copy that aprenderSoporteGrande
            // resends once the sender learns I read names. Other duplicates and older copies are
            // ignored, as are senders not in contacts.
            if (c != null && contenido.contador > c.fotoVersion) {
                storage.setContactFoto(sender, contenido.foto, contenido.contador)
                if (contenido.nombre != null) {
                    storage.setContactNombreVisible(sender, contenido.nombre)
                }
                Registro.i("ChatEngine", "Foto de perfil de ${sender.take(8)}: ${contenido.foto?.size ?: 0} B")
            } else if (c != null && contenido.contador == c.fotoVersion && c.nombreVisible == null &&
                contenido.nombre != null
            ) {
                storage.setContactNombreVisible(sender, contenido.nombre)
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

    fun editarMensaje(chatId: String, msgId: String, texto: String, menciones: List<TextPayload.Mencion> = emptyList()) {
        // The text is trimmed before the blank check, and the trimmed form is what gets sent and
        // stored.
        val nuevo = texto.trim()
        if (nuevo.isBlank()) return
        val m = storage.storedMessage(msgId) ?: return
        // A msgId belonging to another chat, or one we did not send, is ignored without error.
        if (!m.outgoing || m.peerId != chatId) return
        if (m.msgType !in setOf("text", "group_text")) return
        if (m.borradoRemoto) return

        // The self chat returns before the group lookup, so no permission is checked and nothing
        // is queued.
        if (chatId == peerId) {
            // Chat con uno mismo: la edición solo se guarda en local.
            storage.setEditado(msgId, nuevo)
            refresh()
            return
        }
        var mencionesNuevas: String? = null
        val esGrupo = storage.group(chatId) != null
        if (esGrupo) {
            // Editar exige poder escribir (bit 1) y poder editar lo propio (bit 8).
            comprobarPermiso(chatId, Grupo.PERMISO_ESCRIBIR)
            comprobarPermiso(chatId, Grupo.PERMISO_EDITAR)
            // Solo menciones válidas, sin contar las que apuntan a uno mismo.
            val validas = mencionesValidas(chatId, nuevo, menciones)
                .filter { it.peerId != this.peerId }
            mencionesNuevas = TextPayload.mencionesATexto(validas)
            enviarTextoAGrupo(grupoId = chatId,
                payloadPara = { _ -> TextPayload.encode(nuevo, msgId, esEdicion = true,
                    menciones = validas) },
                msgType = "group_edicion", body = nuevo, replyTo = msgId)
        } else {
            if (storage.isBloqueado(chatId)) throw Bloqueado(chatId)
            val ttl = storage.getEphemeralTtl(chatId)
            // The lock is held from the session lookup through the enqueue, so the ratchet is used
            // by one caller at a time.
            sessionLock.tomar()
            try {
                val ratchet = session(chatId) ?: throw SinSesion(chatId)
                val packet = Packet.newMessage(TextPayload.encode(nuevo, msgId, esEdicion = true))
                enqueueOutgoing(chatId, ratchet, packet, hex(packet.msgId), nuevo, "edicion", ttl, replyToMsgId = msgId)
            } finally { sessionLock.soltar() }
        }
        // This runs only after sending was queued; a thrown permission, block or missing-session
        // error leaves the stored message unchanged.
        storage.setEditado(msgId, nuevo, mencionesNuevas)
        refresh()
        // A group edit queues copies for many peers, so a full retry tick runs; 1-a-1 limits the
        // tick to this chat.
        if (esGrupo) processRetryTick() else processRetryTick(chatId)
    }

    fun eliminarParaTodos(chatId: String, msgId: String) {
        val m = storage.storedMessage(msgId) ?: return
        if (m.peerId != chatId || m.borradoRemoto) return
        if (m.msgType !in setOf("text", "attachment", "group_text")) return
        val esGrupo = storage.group(chatId) != null
        if (esGrupo) {
            // Lo propio exige el bit de editar/borrar lo propio; lo ajeno, ser privilegiado.
            if (m.outgoing) {
                comprobarPermiso(chatId, Grupo.PERMISO_EDITAR)
            } else {
                if (!esPrivilegiado(chatId, peerId)) throw SinPermiso(chatId)
            }
            enviarTextoAGrupo(grupoId = chatId, payloadPara = { TextPayload.encode("", msgId, esBorrado = true) }, msgType = "group_borrado", body = "", replyTo = msgId)
        } else {
            // An incoming 1-a-1 message is left untouched, with no local tombstone either.
            if (!m.outgoing) return // En 1-a-1 solo se borra para todos lo propio
            if (storage.isBloqueado(chatId)) throw Bloqueado(chatId)
            val ttl = storage.getEphemeralTtl(chatId)
            sessionLock.tomar()
            try {
                val ratchet = session(chatId) ?: throw SinSesion(chatId)
                val packet = Packet.newMessage(TextPayload.encode("", msgId, esBorrado = true))
                enqueueOutgoing(chatId, ratchet, packet, hex(packet.msgId), "", "borrado", ttl, replyToMsgId = msgId)
            } finally { sessionLock.soltar() }
        }
        // El mensaje propio queda como lápida y se borra su adjunto.
        dejarComoLapida(msgId, porOtro = false)
        refresh()
        if (esGrupo) processRetryTick() else processRetryTick(chatId)
    }

    private fun dejarComoLapida(msgId: String, porOtro: Boolean = false) {
        storage.marcarBorradoRemoto(msgId, porOtro)
        // También el adjunto se borra, dentro de la garantía de SecureDelete.
        File(attachmentsDir, msgId).takeIf { it.exists() }?.let { SecureDelete.wipe(it) }
    }

    /** Aplica una edición o un borrado recibidos sobre el mensaje original. En 1-a-1 solo
     * vale la orden del autor; en grupo, la del autor con sus permisos o, para borrar, la
     * de un miembro privilegiado. */
    private fun aplicarEdicionOBorrado(sender: String, chatId: String, contenido: TextPayload.Contenido, esGrupo: Boolean) {
        // An order with no target, or whose target is unknown, is dropped.
        val objetivo = contenido.respuestaA ?: return
        val original = storage.storedMessage(objetivo) ?: return
        if (original.peerId != chatId || original.borradoRemoto) {
            return
        }
        // El autor es quien envió el mensaje recibido; en grupo además debe coincidir
        // con el remitente de la orden.
        val esAutor = !original.outgoing && (!esGrupo || original.remitente == sender)
        val privilegiado = esGrupo && esPrivilegiado(chatId, sender)
        // In 1-a-1 both permission flags are always true, and privilegiado is always false.
        val puedeEditarLoSuyo = !esGrupo || !permisoCerradoPara(chatId, sender, Grupo.PERMISO_EDITAR)
        val puedeEscribir = !esGrupo || !permisoCerradoPara(chatId, sender, Grupo.PERMISO_ESCRIBIR)
        if (contenido.esBorrado) {
            // Una historia recibida que su autor retira se borra localmente.
            if (!esGrupo && original.msgType == "reel" && !original.outgoing) {
                borrarClipLocal(objetivo)
                Registro.i("ChatEngine", "Historia ${objetivo.take(8)} retirada a peticion de ${sender.take(8)}")
                return
            }
            if (original.msgType in
                setOf("text", "attachment", "group_text") &&
                (esAutor && puedeEditarLoSuyo || privilegiado)) {
                // Only a privileged member can get past the check for an outgoing original, since
                // esAutor is false for those, so porOtro is true exactly when someone else removed
                // our message.
                dejarComoLapida(objetivo, porOtro = original.outgoing)
                Registro.i("ChatEngine", "Mensaje ${objetivo.take(8)} dejado como lapida a peticion de ${sender.take(8)}")
                return
            }
        }
        // A deletion that was refused falls through to here, so a payload carrying both flags is
        // still weighed as an edit.
        if (contenido.esEdicion) {
            if (original.msgType !in setOf("text", "group_text") ||
                contenido.texto.isBlank() || !esAutor || !puedeEditarLoSuyo || !puedeEscribir) return
            val menciones = if (esGrupo) {
                mencionesValidas(chatId, contenido.texto, contenido.menciones)
            } else {
                emptyList()
            }
            val mencionesNuevas = TextPayload.mencionesATexto(menciones)
            // Nos nombra si alguna mención es nuestra o va al id de ceros.
            val nombrado = menciones.any {
                it.peerId == peerId || it.peerId == "00000000000000000000000000000000"
            }
            storage.setEditado(objetivo, contenido.texto, mencionesNuevas, nombrado)
        }
    }

    /** Guarda el mensaje lógico del grupo y encola, en orden aleatorio, una copia cifrada
     * con la sesión de cada miembro activo. Devuelve el id lógico del mensaje. */
    private fun enviarTextoAGrupo(grupoId: String, payloadPara: (String) -> ByteArray,
        msgType: String, body: String, replyTo: String): String {
        val group = storage.group(grupoId) ?: throw IllegalStateException("grupo desconocido")
        if (group.estado != "activo") throw IllegalStateException("grupo no activo")
        // El rol 1 es de solo lectura.
        if (storage.memberRol(grupoId, peerId) == Grupo.ROL_SOLO_LECTURA) {
            throw SoloLectura(grupoId)
        }
        val destinatarios = storage.groupMembers(grupoId).filter { it.estado == "activo" && it.peerId != this.peerId }
        // 16 random bytes give a 32-character hex id, shared by every copy.
        val grupoMsgId = hex(CryptoPrimitives.randomBytes(16))
        sessionLock.tomar()
        try {
            // `anterior` enlaza este mensaje con el último propio del grupo.
            val anterior = encadenarPropio(group, grupoMsgId)
            // The logical row holds no ciphertext; each member's copy carries its own encrypted
            // payload under the same grupoMsgId.
            storage.enqueueMessage(id = grupoMsgId, peerId = grupoId, direction = "outgoing",
                envelope = ByteArray(0), bucket = "TEXT", body = body, msgType = msgType,
                ephemeralTtl = group.ephemeralTtl, replyTo = replyTo, anteriorAutor = anterior)
            // Members without a session are skipped, and one failing copy is only logged. The
            // logical message stays stored even if no copy is queued.
            for (m in destinatarios.shuffled()) {
                val ratchet = session(m.peerId) ?: continue
                val payload = payloadMensajeGrupo(group, grupoMsgId, anterior, payloadPara(m.peerId))
                runCatching { encolarGrupoBajoLock(m.peerId, ratchet, payload, "group_copy", grupoMsgId, group.ephemeralTtl, grupoId) }
                    .onFailure { Registro.w("ChatEngine", "Copia a ${m.peerId.take(8)} imposible", it) }
            }
        } finally { sessionLock.soltar() }
        return grupoMsgId
    }

    /** Guarda un control de grupo como mensaje lógico y encola una copia a cada miembro
     * activo, en orden aleatorio. */
    private fun enviarControlAGrupo(grupoId: String, subtipo: Grupo.Subtipo, cuerpo: ByteArray,
        idLogico: String, msgType: String, body: String, replyTo: String?) {
        // Unlike enviarTextoAGrupo, an unknown group returns silently, and neither the group state
        // nor the read-only role is checked here.
        val group = storage.group(grupoId) ?: return
        val destinatarios = storage.groupMembers(grupoId).filter { it.estado == "activo" && it.peerId != this.peerId }
        sessionLock.tomar()
        try {
            storage.enqueueMessage(id = idLogico, peerId = grupoId, direction = "outgoing",
                envelope = ByteArray(0), bucket = "TEXT", body = body, msgType = msgType,
                ephemeralTtl = group.ephemeralTtl, replyTo = replyTo)
            // Every member receives the same encoded payload.
            val payload = Grupo.encode(subtipo, grupoId, cuerpo)
            for (m in destinatarios.shuffled()) {
                val ratchet = session(m.peerId) ?: continue
                runCatching { encolarGrupoBajoLock(m.peerId, ratchet, payload, "group_copy", idLogico, group.ephemeralTtl, grupoId) }
                    .onFailure { Registro.w("ChatEngine", "Copia de control a ${m.peerId.take(8)} imposible", it) }
            }
        } finally { sessionLock.soltar() }
    }

    /** Encuesta de grupo. Crea una con varias opciones, de un solo voto o de
     * varios, y la difunde a todo el grupo como un mensaje de control.
     *
     * Lanza si el grupo no existe, si no está 'activo' o si no tengo el
     * permiso de crear encuestas. Devuelve el id de la encuesta. */
    fun crearEncuesta(groupId: String, pregunta: String, opciones: List<String>, multiple: Boolean): String {
        val grupo = storage.group(groupId) ?: error("grupo desconocido")
        check(grupo.estado == "activo") { "grupo no activo" }
        // La creación de encuestas depende del permiso del grupo: si no puedo,
        // no se envía nada.
        comprobarPermiso(groupId, Grupo.PERMISO_ENCUESTAS)
        // Normalización en el origen: sin espacios sobrantes y sin opciones en
        // blanco.
        val ops = opciones.map { it.trim() }.filter { it.isNotEmpty() }
        val encuestaId = hex(CryptoPrimitives.randomBytes(16))
        val encuesta = Grupo.Encuesta(encuestaId, multiple, pregunta.trim(), ops)
        val cuerpo = Grupo.encodeEncuesta(encuesta)
        // The poll's id doubles as its message id, which is what the receiver's messageExists
        // check deduplicates on.
        storage.insertEncuesta(encuestaId, groupId, ops, multiple)
        enviarControlAGrupo(groupId, Grupo.Subtipo.ENCUESTA, cuerpo, encuestaId, "encuesta", encuesta.pregunta, replyTo = null)
        refresh()
        // Failures in the deferred retry are swallowed so they never escape the deferred thread.
        // The poll id is returned regardless.
        diferido.ejecutar { try { processRetryTick() } catch (_: Throwable) {} }
        return encuestaId
    }

    /** Emite mi voto en una encuesta del grupo. Cada voto nuevo sustituye al
     * anterior (queda el más reciente). El voto se guarda también en mi
     * propia base. */
    fun votar(groupId: String, encuestaId: String, indices: List<Int>) {
        // La encuesta debe ser de ESTE grupo.
        if (storage.encuestaGrupo(encuestaId) != groupId) return
        // No se permite un voto que la base ya sabe que no contará.
        if (storage.encuestaAutor(encuestaId)?.second == true) throw EncuestaCerrada(encuestaId)
        // Un miembro de solo lectura no puede votar.
        if (storage.memberRol(groupId, peerId) == Grupo.ROL_SOLO_LECTURA) throw SoloLectura(groupId)
        // Indices are deduplicated and sorted, so [2, 0, 2] is sent and stored as [0, 2].
        val voto = Grupo.Voto(encuestaId, indices.distinct().sorted())
        val cuerpo = Grupo.encodeVoto(voto)
        storage.guardarVoto(encuestaId, peerId, voto.indices)   // mi voto también en MI base
        // Cada voto lleva un id lógico propio; la encuesta va como replyTo.
        val votoMsgId = hex(CryptoPrimitives.randomBytes(16))
        enviarControlAGrupo(groupId, Grupo.Subtipo.VOTO, cuerpo, votoMsgId, "group_voto", "", replyTo = encuestaId)
        refresh()
        diferido.ejecutar { try { processRetryTick() } catch (_: Throwable) {} }
    }

    /** Recibe una encuesta (o su cierre) de un miembro activo del grupo. Si ya
     * la conozco, solo adopto su cierre. */
    private fun recibirEncuesta(sender: String, frame: Grupo.Frame) {
        val g = storage.group(frame.groupId) ?: return
        if (g.estado != "activo" || !storage.isActiveMember(frame.groupId, sender)) return
        // Role 1 is read-only, and its polls and closures are ignored here just as its votes are
        // in recibirVoto.
        if (storage.memberRol(frame.groupId, sender) == Grupo.ROL_SOLO_LECTURA) return
        // Con el permiso de encuestas cerrado para el emisor, su encuesta (y su
        // cierre) se ignoran.
        if (permisoCerradoPara(frame.groupId, sender, Grupo.PERMISO_ENCUESTAS)) return
        val recibida = Grupo.decodeEncuesta(frame.cuerpo) ?: return
        // Idempotencia: una entrega repetida con el mismo id no duplica la
        // encuesta en el chat.
        if (storage.messageExists(recibida.encuestaId)) {
            // Adopto el cierre solo si lo manda el autor de la encuesta o el
            // admin del grupo, y solo si aún no estaba cerrada.
            if (recibida.cerrada) {
                // With no stored author row, autor is null, so only the group admin's closure can
                // be adopted.
                val (autor, cerrada) = storage.encuestaAutor(recibida.encuestaId) ?: Pair(null, false)
                if (!cerrada && (autor == sender || sender == g.adminPeerId)) {
                    storage.cerrarEncuesta(recibida.encuestaId)
                    refresh()
                }
            }
            return
        }
        storage.insertEncuesta(recibida.encuestaId, frame.groupId, recibida.opciones, recibida.multiple, sender)
        // The payload is empty; the question text goes in body and the poll is shown under the
        // "encuesta" group name.
        storage.enqueueMessage(recibida.encuestaId, frame.groupId, "incoming", ByteArray(0),
            bucket = "TEXT", body = recibida.pregunta, msgType = "encuesta",
            ephemeralTtl = g.ephemeralTtl, remitente = sender)
        refresh()
        // Aviso de la nueva encuesta en la conversación del grupo.
        onIncomingText?.invoke(frame.groupId, recibida.pregunta)
    }

    /** Recibe un voto de un miembro activo: SUSTITUYE el anterior del mismo
     * votante. Se ignora si la encuesta no es de este grupo, si ya está
     * cerrada o si elige varias opciones en una encuesta de opción única.
     * Un miembro de solo lectura no vota. */
    private fun recibirVoto(sender: String, frame: Grupo.Frame) {
        val g = storage.group(frame.groupId) ?: return
        if (g.estado != "activo" || !storage.isActiveMember(frame.groupId, sender)) return
        if (storage.memberRol(frame.groupId, sender) == Grupo.ROL_SOLO_LECTURA) return
        val voto = Grupo.decodeVoto(frame.cuerpo) ?: return
        // La encuesta votada debe ser de ESTE grupo.
        val encuestaGrupo = storage.encuestaGrupo(voto.encuestaId)
        if (encuestaGrupo != frame.groupId) return
        // Un voto que llega tras el cierre no altera el resultado ya fijado.
        if (storage.encuestaAutor(voto.encuestaId)?.second == true) return
        // Para una encuesta de opción única, más de una opción invalida el voto entero.
        val enc = storage.encuestasDe(frame.groupId)[voto.encuestaId]
        // A single-choice vote with more than one index is dropped whole, not trimmed. The check
        // runs only when the poll is found in encuestasDe.
        if (enc != null && !enc.multiple && voto.indices.size > 1) return
        storage.guardarVoto(voto.encuestaId, sender, voto.indices)
        refresh()
    }

    /** Cierra una encuesta de mi grupo: la marco cerrada en MI base y difundo
     * el cierre al grupo. Si ya estaba cerrada no hace nada. Solo el AUTOR de
     * la encuesta o el ADMIN pueden cerrarla; cualquier otro recibe
     * SinPermiso, y el receptor lo vuelve a verificar. */
    fun cerrarEncuesta(groupId: String, encuestaId: String) {
        val g = storage.group(groupId) ?: return
        if (g.estado != "activo") return
        val (autor, yaCerrada) = storage.encuestaAutor(encuestaId) ?: return
        if (yaCerrada) return
        val soyAutor = (autor == null)   // autor NULL = lo emití yo
        if (!soyAutor && !g.soyAdmin) throw SinPermiso(groupId)
        val msg = storage.storedMessage(encuestaId) ?: return
        val enc = storage.encuestasDe(groupId)[encuestaId] ?: return
        // The closure reuses the poll's id with the closed flag set. Receivers already holding
        // that id take the messageExists branch and only adopt the closure.
        val cuerpo = Grupo.encodeEncuesta(Grupo.Encuesta(encuestaId, enc.multiple, msg.body, enc.opciones, true))
        // Marking it closed first means a repeated call stops at yaCerrada, even if the broadcast
        // below fails.
        storage.cerrarEncuesta(encuestaId)   // la marco cerrada en mi base antes de difundir
        val cierreMsgId = hex(CryptoPrimitives.randomBytes(16))
        // The closure needs its own message id because encuestaId is already the stored poll
        // message. The poll id travels as replyTo instead.
        enviarControlAGrupo(groupId, Grupo.Subtipo.ENCUESTA, cuerpo, cierreMsgId, "group_cierre", "", replyTo = encuestaId)
        refresh()
        diferido.ejecutar { try { processRetryTick() } catch (_: Throwable) {} }
    }

    /** Para cada grupo activo y no caducado donde no soy admin y aún no conozco
     * los roles o los permisos, pido al admin el estado del grupo (lista
     * firmada, roles y permisos), como mucho una vez al día. */
    private fun pedirEstadoGrupos() {
        val ahora = ahoraMs() / 1000.0
        storage.listGroups().forEach { g ->
            if (g.soyAdmin || g.estado != "activo" || g.caducado) return@forEach
            // Versión 0 o menor = nunca he visto los roles o los permisos.
            val necesita = g.rolesVersion <= 0 || g.permisosVersion <= 0
            // ahora is in seconds (ahoraMs / 1000.0), so 86_400 is one day. A request stamped at
            // 1000.0 is not repeated before 87400.0.
            val pidePronto = g.solicitado == null || ahora - g.solicitado >= 86_400.0
            if (!necesita || !pidePronto) return@forEach
            // The value 7 sets all three request bits (1 | 2 | 4), matching the bits tested in
            // recibirSolicito.
            val que = Grupo.PIDE_LISTA or Grupo.PIDE_ROLES or Grupo.PIDE_PERMISOS   // lista, roles y permisos
            val enviado = sendGrupoCtrl(g.adminPeerId, g.groupId, Grupo.Subtipo.SOLICITO, Grupo.encodeSolicito(que))
            if (enviado) {
                // The timestamp is stored only after a successful send. A failed send is retried
                // on the next pass rather than waiting a day.
                storage.setGroupSolicitado(g.groupId, ahora)
                Registro.i("ChatEngine", "Grupo ${g.groupId.take(8)}: pedido el estado al admin")
            }
        }
    }

    /** Como admin, respondo a un SOLICITO de un miembro activo con lo que pide
     * en sus bits: la lista firmada (1), los roles (2) y los permisos (4). */
    private fun recibirSolicito(sender: String, frame: Grupo.Frame) {
        val g = storage.group(frame.groupId) ?: return
        if (!g.soyAdmin || g.estado != "activo") {
            return
        }


        if (!storage.isActiveMember(frame.groupId, sender)) {
            return
        }


        val que = Grupo.decodeSolicito(frame.cuerpo) ?: return   // cuerpo inválido

        if ((que and Grupo.PIDE_LISTA) != 0) {                            // lista firmada
            // If there is no signed list yet, bit 1 is silently skipped while the other bits are
            // still served.
            g.listaFirmada?.let { sendGrupoCtrl(sender, frame.groupId, subtipoLista(g), it) }
        }
        if ((que and Grupo.PIDE_ROLES) != 0) {
            enviarRolesA(frame.groupId, sender)
        }
        if ((que and Grupo.PIDE_PERMISOS) != 0) {
            enviarPermisosA(frame.groupId, sender)
        }
        // Reintento de lo pendiente hacia el emisor, en el hilo diferido.
        diferido.ejecutar { try { processRetryTick(sender) } catch (_: Throwable) {} }
    }

    /** Propone un nuevo miembro para el grupo. Si soy el admin lo añado
     * directamente; si soy moderador, mando al admin una PETICION con la ficha
     * del candidato y la dejo pendiente mientras el admin decide.
     *
     * Lanza SinPermiso si no soy moderador, y SinSesion si el candidato no es
     * un contacto mío o si no se puede mandar la petición al admin. */
    fun proponerMiembro(groupId: String, peerIdCandidato: String) {
        val g = storage.group(groupId) ?: return
        if (g.estado != "activo") return
        // Si soy el admin, no hay a quién pedirlo: lo invito yo.
        if (g.soyAdmin) {
            // The admin path returns before the moderator, contact and existing-member checks
            // below.
            addMembersToGroup(groupId, listOf(peerIdCandidato))
            return
        }
        if (!storage.isModerador(groupId, peerId)) throw SinPermiso(groupId)

        val contacto = storage.listContacts().firstOrNull { it.peerId == peerIdCandidato }
            ?: throw SinSesion(peerIdCandidato)   // sin address/clave no hay a quién mandar

        // Quien ya es miembro (y no ha salido) no se vuelve a proponer.
        if (storage.groupMembers(groupId).any { it.peerId == peerIdCandidato && it.estado != "salido" } ) return

        // A contact with no address yields an empty address in the candidate's record.
        val ficha = Grupo.Miembro(peerIdCandidato, contacto.address.orEmpty())
        val cuerpo = Grupo.encodePeticion(Grupo.Peticion(Grupo.PETICION_ANADIR, peerIdCandidato, ficha))
        val enviado = sendGrupoCtrl(g.adminPeerId, groupId, Grupo.Subtipo.PETICION, cuerpo)
        // The pending request is recorded only after the send succeeds, so a failed send leaves
        // nothing pending locally.
        if (!enviado) throw SinSesion(g.adminPeerId)
        // Pendiente local mientras el admin decide.
        storage.insertPeticion(groupId, peerIdCandidato, Grupo.PETICION_ANADIR)
        refresh()
        // Pending traffic is retried towards the admin, who must receive the request.
        diferido.ejecutar { try { processRetryTick(g.adminPeerId) } catch (_: Throwable) {} }
    }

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
        if (actuales >= Grupo.MAX_MIEMBROS_PRODUCTO) {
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
        val listaFirmada = regFila.listaFirmada ?: return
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
                Grupo.encodeInvitacionDe(peerId, identity.publicBundle(), listaFirmada),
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
            val tipoPeticion = storage.peticiones(frame.groupId)[sobre.peerId]
            // A peer with no pending entry gives null, which is not 4 either, so envelopes for
            // peers we never proposed are dropped here.
            if (tipoPeticion != Grupo.PETICION_ANADIR) {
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
        if (grupoPropio != null) {
            if (grupoPropio.adminPeerId != de.adminPeerId) return
            // An equal version is accepted, so a resent invitation with the same list rewrites the
            // group; only lower versions are refused.
            if (lista.version < grupoPropio.listaVersion) return
            if (grupoPropio.estado == "activo") return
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
            lista.miembros.map { it.aFila() },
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
            if (soloLectura) Grupo.ROL_SOLO_LECTURA else Grupo.ROL_MIEMBRO,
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
            storage.setMemberRol(frame.groupId, m.peerId, porPeer[m.peerId] ?: Grupo.ROL_MIEMBRO)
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
        if (storage.memberRol(groupId, peerId) == Grupo.ROL_SOLO_LECTURA) {
            throw SoloLectura(groupId)
        }
        if (permisoCerradoPara(groupId, peerId, bit)) throw SinPermiso(groupId)
    }

    /**
     * El administrador nombra o retira moderadores entre los miembros activos. Si el nuevo
     * moderador tenía el rol 1, pasa al rol 0 y se publican los roles. Después se firman y
     * se difunden los permisos.
     */
    fun setModerador(
        groupId: String,
        target: String,
        esModerador: Boolean,
    ) {
        val grupo = storage.group(groupId) ?: return
        if (!grupo.soyAdmin || grupo.estado != "activo") return
        if (target == peerId) return
        val miembro =
            storage.groupMembers(groupId).firstOrNull { it.peerId == target && it.estado == "activo" }
                ?: return
        // Returning when nothing changes avoids a new version and a needless broadcast.
        if (miembro.moderador == esModerador) return
        storage.setMemberModerador(groupId, target, esModerador)
        // Roles are published before permissions, so a promoted member's role 0 is sent before the
        // signed moderator list.
        if (esModerador && miembro.rol == Grupo.ROL_SOLO_LECTURA) {
            storage.setMemberRol(groupId, target, Grupo.ROL_MIEMBRO)
            publicarRoles(groupId)
        }
        publicarPermisos(groupId)
        refresh()
        // The retry runs later on the single thread, and runCatching keeps its failure from
        // reaching that thread.
        diferido.ejecutar { runCatching { processRetryTick() } }
    }

    /**
     * El administrador cambia las banderas sin tocar la lista de moderadores. Solo se
     * conservan los 16 bits bajos; el resultado se firma y se difunde.
     */
    fun setPermisosGrupo(
        groupId: String,
        flags: Int,
    ) {
        val grupo = storage.group(groupId) ?: return
        if (!grupo.soyAdmin || grupo.estado != "activo") return
        // Only the low 16 bits are kept. For example, 0x12345 becomes 0x2345 and -1 becomes
        // 0xFFFF.
        publicarPermisos(groupId, flags and 0xFFFF)
        refresh()
        diferido.ejecutar { runCatching { processRetryTick() } }
    }

    // ---- permisos -------------------------------------------------------------------------
    //
    // Las banderas y la lista de moderadores las firma el administrador y se envían a cada
    // miembro activo como control del grupo.

    private fun publicarPermisos(
        groupId: String,
        flags: Int? = null,
    ) {
        val grupo = storage.group(groupId) ?: return
        if (!grupo.soyAdmin) return
        val miembros = storage.groupMembers(groupId).filter { it.estado == "activo" }
        // The administrator never appears in the signed moderator list.
        val moderadores = miembros.filter { it.moderador && it.peerId != peerId }.map { it.peerId }
        // A null flags value keeps the current flags, so a moderator change alone does not alter
        // them.
        val nuevosFlags = flags ?: grupo.permisosFlags
        // The version is the stored one plus one. If signing fails, nothing is saved and the
        // stored version stays the same.
        val version = grupo.permisosVersion + 1
        val firmados =
            try {
                if (grupo.grande) {
                    Grupo.encodePermisos3(
                        Grupo.firmarPermisos3(identity, groupId, version, nuevosFlags, moderadores),
                    )
                } else {
                    Grupo.encodePermisos(
                        Grupo.firmarPermisos(identity, groupId, version, nuevosFlags, moderadores),
                    )
                }
            } catch (e: Grupo.ListaInvalida) {
                Registro.w(
                    "ChatEngine",
                    "No se pudieron firmar los permisos del grupo ${groupId.take(8)}",
                    e,
                )
                return
            }
        // The new permissions are saved before sending, so a failed send to some members does not
        // undo them. enviarPermisosA can resend this stored copy later.
        storage.saveGroupPermisos(groupId, version, nuevosFlags, firmados)
        for (m in miembros) {
            if (m.peerId == peerId) continue
            // A failure for one member is logged and the loop continues with the rest.
            runCatching { sendGrupoCtrl(m.peerId, groupId, subtipoPermisos(grupo), firmados) }
                .onFailure { e -> Registro.w("ChatEngine", "Permisos a ${m.peerId.take(8)} imposibles", e) }
        }
    }

    /** Reenvía la copia firmada vigente a un solo miembro; los fallos se ignoran. */
    private fun enviarPermisosA(
        groupId: String,
        destino: String,
    ) {
        val grupo = storage.group(groupId) ?: return
        if (!grupo.soyAdmin) return
        val firmados = grupo.permisosFirmados ?: return
        runCatching { sendGrupoCtrl(destino, groupId, subtipoPermisos(grupo), firmados) }
    }

    private fun recibirPermisos(
        sender: String,
        gf: Grupo.Frame,
        v3: Boolean,
    ) {
        val grupo = storage.group(gf.groupId) ?: return
        // Solo se aceptan del administrador, y nunca si el administrador somos nosotros.
        if (grupo.soyAdmin || sender != grupo.adminPeerId) return
        val permisos: Grupo.Permisos =
            try {
                if (v3) Grupo.decodePermisos3(gf.cuerpo) else Grupo.decodePermisos(gf.cuerpo)
            } catch (e: Grupo.ListaInvalida) {
                Registro.w("ChatEngine", "Permisos de grupo ilegibles: ignorados", e)
                return
            }
        // Only a strictly newer version is accepted, so a replayed or reordered copy with an equal
        // or older version is dropped before any signature work.
        if (permisos.version <= grupo.permisosVersion) return
        val adminIdentidad = grupo.adminIdentidad ?: return
        val firma = if (v3) Grupo.verificarPermisos3(permisos, adminIdentidad, gf.groupId) else Grupo.verificarPermisos(permisos, adminIdentidad, gf.groupId)
        if (!firma) {
            Registro.w("ChatEngine", "Permisos de grupo con firma invalida: descartados")
            return
        }
        // The received bytes are stored exactly as signed, not re-encoded, so the stored copy
        // still matches the administrator's signature.
        storage.saveGroupPermisos(gf.groupId, permisos.version, permisos.flags, gf.cuerpo)
        // La marca de moderador de cada miembro se toma de la lista firmada.
        val moderadores = permisos.moderadores.toSet()
        for (m in storage.groupMembers(gf.groupId)) {
            // Every stored member is overwritten, inactive ones included, so anyone missing from
            // the signed list loses the moderator mark.
            storage.setMemberModerador(gf.groupId, m.peerId, m.peerId in moderadores)
        }
        // Las peticiones pendientes se descartan.
        storage.clearPeticiones(gf.groupId)
        refresh()
    }

    // ---- expulsiones y solo lectura pedidas -----------------------------------------------
    //
    // Un moderador no actúa por sí mismo: envía una petición al administrador, que la aplica.

    /** Pide al administrador que expulse a un miembro. */
    fun pedirExpulsion(
        groupId: String,
        target: String,
    ) = pedirAlAdmin(groupId, target, Grupo.PETICION_EXPULSAR)

    /** Pide al administrador que ponga a un miembro en solo lectura o que se la quite. */
    fun pedirSoloLectura(
        groupId: String,
        target: String,
        soloLectura: Boolean,
    ) = pedirAlAdmin(groupId, target, if (soloLectura) Grupo.PETICION_SOLO_LECTURA else Grupo.PETICION_PUEDE_ESCRIBIR)

    private fun pedirAlAdmin(
        groupId: String,
        target: String,
        tipo: Int,
    ) {
        val grupo = storage.group(groupId) ?: return
        if (grupo.soyAdmin || grupo.estado != "activo") return
        // Solo los moderadores pueden pedir.
        if (!storage.isModerador(groupId, peerId)) throw SinPermiso(groupId)
        // No se pide nada sobre el administrador, sobre uno mismo ni sobre otro moderador.
        if (target == grupo.adminPeerId || target == peerId || storage.isModerador(groupId, target)) {
            throw SinPermiso(groupId)
        }
        // Sobre quien ya no es miembro activo no hay nada que pedir.
        if (!storage.isActiveMember(groupId, target)) return
        val cuerpo = Grupo.encodePeticion(Grupo.Peticion(tipo, target))
        // The request is recorded only after the send succeeds. If the send returns false,
        // SinSesion is thrown and nothing is stored.
        if (!sendGrupoCtrl(grupo.adminPeerId, groupId, Grupo.Subtipo.PETICION, cuerpo)) {
            throw SinSesion(grupo.adminPeerId)
        }
        storage.insertPeticion(groupId, target, tipo)
        refresh()
        // Se intenta entregar la petición al administrador cuanto antes.
        diferido.ejecutar { runCatching { processRetryTick(grupo.adminPeerId) } }
    }

    private fun recibirPeticion(
        sender: String,
        gf: Grupo.Frame,
    ) {
        val grupo = storage.group(gf.groupId) ?: return
        if (!grupo.soyAdmin || grupo.estado != "activo") return
        // Solo se atienden peticiones de moderadores.
        if (!storage.isModerador(gf.groupId, sender)) {
            Registro.i("ChatEngine", "Peticion de grupo de ${sender.take(8)}, que no es moderador: ignorada")
            return
        }
        val p = Grupo.decodePeticion(gf.cuerpo) ?: return
        // El tipo 4 es una propuesta, que se atiende aparte.
        if (p.tipo == Grupo.PETICION_ANADIR) {
            atenderPropuesta(sender, gf.groupId, p)
            return
        }
        // El destinatario se revalida aquí, no solo en el origen.
        if (p.peerId == peerId ||
            storage.isModerador(gf.groupId, p.peerId) ||
            !storage.isActiveMember(gf.groupId, p.peerId)
        ) {
            return
        }
        // Se aplica con los mismos métodos que usa el administrador directamente.
        when (p.tipo) {
            Grupo.PETICION_EXPULSAR -> expelMember(gf.groupId, p.peerId)
            Grupo.PETICION_SOLO_LECTURA -> setSoloLectura(gf.groupId, p.peerId, true)
            Grupo.PETICION_PUEDE_ESCRIBIR -> setSoloLectura(gf.groupId, p.peerId, false)
            else -> return // tipo desconocido: ignorado
        }
    }
    // ---- menciones -------------------------------------------------------------------------

    /**
     * Codifica la carga útil de texto con sus menciones; `destino` y `contactos` no
     * intervienen en el resultado.
     */
    private fun payloadTextoPara(
        destino: String,
        texto: String,
        replyTo: String?,
        menciones: List<TextPayload.Mencion>,
        esEdicion: Boolean = false,
        contactos: Map<String, SecureStorage.StoredContact>? = null,
    ): ByteArray = TextPayload.encode(texto, replyTo, esEdicion = esEdicion, menciones = menciones)

    /**
     * Deja solo las menciones a miembros activos (o a todos) cuyo tramo cae dentro del texto,
     * sin repetir inicio, ordenadas por inicio y como mucho 16.
     */
    private fun mencionesValidas(
        groupId: String,
        texto: String,
        menciones: List<TextPayload.Mencion>,
    ): List<TextPayload.Mencion> {
        // An empty list returns without reading the members from storage.
        if (menciones.isEmpty()) return emptyList()
        // Solo cuentan los miembros activos del grupo.
        val activos =
            storage
                .groupMembers(groupId)
                .filter { it.estado == "activo" }
                .map { it.peerId }
                .toSet()
        return menciones
            .filter { m ->
                val válida =
                    m.peerId == "00000000000000000000000000000000" || m.peerId in activos
                // With a five-character text, start 3 and length 2 pass, but start 3 and length 3
                // are rejected.
                válida && m.longitud >= 1 && m.inicio >= 0 && m.inicio + m.longitud <= texto.length
            }.distinctBy { it.inicio }
            .sortedBy { it.inicio }
            .take(TextPayload.MAX_MENCIONES)
    }

    /**
     * Rehace el estado del chat: contactos vivos y caducados, grupos, el chat de
     * notas propias y las historias, y lo publica en el flujo de estado. Un refresco a la vez: así
     * uno que empezó antes no publica después un estado más viejo.
     */
    @Synchronized
    fun refresh() {
        val contacts = mutableListOf<ContactUi>()
        val conversations = mutableMapOf<String, List<MessageUi>>()
        val unread = storage.unreadCounts()
        val unreadMentions = storage.unreadMencionCounts()
        val pendientesPorChat = storage.pendientesPorChat()
        val gruposPorId = storage.listGroups().associateBy { it.groupId }

        val contactosVivos = storage.listContacts()
        // Nombres visibles automáticos que se repiten entre contactos. Solo cuentan los
        // nombres asignados automáticamente: un displayName propio repetido no es ambiguo.
        val repetidos = contactosVivos.filter { esNombreAutomatico(it) && it.nombreVisible != null }
            .groupingBy { it.nombreVisible!! }.eachCount().filter { it.value > 1 }.keys
        // Grupos activos de cada miembro, en una sola consulta. Los ids se
        // resuelven a nombre con el mapa de grupos ya cargado.
        val gruposPorMiembro = storage.gruposActivosPorMiembro()

        // A contact already pushed here is found first by the story lookup, even if the same
        // peerId also appears in the expired list.
        contactosVivos.forEach { s ->
            val messages =
                storage.messagesFor(s.peerId).conCitas().conReacciones(storage.reaccionesDe(s.peerId)).conEntrantesAMedias(s.peerId)
            // Grupos comunes (nombres) para el panel del contacto.
            val gruposComunes = gruposPorMiembro[s.peerId]?.mapNotNull { gid -> gruposPorId[gid]?.let { it.nombreLocal ?: it.nombre } } ?: emptyList()
            // Receives only the automatic names that occur more than once, so a repeated
            // user-chosen displayName is passed through unchanged.
            val nombreCorto = nombreMostrado(s, repetidos)
            contacts += ContactUi(
                peerId = s.peerId,
                name = conGrupos(nombreCorto, s, gruposComunes),
                nombreLocal = s.displayName, nombreVisible = s.nombreVisible, nombreAutomatico = esNombreAutomatico(s),
                soportaGrande = s.soportaGrande,
                address = s.address,
                verified = s.verified,
                fingerprint = huellaDe(s),
                lastMessage = messages.lastOrNull()?.preview(),
                tieneSesion = tieneSesion(s.peerId),
                // Sesión rota: tres fallos de sesión o escribe sin leer lo mío.
                sesionRota = s.fallosSesion >= FALLOS_SESION_ROTA || storage.meEscribeSinLeerme(s.peerId, 3),
                puedoRehacerSesion = s.peerBundle != null,
                ephemeralTtl = s.ephemeralTtl,
                viaInvitation = storage.myInviteId(s.peerId)?.let { id -> storage.invitation(id)?.label },
                usedTheirInvitation = storage.peerInviteId(s.peerId) != null,
                unread = unread[s.peerId] ?: 0,
                // Grupo a través del cual llegó el contacto, si lo hay.
                viaGrupo = s.viaGroupId?.let { id -> gruposPorId[id]?.let { it.nombreLocal ?: it.nombre } },
                // Fondo de chat por contacto.
                fondo = fondoDe(s.peerId),
                foto = s.foto,
                bloqueado = s.bloqueado,
                pendientes = pendientesPorChat[s.peerId] ?: 0,
                soportaUnaVez = s.soportaUnaVez,
                pending = s.pendiente, pendienteClaves = s.pendiente,
                pendienteRechazada = s.pendienteRechazada,
                soportaReels = s.soportaReels,
                reelsExcluido = s.reelsExcluido,
                reelsOcultos = s.reelsOcultos,
                nombreCorto = nombreCorto,
                grupos = gruposComunes,
            )
            conversations[s.peerId] = messages
        }
        // Contactos caducados: se conservan sus mensajes y se marcan como caducados.
        storage.listContactsCaducados().forEach { s ->
            val messages = storage.messagesFor(s.peerId).conCitas().conReacciones(storage.reaccionesDe(s.peerId))
            // Expired contacts never report a session, verification, safety number, unread count
            // or a message in doubt, and their messages skip conEntrantesAMedias.
            contacts += ContactUi(
                peerId = s.peerId, name = s.displayName, address = s.address,
                verified = false, fingerprint = "",
                lastMessage = messages.lastOrNull()?.preview(),
                pending = false, tieneSesion = false,
                caducado = true,
                ephemeralTtl = s.ephemeralTtl,
                viaInvitation = null, usedTheirInvitation = false, unread = 0,
                fondo = fondoDe(s.peerId),
                foto = s.foto,
            )
            // Plain map put: if a peerId is also live, this replaces the live conversation, and
            // the later entry also wins in both name maps.
            conversations[s.peerId] = messages
        }

        // Mapas peer→nombre: el nombre corto para remitentes, menciones y miembros
        // de grupo; el nombre con grupos para las historias.
        val nameByPeer = contacts.associate { it.peerId to it.nombreCorto }
        // For live contacts this name includes the common groups, while nameByPeer keeps the short
        // one.
        val nameByPeerGroup = contacts.associate { it.peerId to it.name }

        val groups = storage.listGroups().map { g ->
            val msgs = storage.messagesFor(g.groupId).conCitas()
                .conReacciones(storage.reaccionesDe(g.groupId))
                .conEncuestas(
                    encuestas = storage.encuestasDe(g.groupId),
                    votos = storage.votosDe(g.groupId),
                    soyAdmin = g.soyAdmin,
                )
                .map { m ->
                    val conNombre = if (m.remitente == null) m
                        else m.copy(remitenteNombre = nameByPeer[m.remitente] ?: ("Miembro ${m.remitente.take(8)}"))
                    // Menciones: la mía lleva mi nombre; el resto, el de mis contactos.
                    if (conNombre.menciones.isEmpty()) conNombre
                    else conNombre.copy(menciones = conNombre.menciones.map { mn ->
                        if (mn.esTodos) mn
                        else if (mn.soyYo) mn.copy(nombre = displayName)
                        else mn.copy(nombre = nameByPeer[mn.peerId] ?: ("Miembro ${mn.peerId.take(8)}"))
                    })
                }
            val peticiones = storage.peticiones(g.groupId)
            // Members who are not contacts show "Miembro " plus the first 8 characters of their
            // id, e.g. "a1b2c3d4e5f6" gives "Miembro a1b2c3d4". My own row gets a null name.
            val miembrosUI = storage.groupMembers(g.groupId).map { m ->
                MiembroGrupoUi(
                    peerId = m.peerId,
                    nombre = if (m.peerId == peerId) null else (nameByPeer[m.peerId] ?: "Miembro ${m.peerId.take(8)}"),
                    estado = m.estado,
                    esAdmin = m.peerId == g.adminPeerId,
                    // Con sesión si soy yo o si ya hay estado de ratchet con él.
                    tieneSesion = m.peerId == peerId || storage.loadRatchetStateJson(m.peerId) != null,
                    soloLectura = m.rol == Grupo.ROL_SOLO_LECTURA,
                    propuesto = m.estado == "invitado" && m.presentador != null,
                    moderador = m.moderador,
                    peticionPendiente = peticiones[m.peerId],
                )
            }
            // Groups and peers share one map keyed by id, so the group's messages must be stored
            // before the sort below reads their last timestamp.
            conversations[g.groupId] = msgs
            GrupoUi(
                groupId = g.groupId, caducado = g.caducado, nombre = g.nombreLocal ?: g.nombre, nombreOficial = g.nombre,
                soyAdmin = g.soyAdmin, estado = g.estado, adminPeerId = g.adminPeerId,
                adminNombre = if (g.soyAdmin) null else nameByPeer[g.adminPeerId] ?: ("Miembro ${g.adminPeerId.take(8)}"),
                foto = g.foto,
                pendientes = pendientesPorChat[g.groupId] ?: 0,
                soloLectura = miembrosUI.any { it.peerId == peerId && it.soloLectura },
                enLista = if (g.soyAdmin) true else miembrosUI.any { it.peerId == peerId && it.estado == "activo" },
                soyModerador = miembrosUI.any { it.peerId == peerId && it.moderador },
                bytesEnviados = g.bytesEnviados,
                lastMessage = msgs.lastOrNull()?.preview(), unread = unread[g.groupId] ?: 0,
                ephemeralTtl = g.ephemeralTtl,
                fondo = fondoDe(g.groupId),
                permisos = g.permisosFlags,
                mencionesSinLeer = unreadMentions[g.groupId] ?: 0,
                // Otros miembros activos con los que hay sesión.
                conectados = miembrosUI.count { it.estado == "activo" && it.peerId != peerId && it.tieneSesion },
                huecos = storage.huecosDe(g.groupId),
                grande = g.grande,
                miembros = miembrosUI,
            )
        }

        // Las conversaciones más recientes arriba, ordenadas al vuelo por el
        // último mensaje.
        val ordenados = contacts.sortedByDescending { conversations[it.peerId]?.lastOrNull()?.createdAt ?: 0.0 }
        // Chats with no messages sort as 0.0 and sink to the bottom. The sort is stable, so ties
        // keep insertion order.
        val gruposOrdenados = groups.sortedByDescending { conversations[it.groupId]?.lastOrNull()?.createdAt ?: 0.0 }

        // Notas propias: un chat con mi propio peerId; cada mensaje se enlaza con
        // su entrada de la agenda, si la tiene. Si la agenda falla, no hay entradas.
        val entradas = runCatching { agenda.entradas() }.getOrNull().orEmpty().associateBy { it.msgId }
        // If the agenda call throws, every note is shown without an entry instead of failing the
        // refresh.
        val notasMsgs = storage.messagesFor(peerId).conCitas()
            .conReacciones(storage.reaccionesDe(peerId))
            .map { m ->
                val e = entradas[m.id] ?: return@map m
                m.copy(agenda = e)
            }
        // Stored after contacts and groups, so under my own peerId the notes always take the map
        // slot.
        conversations[peerId] = notasMsgs
        val notas = ContactUi(
            peerId = peerId, name = "", address = null,
            verified = true, fingerprint = "",
            lastMessage = notasMsgs.lastOrNull()?.preview(),
            pending = false,
            esPropio = true, tieneSesion = true,
            foto = miFoto(), pendientes = pendientesPorChat[peerId] ?: 0,
            ephemeralTtl = null, viaInvitation = null, usedTheirInvitation = false,
            fondo = fondoDe(peerId),
        )

        // Historias: mis clips vivos y los de cada contacto.
        val vivos = storage.reelsVivos(ahoraMs())
        // The story query takes milliseconds, unlike ahoraSeg above.
        val misReels = vivos.filter { it.outgoing }.map { clipUi(it, nameByPeerGroup) }
        // Stories from peers that are not in the contact list are dropped. The author name is the
        // one with groups.
        val reelsContacto = vivos.filter { !it.outgoing }
            .groupBy { it.peerId }
            .mapNotNull { (peerId, rafagas) ->
                val contacto = contacts.firstOrNull { it.peerId == peerId } ?: return@mapNotNull null
                // Historias ocultas, contacto bloqueado o caducado: no se muestran.
                if (contacto.reelsOcultos || contacto.bloqueado || contacto.caducado) return@mapNotNull null
                // Each group from groupBy has at least one clip, so the maxOf in the author sort
                // never runs on an empty list. Clips play oldest first, and id breaks ties on
                // creadoEn.
                HistoriasAutorUi(
                    peerId = peerId, nombre = contacto.name, foto = contacto.foto,
                    clips = rafagas.sortedWith(
                        compareBy<SecureStorage.ReelGuardado>({ it.creadoEn }, { it.id })
                    ).map { clipUi(it, nameByPeerGroup) },
                    sinVer = rafagas.any { !it.visto },
                )
            }
            // Con historias NUEVAS arriba; si no, la más reciente.
            .sortedWith(
                compareByDescending<HistoriasAutorUi> { it.sinVer }
                    .thenByDescending { it.clips.maxOf { r -> r.publicadoEn } },
            )

        // The whole state is replaced in one assignment, so collectors never see contacts from one
        // refresh and groups from another.
        _state.value = ChatState(
            contacts = ordenados,
            conversations = conversations,
            invitations = invitations(),
            grupos = gruposOrdenados,
            notas = notas,
            historias = reelsContacto,
            misHistorias = misReels,
        )
    }

    private fun clipUi(r: SecureStorage.ReelGuardado, nombres: Map<String, String>): ClipUi {
        // The pair is (acked copies, total copies), for example 2 to 5. It is null for incoming
        // clips or when no copies exist.
        val entrega = if (r.outgoing) storage.copiasDeReel(r.id).let { copias ->
            if (copias.isEmpty()) null
            else copias.count { it.state == "acked" } to copias.size
        } else null
        return ClipUi(
            id = r.id,
            reelId = r.reelId,
            indice = r.indice,
            publicadoEn = r.publicadoEn,
            caducaEn = r.caducaEn,
            pie = r.pie ?: "",
            visto = r.visto,
            propio = r.outgoing,
            autorPeerId = r.peerId,
            hora = formatearHora(r.publicadoEn / 1000.0),
            entrega = entrega,
            reacciones = if (r.outgoing) storage.reaccionesAReel(r.id).map { r2 ->
                ReaccionHistoriaUi(r2.peerId, nombres[r2.peerId] ?: r2.peerId.take(8), r2.emoji)
            } else emptyList(),
            respuestas = if (r.outgoing) storage.respuestasAReel(r.id) else 0,
        )
    }

    // Cita de una historia o de una copia de ella; null si la fila ya no existe
    // o no es una historia.
    private fun citaAHistoria(reelCopiaId: String): CitaUi? {
        val copia = storage.storedMessage(reelCopiaId) ?: return null
        return when (copia.msgType) {
            "reel" -> CitaUi(copia.id, copia.pie ?: "", copia.outgoing, historia = true)
            "reel_copia" -> {
                val reelId = storage.reelDeCopia(copia.id)
                val maestra = reelId?.let { storage.storedMessage(it) }
                // A copy quote is always marked as mine. Its text comes from the master reel and
                // is empty if that reel is gone.
                CitaUi(copia.id, maestra?.pie ?: "", true, historia = true)
            }
            else -> null
        }
    }

    /** Marca la conversación leída y refresca si había algo que marcar. */
    fun markRead(peerId: String) {
        // Skipping refresh when nothing was unread avoids a redundant redraw.
        if (storage.markConversationRead(peerId)) {
            refresh()
        }
    }

    private fun invitations(): List<InvitationUi> = storage.listInvitations().map { inv ->
        val nombre = inv.usedBy
            ?.let { uid -> storage.listContacts().firstOrNull { it.peerId == uid }?.displayName }
        InvitationUi(inv.inviteId, inv.label, inv.createdAt, inv.usedBy, nombre, inv.useCount, inv.revoked)
    }

    private fun List<MessageUi>.conReacciones(
        reacciones: List<SecureStorage.ReaccionGuardada>,
    ): List<MessageUi> {
        val mensajes = this
        if (reacciones.isEmpty()) return mensajes
        // Última reacción por (objetivo, autor): una posterior del mismo autor
        // sustituye a la anterior; las retiradas ('') no cuentan.
        val ultima = LinkedHashMap<Pair<String, String>, String>()
        // This relies on reactions arriving oldest first, so the newest one from an author wins.
        // Re-putting a key keeps its first position, so emoji order follows each author's first
        // reaction.
        for (r in reacciones) ultima[r.objetivo to conReaccionesAutorDe(r)] = r.emoji
        if (ultima.isEmpty()) return mensajes
        val porMensaje = mutableMapOf<String, MutableList<ReaccionUi>>()
        for ((clave, emoji) in ultima) {
            // Withdrawals are skipped only after the latest-wins pass. That way a withdrawal also
            // hides the same author's earlier emoji on that target.
            if (emoji.isEmpty()) continue // reacción retirada
            val (objetivo, autor) = clave
            val mia = autor == "yo"
            val lista = porMensaje.getOrPut(objetivo) { mutableListOf() }
            // Each (target, author) pair appears once, so cuantas counts distinct authors. For
            // example, A and B react 👍, then A switches to ❤: the result is 👍 1 and ❤ 1.
            val i = lista.indexOfFirst { it.emoji == emoji }
            if (i >= 0) {
                val r = lista[i]
                // Cada reactor cuenta una vez por emoji; la marca "mía" sube si
                // yo figuro bajo él.
                lista[i] = r.copy(cuantas = r.cuantas + 1, mia = r.mia || mia)
            } else {
                lista.add(ReaccionUi(emoji, cuantas = 1, mia = mia))
            }
        }
        // This is empty when every latest reaction was a withdrawal.
        if (porMensaje.isEmpty()) return mensajes
        return mensajes.map { m ->
            val rs = porMensaje[m.id] ?: return@map m
            m.copy(reacciones = rs)
        }
    }

    private fun List<SecureStorage.StoredMessage>.conCitas(): List<MessageUi> {
        val mensajes = this
        val porId = mensajes.associateBy { it.id }
        return mensajes.map { m ->
            val ui = toUi(m)
            val citado = m.replyTo?.let { porId[it] }
            when {
                m.replyTo == null -> ui
                // A reply whose target is not in this list falls back to a story lookup, and cita
                // may end up null.
                citado == null -> ui.copy(replyTo = m.replyTo, cita = citaAHistoria(m.replyTo))
                else -> ui.copy(
                    replyTo = m.replyTo,
                    cita = CitaUi(
                        citado.id,
                        // Una cita de multimedia muestra el pie, no el adjunto en crudo.
                        if (citado.msgType == "attachment") citado.pie?.takeIf { it.isNotBlank() } ?: "[${citado.body}]" else citado.body,
                        citado.outgoing,
                    )
                )
            }
        }
    }

    private fun toUi(m: SecureStorage.StoredMessage): MessageUi {
        val attachment = if (m.msgType == "attachment") {
            val file = File(attachmentsDir, m.id)
            val t = storage.transferencia(m.id)
            // Avance de envío en fragmentos confirmados; solo mientras quedan
            // fragmentos por confirmar.
            val progreso = if (m.outgoing) {
                // With no transfer row, the expected fragment count passed is 0.
                val (total, acked) = storage.fragmentProgress(m.id, t?.totalFrag ?: 0)
                // For example, 3 of 10 acked gives 3 to 10, while 10 of 10 gives null. No
                // fragments at all also gives null.
                if (total > 0 && acked < total) acked to total else null
            } else null
            AttachmentUi(
                id = m.id,
                name = m.body,
                // Tamaño en claro si el archivo ya existe; si no, el total de la transferencia.
                sizeBytes = if (file.exists()) ContentVault.plaintextSize(file, m.cabeceraBytes, m.colaBytes)
                else t?.totalBytes ?: 0L,
                progreso = progreso,
                salidas = if (progreso != null) storage.fragmentSent(m.id) else 0,
                pie = m.pie ?: "",
                unaVez = m.unaVez != 0,
                vista = m.unaVez == 2,
                rendida = t?.estado == "rendida",
            )
        } else null

        // Entrega en grupo: cuántos miembros ya confirmaron la copia. Solo en lo
        // mío de un grupo, texto o encuesta.
        val entrega = if (m.msgType in setOf("group_text", "encuesta") && m.outgoing) {
            val (confirmadas, total) = storage.groupCopyProgress(m.id)
            // No copies recorded means no delivery counter at all.
            if (total > 0) confirmadas to total else null
        } else null

        // Lo mío aún sin confirmar se refina a "en el buzón" o "por radio" según
        // lo que registre el almacén.
        val storedState = MessageState.of(m.state)
        // Only outgoing messages in SENT_UNCONFIRMED are refined. The mailbox is checked first, so
        // it wins when both checks hold.
        val state = if (storedState == MessageState.SENT_UNCONFIRMED && m.outgoing) {
            when {
                storage.estaEnBuzon(m.id) -> MessageState.EN_BUZON
                storage.estaPorRadio(m.id) -> MessageState.POR_RADIO
                else -> storedState
            }
        } else storedState

        return MessageUi(
            id = m.id,
            outgoing = m.outgoing,
            body = m.body,
            attachment = attachment,
            remitente = m.remitente,
            entrega = entrega,
            state = state,
            attemptCount = m.attemptCount,
            createdAt = m.createdAt,
            time = formatearHora(m.createdAt),
            fijado = m.fijado,
            pendiente = m.pendiente,
            recordatorio = m.recordatorio,
            programadoPara = m.programado,
            editado = m.editado,
            borradoRemoto = m.borradoRemoto,
            menciones = TextPayload.mencionesDeTexto(m.menciones).map { mn ->
                MencionUi(
                    peerId = mn.peerId,
                    nombre = "",
                    inicio = mn.inicio,
                    fin = mn.inicio + mn.longitud,
                    soyYo = mn.peerId == peerId,
                    esTodos = mn.peerId == "00000000000000000000000000000000",
                )
            },
            meMenciona = m.meMenciona,
            borradoPorOtro = m.borradoPorOtro,
            hueco = m.hueco,
        )
    }

    /** Añade como mensajes las transferencias entrantes a medias del par, con su progreso. */
    private fun List<MessageUi>.conEntrantesAMedias(peerId: String): List<MessageUi> {
        // With no incoming partial transfers, the same list is returned unchanged.
        val parciales = storage.transferenciasActivas("incoming", peerId)
        if (parciales.isEmpty()) return this
        // The name comes from the header in fragment 0; if that fragment is missing or its header
        // is unreadable, the name is an empty string.
        val extra = parciales.map { t ->
            val nombre = ContentVault.leerFragmentoV3(contentKey, File(attachmentsDir, t.id), 0)
                ?.let { AttachmentPayload.leerCabecera(it)?.name } ?: ""
            var recibidos = 0
            // Byte.toInt() sign-extends, so the mask is required; without it a byte of -1 counts
            // 32 bits instead of 8. Example: bytes 0x0b and 0x80 give 3 + 1 = 4 received
            // fragments.
            t.recibidos?.forEach { recibidos += Integer.bitCount(it.toInt() and 0xff) }
            // The size is an estimate of totalFrag times trozo, computed in Long; 3000 fragments
            // of 1_000_000 bytes would overflow an Int.
            MessageUi(
                t.id,
                false,
                nombre,
                AttachmentUi(
                    t.id,
                    nombre,
                    t.totalFrag.toLong() * t.trozo,
                    recibidos to t.totalFrag,
                    0,
                    "",
                    false,
                    false,
                    true,
                ),
                null,
                null,
                null,
                null,
                null,
                MessageState.ACKED,
                0,
                t.createdAt,
                formatearHora(t.createdAt),
            )
        }
        // The merged list is re-sorted by createdAt so that partial transfers sit in time order
        // among the finished messages.
        return (this + extra).sortedBy { it.createdAt }
    }

    /** Sustituye los mensajes que son encuestas por su vista con recuento de votos. */
    private fun List<MessageUi>.conEncuestas(
        encuestas: Map<String, SecureStorage.EncuestaGuardada>,
        votos: List<SecureStorage.VotoGuardado>,
        soyAdmin: Boolean = false,
    ): List<MessageUi> {
        if (encuestas.isEmpty()) return this
        val votosPorEncuesta = votos.groupBy { it.encuestaId }
        return map { m ->
            encuestas[m.id]?.let { e ->
                val suyos = votosPorEncuesta[m.id].orEmpty()
                val mios = suyos.firstOrNull { it.peerId == peerId }?.indices.orEmpty().toSet()
                val opciones = e.opciones.mapIndexed { i, texto ->
                    OpcionEncuestaUi(texto, suyos.count { it.indices.contains(i) }, mios.contains(i))
                }
                m.copy(
                    encuesta = EncuestaUi(
                        m.id,
                        m.body,
                        opciones,
                        e.multiple,
                        suyos.count { it.indices.isNotEmpty() },
                        e.cerrada,
                        !e.cerrada && (e.autor == null || soyAdmin),
                    )
                )
            } ?: m
        }
    }

    /** Borra de forma segura el fichero del adjunto, si existe. */
    private fun borrarAdjunto(id: String) {
        val file = File(attachmentsDir, id)
        if (file.exists()) {
            SecureDelete.wipe(file)
        }
    }

    private fun alLeerBuzon(sender: String, b: ColaBuzon.Leida) {
        if (colaCercaActiva) {
            b.direccion?.let { storage.setBuzonDeContacto(sender, it) }
        }
    }

    private fun alRecibirCola(sender: String, cola: ColaCerca.Cola) {
        if (colaCercaActiva) {
            clavesPar.colaRecibida(sender, cola)
        }
    }

    private fun seedDemoConversationRow(
        bob: String,
        base: Double,
        lejos: Double,
        id: String,
        dir: String,
        cuerpo: String,
        tipo: String,
        estado: String,
        offset: Int,
    ) {
        storage.enqueueMessage(id, bob, dir, ByteArray(0), "b1k", cuerpo, tipo)
        // "acked" goes through markAcked, and any other state is stored as given.
        if (estado == "acked") {
            storage.markAcked(id)
        } else {
            storage.markState(id, estado)
        }
        storage.debugSeedTimes(id, base + offset, lejos)
    }

    private fun seedDemoGrupoRow(
        groupId: String,
        base: Double,
        lejos: Double,
        id: String,
        dir: String,
        cuerpo: String,
        remitente: String?,
        offset: Int,
    ) {
        // Any earlier row with this id is deleted before inserting, so seeding again does not
        // depend on an existing row.
        storage.deleteMessageRow(id)
        storage.enqueueMessage(
            id, groupId, dir, ByteArray(0), "TEXT", cuerpo, "group_text",
            null, null, null, null, remitente,
        )
        storage.markAcked(id)
        storage.debugSeedTimes(id, base + offset, lejos)
    }

    /**
     * Returns "yo" for the user's own reaction, the autor otherwise, and "el" when autor is null.
     */
    private fun conReaccionesAutorDe(r: SecureStorage.ReaccionGuardada): String =
        if (r.mia) "yo" else r.autor ?: "el"

    data class CuracionPq(val activaDesde: Long, val parada: Boolean)

    /**
     * Resultado de comparar el código de verificación de un contacto.
     */
    sealed interface VerificationResult {
        data object Coincide : VerificationResult
        data class EsOtroContacto(val nombre: String) : VerificationResult
        data object EsMiPropioCodigo : VerificationResult
        data object NoCoincide : VerificationResult
        /**
         * The reason is nullable, so an invalid code may come with no explanation and callers must
         * handle that.
         */
        data class CodigoInvalido(val motivo: String?) : VerificationResult
    }
}
