package es.cynovex.privchat.escritorio

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.transport.LoopbackTransport
import es.cynovex.p2pmsg.transport.RoutingTransport
import es.cynovex.p2pmsg.transport.TorStatus
import es.cynovex.p2pmsg.transport.TorTransport
import es.cynovex.p2pmsg.transport.TransporteCerca
import es.cynovex.privchat.buzon.Buzon
import es.cynovex.privchat.buzon.ClienteBuzon
import es.cynovex.privchat.chat.Canales
import es.cynovex.privchat.chat.ChatEngine
import es.cynovex.privchat.chat.DummyTrafficScheduler
import es.cynovex.privchat.malla.TransporteMalla
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * File-private, so it can share the name TAG with Rutas.kt.
 */
private const val TAG = "Escritorio"

/** Cada cuánto late el reloj común de los servicios. */
private const val LATIDO_S = 5L

/** Cada cuánto se sondean por Tor los canales suscritos. */
private const val SONDEO_CANALES_S = 60L

/**
 * Los servicios de un perfil abierto: los transportes (Tor, cercano, malla y loopback, tras un
 * [RoutingTransport]), el motor de chat, los canales, la malla y el cliente del Buzón. Se
 * construyen parados; [arrancar] los pone en marcha y [close] los para y cierra el perfil.
 */
class ServiciosEscritorio(val almacen: AlmacenEscritorio) : AutoCloseable {

    /** La base cifrada del perfil, donde se guardan también los ajustes. */
    val ajustes: SecureStorage = almacen.storage

    val preferencias = Preferencias(ajustes)

    /** Tor, con sus carpetas y los puentes guardados en el perfil. */
    val tor = TorTransport(
        stateDir = File(almacen.dir, "tor_state"),
        cacheDir = File(almacen.dir, "tor_cache"),
        onionKeyVault = File(almacen.dir, "tor_hsid.bin"),
        contentKey = almacen.contentKey,
        logFilter = System.getProperty("privchat.tor.log") ?: "",
        bridges = { Puentes.leer(ajustes) },
        ptBinary = Puentes.binarioTransportes(),
        antesDeArrancar = { Puentes.limpiarSiSePidio(almacen.dir, ajustes) },
    )

    val estadoTor: StateFlow<TorStatus> = tor.status

    /** El enlace cercano, con los medios de esta plataforma. */
    val cerca = TransporteCerca(almacen.identity.peerId).also { c -> mediosCercanos().forEach(c::anadirMedio) }

    private val transporteMalla = TransporteMalla(almacen.identity.peerId)

    private val transporte =
        RoutingTransport(LoopbackTransport(almacen.identity.peerId), tor, cerca, transporteMalla)

    val engine = ChatEngine(
        almacen.identity, almacen.prekeys, ajustes, transporte, ajustes.getSetting("perfil.mi_nombre").orEmpty(),
        File(almacen.dir, "attachments"), almacen.contentKey,
    )

    val canales = Canales(File(almacen.dir, "canales"), ajustes, tor, almacen.contentKey)

    val malla = GestorMalla(ajustes, engine, transporteMalla)

    /** El cliente de mi Buzón, que sincroniza por el enlace cercano, por Tor o por radio. */
    val buzon = ClienteBuzon(ajustes, engine, cerca).apply {
        porRadio = { transporteMalla.nodoPuedeEmitir }
        torEnLinea = { estadoTor.value is TorStatus.Online }
    }

    private val reloj = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "servicios-latido").apply { isDaemon = true }
    }

    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Pone todo en marcha y vuelve enseguida: el motor en su transporte, las peticiones de canal
     * de Tor a [canales], Tor en su propio hilo (y después los servicios de canal), la agenda, la
     * malla, el Buzón (con los sobres que trae por el enlace cercano, al motor), el relleno si está
     * pedido, el latido común y el sondeo de los canales suscritos.
     */
    fun arrancar() {
        engine.start()
        tor.manejadorCanales = { onion, peticion -> canales.servir(onion, peticion) }
        thread(name = "tor-arranque", isDaemon = true) {
            Registro.i(TAG, "Tor: ${tor.start()}")
            runCatching { canales.arrancarServicios() }.onFailure { Registro.w(TAG, "Canales sin servicio", it) }
        }
        engine.recalcularAgenda()
        malla.arrancar()
        buzon.arrancar()
        Buzon.depositante(engine, cerca)
        if (preferencias.relleno) DummyTrafficScheduler(engine).start(ambito)
        reloj.scheduleWithFixedDelay(::latido, LATIDO_S, LATIDO_S, TimeUnit.SECONDS)
        reloj.scheduleWithFixedDelay({ runCatching { canales.sondearTodos(soloFondo = false) } },
            LATIDO_S, SONDEO_CANALES_S, TimeUnit.SECONDS)
    }

    /** Lo periódico: reintentos, programados y avisos del motor, la malla, el enlace cercano y el Buzón. */
    private fun latido() {
        runCatching { engine.processRetryTick() }.onFailure { Registro.w(TAG, "Tick del motor", it) }
        runCatching { malla.mantenimiento() }
        runCatching { cerca.mantenimiento() }
        runCatching { buzon.sincronizarSiToca() }
    }

    /** Para el latido, la malla y el motor (con sus transportes) y cierra el perfil. */
    override fun close() {
        reloj.shutdownNow()
        runCatching { reloj.awaitTermination(LATIDO_S, TimeUnit.SECONDS) }
        ambito.cancel()
        runCatching { malla.parar() }
        runCatching { engine.close() }
        almacen.close()
    }
}
