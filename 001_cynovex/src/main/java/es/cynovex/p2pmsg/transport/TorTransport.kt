package es.cynovex.p2pmsg.transport

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.ahoraNanos
import es.cynovex.p2pmsg.comun.getAbsolutePath
import es.cynovex.p2pmsg.comun.getName
import es.cynovex.p2pmsg.comun.getParentFile
import es.cynovex.p2pmsg.comun.leerBytes
import es.cynovex.p2pmsg.comun.escribirBytes
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.Pestillo
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.storage.ContentVault

import java.io.File
import java.util.Arrays

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * File-private, so it does not clash with a TAG in other files.
 */
private const val TAG = "TorTransport"

/**
 * Transporte sobre Tor real: arti embebido vía la frontera nativa.
 *
 * Cada instalación expone su propio servicio onion y se conecta a los onions de sus contactos.
 * La dirección que se pasa a [send] es el host `.onion` del contacto.
 */
class TorTransport(
    private val stateDir: File,
    private val cacheDir: File,
    /** Semilla Ed25519 cifrada del `.onion` (formato `ContentVault`); ver [onionSeed]. */
    private val onionKeyVault: File,
    /** Clave de la bóveda; se cambia con [actualizarContentKey]. */
    contentKey: ByteArray? = null,
    private val logFilter: String = "",
    private val bridges: () -> String = { "" },
    private val ptBinary: String = "",
    /** Preparativos que se ejecutan antes de cada arranque de arti. */
    private val antesDeArrancar: () -> Unit = {},
) : Transport, ArtiCallback, TransporteCanales, TransporteInvitaciones, AtiendeInvitaciones {
    private val _status = MutableStateFlow<TorStatus>(TorStatus.Stopped)
    val status = _status.asStateFlow()

    /** Si el próximo arranque debe tirar guardianes y caché de directorio; ver [pedirArranqueDeCero]. */
    @Volatile
    private var arranqueDeCeroPedido = false

    /** Autoprueba: si el circuito completo arti → relé → servicio onion propio funciona. */
    private val _alcanzable = MutableStateFlow(false)
    val alcanzable = _alcanzable.asStateFlow()

    @Volatile
    private var contentKey: ByteArray? = contentKey

    // 0 means arti is not running, and every native operation is refused until it changes.
    @Volatile private var handle: Long = 0L
    @Volatile private var incoming: ((ByteArray) -> Unit)? = null
    @Volatile private var address: String = ""

    /**
     * Cerrojo del ciclo de vida.
     *
     * [start] y [stop] lo toman para decidir, pero el arranque (lento, de red) corre fuera de él
     * para que parar no se quede esperando detrás del candado. [arrancando]/[pararPedido] son el
     * traspaso: lo que [stop] encuentra a medias lo termina quien arranca.
     */
    private val lock = Cerrojo()

    /** Hay un arranque en curso fuera del cerrojo. */
    private var arrancando = false

    // This is set by stop() and checked by the thread that is starting once its attempt finishes.
    private var pararPedido = false

    /**
     * Se pidió otro start después de un stop mientras arrancábamos: al rematar se vuelve a
     * arrancar con la configuración de ese momento.
     */
    private var rearranquePedido = false

    /** Frontera con arti; por defecto, la nativa. */
    internal var arti: FronteraArti = ArtiNative

    /**
     * Ejecutor de un solo hilo que entrega los sobres entrantes.
     *
     * Se recrea en cada [stop]: lo que quedara encolado en el anterior se descarta.
     */
    @Volatile
    private var entrantes = nuevoEjecutor()

    /** Atiende las peticiones que llegan a los servicios de canal propios. */
    @Volatile
    var manejadorCanales: ((porOnion: String, peticion: ByteArray) -> ByteArray?)? = null

    /** Atiende las peticiones de invitación que llegan al servicio propio. */
    @Volatile
    override var manejadorInvitaciones: ((ByteArray) -> ByteArray?)? = null

    /** Protege el nonce y el pestillo de la autoprueba en curso. */
    private val selfTestLock = Cerrojo()
    // While this is null, no self-test is in progress.
    private var selfTestNonce: ByteArray? = null
    private var selfTestLatch: Pestillo? = null

    fun pedirArranqueDeCero() {
        arranqueDeCeroPedido = true
    }

    // The new key is only used when the onion seed is next read or created, which happens at
    // start.
    fun actualizarContentKey(nueva: ByteArray?) {
        contentKey = nueva
    }

    // Each executor handles envelopes one at a time on a single thread.
    private fun nuevoEjecutor(): HiloUnico = HiloUnico("privchat-tor-in")

    /**
     * Arranca arti de forma SÍNCRONA.
     *
     * @return `Online` en cuanto arti está arriba y el servicio onion tiene dirección. NUNCA
     * espera a ser alcanzable: eso lo mide [selfTest].
     */
    fun start(): TorStatus {
        while (true) {
            // Solo la decisión va con el cerrojo tomado: el arranque tarda y NO puede
            // mantener ocupado el candado que `stop()` necesita para parar.
            lock.tomar()
            try {
                // A live handle means arti is already running, and the current status is returned
                // unchanged.
                if (handle != 0L) return _status.value
                // A second caller never starts a second arti. It reports Bootstrapping and leaves
                // the finishing work to the thread that is starting.
                if (arrancando) {
                    // Ya hay un arranque en curso. Si además se pidió parar, se recuerda que
                    // hay que volver a arrancar al rematar.
                    if (pararPedido) rearranquePedido = true
                    _status.value = TorStatus.Bootstrapping
                    return _status.value
                }
                if (!arti.load()) {
                    _status.value = TorStatus.Unavailable
                    Registro.w("TorTransport", "No hay librería nativa de arti para esta ABI")
                    return TorStatus.Unavailable
                }
                arrancando = true
                // Flags left over from an earlier attempt are cleared, so only stops that happen
                // during this attempt count.
                pararPedido = false
                rearranquePedido = false
                _status.value = TorStatus.Bootstrapping
            } finally {
                lock.soltar()
            }

            // This runs without the lock so that stop() can take it meanwhile. Any stop that
            // happens here is seen afterwards through pararPedido.
            val intento = intentarArrancar()

            // Rematar: si pararon mientras tanto, lo que se creó se tira aquí mismo.
            var repetir = false
            lock.tomar()
            try {
                arrancando = false
                // stop() ran while the attempt was outside the lock. It already cleared handle and
                // address, so the result is discarded here and its native instance is stopped.
                // Otherwise a started arti would be left without an owner.
                if (pararPedido) {
                    pararPedido = false
                    repetir = rearranquePedido
                    rearranquePedido = false
                    handle = 0L
                    address = ""
                    _status.value = TorStatus.Stopped
                    if (intento.handle != 0L) runCatching { arti.nativeStop(intento.handle) }
                    // A start() arrived after that stop and set rearranquePedido, so the loop runs
                    // again. The new attempt reads bridges() and the other settings at that point.
                    if (!repetir) return TorStatus.Stopped
                } else {
                    // With a handle but no address, the status is Failed while handle stays
                    // nonzero. A later start() then returns that status until stop() runs.
                    handle = intento.handle
                    address = intento.direccion
                    _status.value =
                        when {
                            intento.fallo != null -> TorStatus.Failed(intento.fallo)
                            intento.direccion.isEmpty() ->
                                TorStatus.Failed("el servicio onion no publicó dirección")
                            else -> TorStatus.Online(intento.direccion)
                        }
                    return _status.value
                }
            } finally {
                lock.soltar()
            }
            // Se pidió arrancar mientras esto tardaba: se repite con la configuración de ahora
            Registro.i(
                "TorTransport",
                "Se pidió arrancar mientras se arrancaba: se repite con la configuración de ahora",
            )
        }
    }

    /** Resultado de un intento de arranque: handle, dirección y fallo si lo hubo. */
    private class Intento(val handle: Long, val direccion: String, val fallo: String?)

    /** Todo lo lento o frágil, fuera del cerrojo. NUNCA lanza: devuelve lo que salió. */
    private fun intentarArrancar(): Intento {
        return try {
            stateDir.mkdirs()
            cacheDir.mkdirs()
            // Reachability from a previous run does not carry over. Only a new selfTest sets it.
            _alcanzable.value = false
            // Un fallo en los preparativos no impide arrancar.
            try { antesDeArrancar() } catch (error: Throwable) {
                Registro.w("TorTransport", "Los preparativos del arranque fallaron", error)
            }
            // Arranque de cero: se tira el estado en disco de UNA vuelta.
            if (arranqueDeCeroPedido) {
                // The flag is cleared before deleting anything, so a fresh start happens once even
                // if the deletion fails.
                arranqueDeCeroPedido = false
                Registro.w("TorTransport", "Arranque de cero: se tiran guardianes y cache de directorio")
                runCatching { tirarGuardianesYCache() }
                    .onFailure { Registro.w("TorTransport", "No se pudo tirar el estado de arti", it) }
            }
            // arti deja los guardianes que fallan deshabilitados para siempre:
            // se rehabilitan antes de arrancar.
            val rehabilitados = runCatching { Guardianes.sanearFichero(ficheroGuardianes()) }
                .onFailure { Registro.w("TorTransport", "No se pudo sanear guards.json", it) }
                .getOrDefault(0)
            if (rehabilitados > 0) {
                Registro.w(
                    "TorTransport",
                    "Guardianes rehabilitados: $rehabilitados (arti los habia deshabilitado para siempre)",
                )
            }
            // If the seed cannot be read, arti is never started, and no handle exists to be
            // stopped.
            val seed = try {
                onionSeed()
            } catch (e: Exception) {
                Registro.e("TorTransport", "Semilla del servicio onion ilegible", e)
                return Intento(0L, "", "No se pudo abrir la semilla del servicio onion")
            }
            val h = arti.nativeStart(
                getAbsolutePath(stateDir), getAbsolutePath(cacheDir), seed,
                logFilter, bridges(), ptBinary, this,
            )
            // A zero handle from nativeStart means arti did not start, and nothing needs to be
            // stopped.
            if (h == 0L) return Intento(0L, "", "arti no pudo arrancar; ver logcat")
            val dir = runCatching { arti.nativeOnionAddress(h) ?: "" }
                .onFailure { Registro.w("TorTransport", "No se pudo consultar la dirección del servicio onion", it) }
                .getOrDefault("")
            Intento(h, dir, null)
        } catch (e: Throwable) {
            Registro.e("TorTransport", "Arranque de Tor fallido", e)
            // Some throwables have no message, so their text form is used as the failure reason.
            Intento(0L, "", e.message ?: e.toString())
        }
    }

    /** Fichero de guardianes de arti dentro del estado. */
    private fun ficheroGuardianes(): File = File(File(stateDir, "state"), "guards.json")

    private fun tirarGuardianesYCache() {
        borrar(ficheroGuardianes())
        // The directory cache is SQLite, so its WAL, shared-memory and journal files are removed
        // along with it. This keeps a stale log from being applied to a fresh database.
        for (sufijo in listOf("", "-wal", "-shm", "-journal")) {
            borrar(File(cacheDir, "dir.sqlite3$sufijo"))
        }
    }

    private fun borrar(f: File) {
        if (f.exists() && !f.delete()) {
            Registro.w("TorTransport", "No se pudo borrar ${getName(f)} al arrancar de cero")
        }
    }

    /**
     * Detiene arti y descarta lo que quedara por entregar.
     *
     * @return `true` si se paró ya y lo siguiente puede arrancar; `false` si había un arranque en
     * curso, que se rematará parando.
     */
    fun stop(): Boolean =
        lock.tomar().run {
            try {
                val h = handle
                handle = 0L
                address = ""
                pararPedido = true
                rearranquePedido = false
                // The native stop runs with the lock held, so start() cannot publish a new handle
                // in between.
                if (h != 0L) arti.nativeStop(h)
                // Lo encolado en el ejecutor viejo se descarta; los sobres siguientes van a uno nuevo.
                entrantes.apagar()
                // The new executor takes the envelopes that arrive after the stop. Tasks queued in
                // the old one do not run.
                entrantes = nuevoEjecutor()
                _status.value = TorStatus.Stopped
                _alcanzable.value = false
                // false means an attempt is still outside the lock. That thread will see
                // pararPedido and stop its own handle when it finishes.
                !arrancando
            } finally {
                lock.soltar()
            }
        }

    /** Puentes en uso según arti. 0 sin arrancar o si falla la consulta. */
    fun bridgesInUse(): Int {
        // Handle is read once so that a concurrent stop() cannot zero it between the check and the
        // native call.
        val h = handle
        return if (h == 0L) 0 else runCatching { arti.nativeBridgesInUse(h) }.getOrDefault(0)
    }

    /** POST HTTP por Tor. Null sin arrancar o si salió mal. */
    fun torHttpPost(
        host: String,
        port: Int,
        useTls: Boolean,
        path: String,
        contentType: String,
        body: String,
    ): String? {
        val h = handle
        if (h == 0L) return null
        return runCatching { arti.nativeTorHttpPost(h, host, port, useTls, path, contentType, body) }
            .onFailure { Registro.w("TorTransport", "POST HTTP por Tor fallido", it) }
            .getOrNull()
    }

    // Only one receiver is kept, and each call replaces the previous one.
    override fun listen(onMessage: (ByteArray) -> Unit) {
        incoming = onMessage
    }

    /** Pide una invitación al servicio onion indicado. */
    override fun invitationFetch(onion: String, request: ByteArray): ByteArray? {
        val h = handle
        if (h == 0L) return null
        return runCatching { arti.nativeChannelFetch(h, onion, request) }
            .onFailure { Registro.w("TorTransport", "Peticion de invitacion fallida", it) }
            .getOrNull()
    }

    /** Publica el servicio de un canal y devuelve su dirección. */
    override fun addChannelService(seed: ByteArray): String? {
        val h = handle
        if (h == 0L) return null
        return runCatching { arti.nativeAddChannelService(h, seed) }
            .onFailure { Registro.w("TorTransport", "No se pudo publicar el canal", it) }
            .getOrNull()
    }

    /** Da de baja un servicio de canal. */
    override fun removeChannelService(onion: String): Boolean {
        val h = handle
        if (h == 0L) return false
        return runCatching { arti.nativeRemoveChannelService(h, onion) }.getOrDefault(false)
    }

    /** Consulta un canal ajeno. */
    override fun channelFetch(onion: String, request: ByteArray): ByteArray? {
        val h = handle
        if (h == 0L) return null
        return runCatching { arti.nativeChannelFetch(h, onion, request) }
            .onFailure { Registro.w("TorTransport", "Sondeo de canal fallido", it) }
            .getOrNull()
    }

    override fun send(address: String, data: ByteArray): Boolean {
        val h = handle
        if (h == 0L) return false
        return runCatching { arti.nativeSend(h, address, data) }
            .onFailure { Registro.w("TorTransport", "Envío por Tor fallido", it) }
            .getOrDefault(false)
    }

    override fun myAddress(): String = address

    // Only the first word of arti's status is logged.
    override fun onStatus(status: String) { Registro.i("TorTransport", "arti: ${status.substringBefore(' ')}") }

    /** Lo llama arti con una petición de invitación al servicio propio. */
    override fun onInvitationRequest(request: ByteArray): ByteArray? =
        runCatching { manejadorInvitaciones?.invoke(request) }
            .onFailure { Registro.w("TorTransport", "Peticion de invitacion descartada", it) }
            .getOrNull()

    /** Lo llama arti con una petición a uno de los servicios de canal propios. */
    override fun onChannelRequest(onion: String, request: ByteArray): ByteArray? =
        runCatching { manejadorCanales?.invoke(onion, request) }
            .onFailure { Registro.w("TorTransport", "Peticion de canal descartada", it) }
            .getOrNull()

    /**
     * Lo llama arti, en su propio hilo.
     *
     * El sobre NO se procesa aquí: se ENCOLA en el ejecutor de entrada, que los atiende de uno en uno.
     */
    override fun onMessage(data: ByteArray) {
        // La autoprueba sale por el mismo circuito que el resto y llega por aquí: se reconoce por
        // su prefijo y completa el pestillo que `selfTest` está esperando.
        if (consumeSelfTest(data)) return
        // The executor is read once. A stop() that swaps it later does not redirect this envelope.
        // If stop() already shut this executor down, ejecutar returns false.
        val destino = entrantes
        val aceptado = destino.ejecutar {
            try {
                incoming?.invoke(data)
            } catch (e: Throwable) {
                Registro.w("TorTransport", "Sobre entrante descartado", e)
            }
        }
        if (!aceptado) {
            // Un stop apagó este ejecutor entre tanto: el sobre se pierde.
            Registro.w("TorTransport", "Sobre entrante descartado: el transporte se esta reiniciando")
        }
    }

    /** Marca que distingue la autoprueba de un sobre de verdad. */
    private val selfTestPrefix = byteArrayOf('P'.code.toByte(), 'T'.code.toByte(), 'S'.code.toByte(), 'T'.code.toByte())

    /**
     * Comprueba si el circuito completo arti → relé → servicio onion propio funciona, enviándose
     * un sobre a sí mismo, y lo guarda en [alcanzable].
     *
     * @return si el sobre volvió antes de [timeoutMillis].
     */
    fun selfTest(timeoutMillis: Long = 90_000): Boolean {
        // With no address there is nothing to send to. alcanzable is left as it was.
        val myAddress = myAddress().ifEmpty { return false }
        val nonce = CryptoPrimitives.randomBytes(16)
        val latch = Pestillo(1)
        selfTestLock.tomar()
        try {
            selfTestNonce = nonce
            selfTestLatch = latch
        } finally {
            selfTestLock.soltar()
        }
        val antes = ahoraNanos()
        return try {
            // If the send fails, the latch is not waited on and the result is false straight away.
            val recibido = if (!send(myAddress, selfTestPrefix + nonce)) {
                false
            } else {
                val vuelta = latch.esperar(timeoutMillis)
                // Nanoseconds are converted to milliseconds, so 2_500_000_000 ns becomes 2500 ms.
                val ms = (ahoraNanos() - antes) / 1_000_000
                Registro.i("TorTransport", "Autoprueba onion: ${if (vuelta) "ida y vuelta" else "sin respuesta"} en $ms ms")
                vuelta
            }
            // Both success and timeout are recorded, so a failed test clears an earlier true.
            recibido.also { _alcanzable.value = it }
        } finally {
            // The nonce is always cleared, even when send throws, so later self-test envelopes are
            // swallowed.
            selfTestLock.tomar()
            try {
                selfTestNonce = null
                selfTestLatch = null
            } finally {
                selfTestLock.soltar()
            }
        }
    }

    /** @return `true` si el sobre era la autoprueba y no debe llegar al nodo. */
    private fun consumeSelfTest(data: ByteArray): Boolean {
        // A self-test envelope is exactly 4 prefix bytes plus a 16-byte nonce, 20 bytes in all.
        // Any other length passes through as a normal envelope.
        if (data.size != selfTestPrefix.size + 16) return false
        for (i in selfTestPrefix.indices) if (data[i] != selfTestPrefix[i]) return false
        selfTestLock.tomar()
        try {
            // No self-test is waiting, either because it timed out or ended. The envelope still
            // matches the self-test format, so it is consumed and never reaches incoming.
            val nonceEsperado = selfTestNonce ?: return true // llegó fuera de hora: se traga igual
            val recibido = data.copyOfRange(selfTestPrefix.size, data.size)
            // A matching prefix with a different nonce, for example from an earlier test, is
            // swallowed without opening the latch.
            if (Arrays.equals(recibido, nonceEsperado)) selfTestLatch?.abrir()
        } finally {
            selfTestLock.soltar()
        }
        return true
    }

    /** Bytes de la semilla Ed25519 del onion, estables entre arranques. */
    private fun onionSeed(): ByteArray {
        // Unwrapping uses the current contentKey, so a key set through actualizarContentKey only
        // applies from the next start.
        if (onionKeyVault.exists()) {
            // Si el fichero existe, un fallo se propaga: regenerar la semilla cambiaría el `.onion`.
            return ContentVault.unwrap(contentKey, leerBytes(onionKeyVault))
        }
        // A seed is only generated when no file exists. From then on the `.onion` address depends
        // on that file.
        val seed = CryptoPrimitives.randomBytes(SEED_BYTES)
        val wrapped = ContentVault.wrap(contentKey, seed)
        val tmp = File(getParentFile(onionKeyVault), "${getName(onionKeyVault)}.tmp")
        escribirBytes(tmp, wrapped)
        // If the rename fails, the file is written in place and the temporary copy is removed. On
        // success the file only ever appears complete.
        if (!tmp.renameTo(onionKeyVault)) {
            escribirBytes(onionKeyVault, wrapped)
            tmp.delete()
        }
        return seed
    }

    private companion object {
        /** Bytes de la semilla Ed25519 del onion. */
        const val SEED_BYTES = 32
    }
}
