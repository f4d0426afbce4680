package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.conjuntoSincronizado
import es.cynovex.p2pmsg.comun.mapaConcurrente
import es.cynovex.p2pmsg.crypto.AlmacenPrekeys
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.crypto.PrekeyBundle
import es.cynovex.p2pmsg.crypto.PrekeysEnMemoria
import es.cynovex.p2pmsg.crypto.RatchetState
import es.cynovex.p2pmsg.protocol.Buckets
import es.cynovex.p2pmsg.protocol.MsgType
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.conversationAad
import es.cynovex.p2pmsg.protocol.encryptPacket
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.transport.Transport
import es.cynovex.privchat.agenda.AgendaMotor
import es.cynovex.privchat.agenda.AvisoVencido
import es.cynovex.privchat.agenda.Zonas
import es.cynovex.privchat.agenda.ZonasDelSistema
import java.io.File
import java.io.InputStream

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatEngine(
    val identity: IdentityKeyPair,
    private val prekeys: AlmacenPrekeys,
    private val storage: SecureStorage,
    private val transport: Transport,
    private val displayName: String,
    private val attachmentsDir: File,
    @Volatile private var contentKey: ByteArray,
) {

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
    var colaBuzonProveedor: ((String) -> ByteArray)? = null

    @Volatile
    var alControlBuzon: ((String, ByteArray) -> Unit)? = null

    @Volatile
    var sobreAjeno: ((ByteArray) -> Boolean)? = null

    private val sessionLock = Cerrojo()

    /**
     * Plain, non-thread-safe map; access it only while holding sessionLock.
     */
    private val sessions: MutableMap<String, RatchetState> = LinkedHashMap()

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
        val hueco = Buckets.SIZES.getValue(packet.bucket).toInt() - 26 - packet.payload.size
        // The mailbox provider is asked only when a nearby tail exists, and a throwing provider
        // counts as no mailbox tail.
        val buzon = cola?.let {
            colaBuzonProveedor?.let { p -> runCatching { p(destino) }.getOrNull() }
        }
        // The mailbox tail is only prepended when both tails fit in the bucket.
        val colas = if (cola != null && buzon != null && hueco >= buzon.size + cola.size) buzon + cola else cola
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

    var onAgendaCambia: (() -> Unit)? = null

    var onContactoNuevo: ((String, String) -> Unit)? = null

    var invitacionMultiuso: (String) -> Boolean = { false }

    @Volatile
    var redMedida: () -> Boolean = { false }

    @Volatile
    var anunciaReels: Boolean = true

    var anunciaGrande: Boolean = true

    internal var evitaCopiaTrasFalloMs: Long = 300_000L

    @Volatile
    var direccionesLocalesPermitidas: Boolean = false

    private val enVuelo: MutableSet<String> = conjuntoSincronizado()

    private val ultimoFalloEnvio: MutableMap<String, Long> = mapaConcurrente()

    private val cursores: MutableMap<String, Cursor> = mapaConcurrente()

    @Volatile
    private var ultimoRefrescoParcial: Long = 0L

    private val sobresDeSesionSellados: MutableSet<String> = LinkedHashSet()

    private val sobresDeSesionAbiertos: MutableSet<String> = LinkedHashSet()

    private val clavesSobre = LinkedHashMap<String, List<ByteArray>>()

    private val cerrojoClavesSobre = Cerrojo()

    private var clavesSobreCargadas: Boolean = false

    private val pendientesEnV1 = HashMap<String, Long>()

    private val primerFalloV2 = HashMap<String, Long>()

    private var segundoFalloV2Ms: Long = 30_000L

    private val diferido = HiloUnico("privchat-diferido")

    /**
     * Three independent send lanes, each running on its own single thread.
     */
    private val carrilesEnvio: List<HiloUnico> = List(3) { HiloUnico("privchat-envio-${it + 1}") }
}
