package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.Pestillo
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.comun.ahoraNanos
import es.cynovex.p2pmsg.crypto.AlmacenPrekeys
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.RatchetState
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.RetryPolicy
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.transport.Transport
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow

class ChatEngine(
    private val prekeys: AlmacenPrekeys,
    private val storage: SecureStorage,
    private val transport: Transport
) {
    private val sessionLock = Cerrojo()
    private val _dummyTraffic = MutableStateFlow(DummyTrafficStats())

    // Indica si la red actual es medida (datos móviles).
    @Volatile
    private var redMedida: () -> Boolean = { false }

    /**
     * Window in ms during which group copies to a recently failed contact are held back.
     */
    private var evitaCopiaTrasFalloMs = 60_000L

    // IDs de envíos en curso: evita mandar dos veces la misma fila a la vez.
    private val enVuelo: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    // Momento del último envío fallido por contacto.
    private val ultimoFalloEnvio: MutableMap<String, Long> = ConcurrentHashMap()

    // Hilo para el trabajo que se deja para después de un relleno.
    private val diferido = HiloUnico()

    // Hilos propios para drenar la cola de envío en paralelo, un contacto por carril.
    private val carrilesEnvio = List(3) { HiloUnico() }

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
                val fragmentosPorAdjunto = HashMap<String, MutableList<Packet>>()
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
                // evitaCopiaTrasFalloMs is 60,000 ms, so copies to that contact wait one minute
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
            val carriles = min(4, porPeer.size)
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
            val sent = blob
            val t0 = ahoraNanos()
            val p = peerAddress
            var delivered =
                p != null && transport.send(p, sent)
            anotarEnvio(message.peerId, delivered)
            var enSuBuzon = false
            if (!delivered) {
                // Si el envío directo falla, se deja en su buzón.
                if (dejarEnSuBuzon(message.peerId, sent)) {
                    delivered = true; enSuBuzon = true
                }
            }
            if (delivered) {
                Registro.i("ChatEngine", "Entregado ${message.id.take(8)} a " +
                    "${message.peerId.take(8)}: ${sent.size} B en " +
                    "${(ahoraNanos() - t0) / 1_000_000} ms")
                storage.markAttempt(message.id, backoff)
                // A row counts as in the mailbox when it was left there as fallback, or when the
                // direct address is itself a mailbox.
                if (enSuBuzon || p != null && transport.esBuzon(p)) {
                    storage.marcarEnBuzon(message.id)
                }
                // The radio mark applies only to direct delivery.
                if (!enSuBuzon && p != null && transport.esPorRadio(p)) {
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
            (ultimoFalloEnvio[it.peerId] ?: 0L) < ahora - 600_000L
        }.ifEmpty { contacts }
        val peerId = candidatos[CryptoPrimitives.randomInt(candidatos.size)].peerId
        return sendDummy(peerId)
    }
}
