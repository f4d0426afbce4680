package es.cynovex.privchat.escritorio

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.privchat.chat.ChatEngine
import es.cynovex.privchat.malla.ClienteMalla
import es.cynovex.privchat.malla.ClienteMeshCore
import es.cynovex.privchat.malla.MallaPropia
import es.cynovex.privchat.malla.MallasPropias
import es.cynovex.privchat.malla.Meshtastic
import es.cynovex.privchat.malla.RadioMalla
import es.cynovex.privchat.malla.TransporteMalla
import es.cynovex.privchat.malla.TuboMalla
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Gestiona la conexión con el nodo de malla emparejado y el estado que ve la interfaz.
 */
class GestorMalla(
    private val storage: SecureStorage,
    private val engine: ChatEngine,
    /** El transporte de la malla, ya construido. */
    val transporte: TransporteMalla,
) {

    data class Estado(
        /** La persona quiere la malla encendida. */
        val encendido: Boolean = false,
        /** Dirección del nodo emparejado, o null si no hay ninguno. */
        val nodo: String? = null,
        val nombreNodo: String? = null,
        val conexion: Conexion = Conexion.SIN_NODO,
        /** Buscando nodos en la red. */
        val buscando: Boolean = false,
        /** Lo que la búsqueda va encontrando mientras dura. */
        val encontrados: List<NodoVisto> = emptyList(),
        val fallo: String? = null,
        /**
         * Contador que sube cuando cambia algo de las mallas propias o del nodo, para que la
         * pantalla se entere y se vuelva a pintar.
         */
        val cambio: Int = 0,
    )

    enum class Conexion { SIN_NODO, DESCONECTADO, CONECTANDO, CONECTADO, LISTO }

    /** Un nodo que la búsqueda ha encontrado, para pintarlo en la lista de elegir. */
    class NodoVisto(val direccion: String, val nombre: String)

    private val _estado = MutableStateFlow(Estado())
    val estado: StateFlow<Estado> = _estado.asStateFlow()

    /** La conexión abierta con el nodo, o null. */
    @Volatile
    private var tubo: TuboMalla? = null

    /** Se está conectando ahora mismo — para no empezar dos intentos a la vez. */
    @Volatile
    private var conectando = false
    private var conectandoDesdeMs = 0L
    private var ultimoIntentoMs = 0L

    /**
     * La pantalla de la malla está abierta ahora mismo. Mientras lo está, el mantenimiento
     * mantiene la conexión con el nodo aunque la malla no esté encendida.
     */
    @Volatile
    var pantallaAbierta = false

    val propias = MallasPropias(storage) { transporte.radio }

    init {
        // The mesh starts on only when the stored value is exactly "1". A failed read leaves it
        // off.
        val encendido = runCatching { storage.getSetting(AJUSTE_ENCENDIDO) }.getOrNull() == "1"
        // A blank stored node counts as no node, because `olvidar` stores an empty string instead
        // of deleting the setting.
        val nodo = runCatching { storage.getSetting(AJUSTE_NODO) }.getOrNull()?.takeIf { it.isNotBlank() }
        val nombre = runCatching { storage.getSetting(AJUSTE_NOMBRE) }.getOrNull()
        transporte.encendido = encendido
        // Los contactos con dirección, con sus claves y el canal de su malla propia.
        transporte.contactos = {
            engine.state.value.contacts.mapNotNull { c ->
                c.address?.let { dir ->
                    TransporteMalla.Contacto(c.peerId, dir, { engine.clavesMallaCon(c.peerId) }, propias.canalDe(c.peerId))
                }
            }
        }
        transporte.soloCon = { porRadioCon(it) }
        // Hearing a contact over radio turns radio on for that contact, but only if it was not
        // already on.
        transporte.alContactoOido = { if (!porRadioCon(it)) ponerPorRadioCon(it, true) }
        transporte.alOidoEnCanal = { peerId, canal -> runCatching { propias.anotarOido(peerId, canal) } }
        // The initial connection state follows only from whether a node is stored. No connection
        // is attempted until maintenance or `conectar` runs.
        _estado.value = Estado(encendido, nodo, nombre, if (nodo == null) Conexion.SIN_NODO else Conexion.DESCONECTADO)
    }

    /** Si se habla por radio con este contacto. */
    fun porRadioCon(peerId: String): Boolean =
        runCatching { storage.getSetting(AJUSTE_CON + peerId) }.getOrNull() == "1"

    fun ponerPorRadioCon(peerId: String, si: Boolean) {
        // The flag is kept per contact under "malla_con_" followed by the peerId. A failed write
        // is ignored, but the screen is still told to repaint.
        runCatching { storage.setSetting(AJUSTE_CON + peerId, if (si) "1" else "0") }
        _estado.update { it.copy(cambio = it.cambio + 1) }
    }

    /**
     * Los contactos con su estado por canal — para la ficha de cada malla. Se calcula al pedirlo,
     * así la vista no puede quedarse vieja.
     */
    fun mallasPropias(): List<PropiaEnPantalla> {
        // Only contacts with an address can be placed in a mesh.
        val contactos = engine.state.value.contacts.filter { it.address != null }
        val ahora = ahoraMs()
        // A failed read of the meshes shows an empty list instead of failing.
        return runCatching { propias.listar() }.getOrDefault(emptyList()).map { p ->
            val losDelCanal = contactos.filter { propias.canalAsignado(it.peerId) == p.indice }
            PropiaEnPantalla(
                indice = p.indice,
                malla = p.malla,
                contactos = losDelCanal.map { c ->
                    ContactoEnPropia(c.peerId, c.nombreVisible ?: c.name,
                        propias.uso(c.peerId, transporte, ahora) ?: MallasPropias.Uso.SIN_NOTICIAS)
                },
            )
        }
    }

    class PropiaEnPantalla(
        val indice: Int,
        val malla: MallaPropia,
        val contactos: List<ContactoEnPropia>,
    )

    class ContactoEnPropia(
        val peerId: String,
        val nombre: String,
        val uso: MallasPropias.Uso,
    )

    /** La malla propia en la que está un contacto, con su estado en ella, o null. */
    fun mallaPropiaCon(peerId: String): Pair<PropiaEnPantalla, ContactoEnPropia>? {
        val propia = runCatching { propias.propiaDe(peerId) }.getOrNull() ?: return null
        /**
         * Returns null when the contact's channel is not in the listed meshes, or when the contact
         * does not appear there, for example because it has no address.
         */
        val viva = mallasPropias().firstOrNull { it.indice == propia.indice } ?: return null
        val contacto = viva.contactos.firstOrNull { it.peerId == peerId } ?: return null
        return viva to contacto
    }

    /**
     * Sacar un contacto de su malla propia. Una malla APARTE, o una compartida en la que no queda
     * nadie más, se quita entera (en la radio si se puede). Si en la compartida quedan otros, solo
     * este contacto pasa al canal 0.
     */
    fun dejarMallaPropia(peerId: String, alHecho: (deshechaEnLaRadio: Boolean) -> Unit) {
        val propia = runCatching { propias.propiaDe(peerId) }.getOrNull() ?: return
        val otrosEnLa = engine.state.value.contacts.any {
            it.peerId != peerId && it.address != null && propias.canalAsignado(it.peerId) == propia.indice
        }
        // A separate mesh, or a shared one where this contact is alone, is removed whole.
        // Otherwise only this contact moves to channel 0, and `alHecho` receives true even though
        // nothing was sent to the radio.
        if (propia.malla.aparte || !otrosEnLa) {
            quitarMallaPropia(propia.indice, alHecho)
        } else {
            runCatching { propias.asignar(peerId, 0) }
            _estado.update { it.copy(cambio = it.cambio + 1) }
            alHecho(true)
        }
    }

    /** Quitar una malla propia, también del nodo si se puede; `alHecho` dice si se quitó en la radio. */
    fun quitarMallaPropia(indice: Int, alHecho: (enLaRadio: Boolean) -> Unit) {
        // `cambio` is bumped now and again when the node answers, so the screen repaints both
        // before and after the radio result.
        propias.quitarConNodo(indice) { enLaRadio ->
            alHecho(enLaRadio)
            _estado.update { it.copy(cambio = it.cambio + 1) }
        }
        _estado.update { it.copy(cambio = it.cambio + 1) }
    }

    /** Los contactos con dirección, como pares (peerId, nombre visible). */
    fun contactosParaRadio(): List<Pair<String, String>> =
        engine.state.value.contacts
            .filter { it.address != null }
            .map { it.peerId to (it.nombreVisible ?: it.name) }

    val cliente: ClienteMalla? get() = transporte.nodo

    /** El nodo MeshCore abierto ahora mismo, o null. */
    val nodoMeshCore: ClienteMeshCore? get() = transporte.nodoMeshCore

    fun arrancar() {
        mantenimiento()
    }

    /**
     * La región que corresponde al país del sistema, o null si no se sabe. Es solo una propuesta
     * que se enseña a la persona.
     */
    fun regionPropuesta(): Int? {
        val pais = paisDelSistema()?.takeIf { it.isNotBlank() } ?: return null
        return Meshtastic.regionDelPais(pais)
    }

    /** Cambiar la región (frecuencia) en el nodo; sin nodo responde false. */
    fun cambiarRegion(region: Int, alHecho: (Boolean) -> Unit) {
        // Without a client, the callback gets false immediately.
        cliente?.cambiarRegion(region, alHecho) ?: alHecho(false)
    }

    /** Apagar la posición en el nodo; sin nodo responde false. */
    fun apagarPosicion(alHecho: (Boolean) -> Unit) {
        cliente?.apagarPosicion(alHecho) ?: alHecho(false)
    }

    /** El nombre neutro del nodo, largo ("Nodo XXXX") y corto, sacado de su número. */
    fun nombreNeutro(): Pair<String, String> {
        val yo = cliente?.miNodo ?: 0L
        // The node number is shown as hex, keeping the last four digits. For example, 0x1A2B3C4D
        // gives "3c4d" and "Nodo 3c4d". Without a client the number is 0, which gives "0000".
        val corto = yo.toString(16).padStart(4, '0').takeLast(4)
        return "Nodo $corto" to corto
    }

    /** Ponerle el nombre neutro al nodo conectado; sin nodo responde false. */
    fun ponerNombreNeutro(alHecho: (Boolean) -> Unit) {
        val (largo, corto) = nombreNeutro()
        cliente?.ponerNombre(largo, corto, alHecho) ?: alHecho(false)
    }

    fun parar() {
        desconectar()
    }

    /**
     * Encender o apagar la malla. Apagarla corta la conexión, salvo con la pantalla de la malla
     * abierta; encenderla deja que el mantenimiento se encargue de conectar.
     */
    fun encender(si: Boolean) {
        runCatching { storage.setSetting(AJUSTE_ENCENDIDO, if (si) "1" else "0") }
        transporte.encendido = si
        _estado.update { it.copy(encendido = si) }
        // Switching off keeps the link while the mesh screen is open. Switching on calls
        // maintenance, which connects only if the retry gap allows it.
        if (si) mantenimiento() else if (!pantallaAbierta) desconectar()
    }

    /** Emparejar un nodo: se guarda y se conecta a él. */
    fun emparejar(nodo: NodoVisto) {
        runCatching {
            storage.setSetting(AJUSTE_NODO, nodo.direccion)
            storage.setSetting(AJUSTE_NOMBRE, nodo.nombre)
        }
        // Closes any pipe to the previous node before the new address is used.
        desconectar()
        _estado.update {
            it.copy(nodo = nodo.direccion, nombreNodo = nodo.nombre, conexion = Conexion.DESCONECTADO, encontrados = emptyList(), fallo = null)
        }
        ultimoIntentoMs = 0L
        conectar()
    }

    /** Olvidar el nodo emparejado. */
    fun olvidar() {
        desconectar()
        runCatching {
            storage.setSetting(AJUSTE_NODO, "")
            storage.setSetting(AJUSTE_NOMBRE, "")
        }
        _estado.update { it.copy(nodo = null, nombreNodo = null, conexion = Conexion.SIN_NODO, fallo = null) }
    }

    /** Buscar nodos en la red; los que aparecen van a `encontrados`. */
    fun buscar(segundos: Int = 12) {
        // A second search is ignored while one is running. Below, a node found again with the same
        // address is not added twice.
        if (_estado.value.buscando) return
        _estado.update { it.copy(buscando = true, encontrados = emptyList(), fallo = null) }
        buscarNodosMalla(segundos,
            alVisto = { direccion, nombre ->
                _estado.update { e ->
                    if (e.encontrados.any { it.direccion == direccion }) e
                    else e.copy(encontrados = e.encontrados + NodoVisto(direccion, nombre))
                }
            },
            alFin = { _estado.update { it.copy(buscando = false) } },
        )
    }

    // --- Conexión ---------------------------------------------------------

    /**
     * Conectar con el nodo emparejado, si no hay ya conexión ni intento en curso. Al abrirse, el
     * cliente se engancha al estado y al transporte antes de arrancarlo.
     */
    fun conectar() {
        val direccion = _estado.value.nodo ?: return
        // Returns early while an attempt is under way or the pipe is active, so two pipes to the
        // node are never opened.
        if (conectando) return
        if (tubo?.activo == true) return
        conectando = true
        conectandoDesdeMs = ahoraMs()
        ultimoIntentoMs = conectandoDesdeMs
        _estado.update { it.copy(conexion = Conexion.CONECTANDO, fallo = null) }

        // El cliente necesita el tubo para construirse: la caja lo guarda en cuanto existe, lo cree
        // primero `alListo` o el retorno de abrirTuboMalla, y `alMensaje` lo lee de ahí.
        val caja = arrayOfNulls<RadioMalla>(1)
        val t = abrirTuboMalla(
            direccion,
            alMensaje = { bytes -> caja[0]?.recibir(bytes) },
            alListo = { abierto ->
                val cliente = clienteDe(caja, abierto)
                conectando = false
                _estado.update { it.copy(conexion = Conexion.CONECTADO, fallo = null) }
                cliente.alListo = {
                    _estado.update { it.copy(conexion = Conexion.LISTO, cambio = it.cambio + 1) }
                    // Solo con MeshCore se reponen las mallas propias en el nodo.
                    if (cliente.red == RadioMalla.Red.MESHCORE) propias.reponerEnNodo()
                }
                cliente.alCambio = {
                    _estado.update { it.copy(cambio = it.cambio + 1) }
                }
                transporte.conectar(cliente)
                cliente.arrancar()
                Registro.i(TAG, "Nodo $direccion conectado; se pide su configuración")
            },
            alCaida = { motivo ->
                conectando = false
                if (tubo?.activo != true) {
                    _estado.update { it.copy(conexion = if (it.nodo == null) Conexion.SIN_NODO else Conexion.DESCONECTADO, fallo = motivo) }
                }
            },
        )
        // The pipe could not be opened, so no callback will clear `conectando`. It is cleared
        // here.
        if (t == null) {
            conectando = false
            _estado.update { it.copy(conexion = Conexion.DESCONECTADO, fallo = "no se pudo abrir $direccion") }
            return
        }
        tubo = t
        // Registers the client from the returned pipe as well. Whichever of this line and
        // `alListo` runs first creates the single RadioMalla in `caja`, and the other reuses
        // it, so `alMensaje` and the transport share one instance.
        clienteDe(caja, t)
    }

    /**
     * Returns the client already in the box, or builds one for `t` and stores it. The box never
     * holds two different clients.
     */
    private fun clienteDe(caja: Array<RadioMalla?>, t: TuboMalla): RadioMalla =
        caja[0] ?: RadioMalla.para(t).also { caja[0] = it }

    fun desconectar() {
        transporte.desconectar()
        tubo?.cerrar()
        // Clearing the pipe lets the next `conectar` or maintenance pass open a new one.
        tubo = null
        conectando = false
        _estado.update {
            it.copy(conexion = if (it.nodo == null) Conexion.SIN_NODO else Conexion.DESCONECTADO)
        }
    }

    /**
     * Se llama de vez en cuando: mantiene el transporte, corta un intento de conexión que tarda
     * demasiado y, si la conexión hace falta y se ha caído, vuelve a tocar al nodo.
     */
    fun mantenimiento() {
        transporte.mantenimiento()
        val e = _estado.value
        val ahora = ahoraMs()

        // The timeout counts from the start of the attempt. Clearing `conectando` and the pipe
        // lets this same pass retry: after more than 40 000 ms, `ahora - ultimoIntentoMs` is
        // already past the 20 000 ms gap, so `conectar()` below runs at once.
        if (conectando && ahora - conectandoDesdeMs > PLAZO_CONECTAR_MS) {
            conectando = false
            tubo?.cerrar()
            tubo = null
            _estado.update { it.copy(conexion = Conexion.DESCONECTADO, fallo = "el nodo no contestó") }
        }

        // The connection is wanted only with a paired node, and with the mesh switched on or its
        // screen open.
        val mantener = e.nodo != null && (e.encendido || pantallaAbierta)
        if (!mantener) return
        if (tubo?.activo == true || conectando) return
        // Attempts are spaced at least REINTENTO_MS from the start of the previous one. For
        // example, a start at 0 ms is not retried before 20 000 ms.
        if (ahora - ultimoIntentoMs < REINTENTO_MS) return
        conectar()
    }

    companion object {
        private const val TAG = "Malla"

        private const val AJUSTE_ENCENDIDO = "malla_encendida"
        private const val AJUSTE_CON = "malla_con_"
        private const val AJUSTE_NODO = "malla_nodo"
        private const val AJUSTE_NOMBRE = "malla_nodo_nombre"

        /** Cada cuánto se vuelve a tocar al nodo cuando se ha caído. */
        private const val REINTENTO_MS = 20_000L

        /** Lo que se espera a que el nodo conteste al conectar. */
        private const val PLAZO_CONECTAR_MS = 40_000L
    }
}
