package es.cynovex.p2pmsg.transport

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.Pestillo
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.comun.bloqueado
import es.cynovex.p2pmsg.comun.conjuntoConcurrente
import es.cynovex.p2pmsg.comun.mapaConcurrente
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Transporte en persona.
 *
 * Los medios de radio disponibles anuncian y ven sellos derivados de las claves de cada
 * contacto o invitación; cuando dos extremos se reconocen por el sello, abren un enlace
 * directo entre ellos. Es un `Transport` más: los sobres viajan por ese enlace.
 *
 * Los medios solo están encendidos mientras haya objetivos, y entre dos medios que lleguen
 * al mismo contacto se queda el de mayor prioridad.
 */
class TransporteCerca(
    /** Quién soy: desempata qué extremo inicia el enlace. */
    private val miPeerId: String,
    private val silencioLatidoMs: Long = SILENCIO_LATIDO_MS,
    private val silencioMuertoMs: Long = SILENCIO_MUERTO_MS
) : Transport, TransporteInvitaciones, AtiendeInvitaciones {

    /**
     * Un contacto o invitación al que buscar o esperar. Las claves se guardan
     * [CACHE_CLAVES_MS] ms para no pedírselas al proveedor en cada sello.
     */
    class Objetivo(
        private val proveedor: () -> Cerca.ClavesDelPar?,
        val direccion: String,
        val peerId: String?,
        val hastaMs: Long,
        val invitacion: Boolean,
        private val iniciarSiempre: Boolean,
        /** Si no es `null`, decidido: gana sobre cualquier regla. */
        private val inicia: Boolean? = null
    ) {
        /**
         * Read and written from several threads without a lock; two racing calls may both call the
         * provider, and the later write wins.
         */
        @Volatile
        private var cache: Pair<Long, Cerca.ClavesDelPar?>? = null

        fun claves(ahora: Long = ahoraMs()): Cerca.ClavesDelPar? {
            val c = cache
            // The range test also fails when the clock has gone backwards (negative difference),
            // forcing a refetch. Example: cached at 10_000; at 11_999 the cache is reused, at
            // 12_000 or at 9_000 the provider is asked again.
            if (c != null && ahora - c.first in 0 until CACHE_CLAVES_MS) return c.second
            // A throwing provider counts as null, and that null is cached too, so the provider is
            // retried only after CACHE_CLAVES_MS.
            val nuevas = runCatching { proveedor() }.getOrNull()
            cache = ahora to nuevas
            return nuevas
        }

        /** La clave (de las aceptadas) cuyo sello es [sello] en la emisión actual, o `null`. */
        fun claveDelSello(sello: ByteArray, ahora: Long): ByteArray? {
            val pareja = claves(ahora) ?: return null
            val aceptadas = pareja.aceptadas ?: return null
            return aceptadas.firstOrNull { clave ->
                Cerca.sellosEsperados(clave, ahora).any { it.contentEquals(sello) }
            }
        }

        /** ¿Anuncio yo el sello? Todos salvo la búsqueda de una invitación, que marca. */
        val anuncia: Boolean
            get() = !invitacion || !iniciarSiempre

        /** ¿Inicio yo el enlace? */
        fun debeIniciar(miPeerId: String): Boolean = when {
            // An explicit decision overrides both the invitation rule and the peerId tie-break.
            inicia != null -> inicia
            // En una invitación inicia quien la busca.
            invitacion -> iniciarSiempre
            // Without a peerId this side never dials; it only waits for the other end. Further
            // down, the string comparison picks exactly one dialer for two different ids, and
            // neither end dials when the ids are equal.
            peerId == null -> false
            // Desempate por peerId.
            else -> miPeerId < peerId
        }
    }

    /** Lo que [estado] expone a la interfaz. */
    data class ObjetivoUi(
        val peerId: String?,
        val direccion: String,
        val hastaMs: Long,
        val invitacion: Boolean
    )

    /** El estado entero del transporte, en una sola publicación. */
    data class Estado(
        val objetivos: List<ObjetivoUi> = emptyList(),
        /** Direcciones con un enlace abierto. */
        val enlaces: Set<String> = emptySet(),
        val sinMedio: Boolean = false,
        /** Clave = dirección: el medio por el que vive cada enlace. */
        val viaDe: Map<String, String> = emptyMap(),
        /** Nombres de todos los medios añadidos. */
        val medios: Set<String> = emptySet(),
        /** Los activados ahora mismo: los que están anunciándose. */
        val mediosEnMarcha: Set<String> = emptySet(),
        /** `null`, si no hay ningún medio desactivado a mano. */
        val soloMedios: Set<String>? = null,
        /** Clave = dirección: los enlaces cuyo otro extremo dice ser su Buzón. */
        val buzones: Set<String> = emptySet()
    )

    /**
     * One target per address; activating again replaces it.
     */
    private val objetivos = mapaConcurrente<String, Objetivo>()

    /** Clave = dirección del objetivo: el enlace vivo con ese contacto. */
    private val enlaces = mapaConcurrente<String, EnlaceVivo>()

    /** Direcciones con un intento de apertura en curso, para no abrir dos a la vez. */
    private val abriendo = conjuntoConcurrente<String>()

    private val medios = mutableListOf<MedioCerca>()

    /** Nombres de los medios que no han podido arrancar. */
    private val fallidos = conjuntoConcurrente<String>()

    /** Nombres de los medios que están anunciándose ahora mismo. */
    private val encendidos = conjuntoConcurrente<String>()

    /** Los medios que se dejan encender. `null` = todos. */
    @Volatile
    private var soloMedios: Set<String>? = null

    /** Ordena cada operación sobre los medios, por si dos hilos los piden a la vez. */
    private val cerrojo = Cerrojo()

    /** Un solo hilo abre los canales de los enlaces que iniciamos. */
    private val abridor = HiloUnico("cerca-abridor")

    /** Lee los saludos entrantes sin bloquear al abridor. */
    private val atendedor = HiloUnico("cerca-atendedor")

    private var numeroEnlace = 0

    @Volatile
    private var onMessage: ((ByteArray) -> Unit)? = null

    /** Avisa de cada enlace nuevo con la dirección del contacto. */
    @Volatile
    var alEnlazar: ((String) -> Unit)? = null

    /**
     * Intercepta un sobre que llegue por un enlace; devuelve `true` si se lo ha quedado.
     * Si no, el sobre va al receptor de mensajes.
     */
    @Volatile
    var alSobreDe: ((String, ByteArray) -> Boolean)? = null

    /** Recibe las tramas de datos de un enlace que se ha presentado como Buzón. */
    @Volatile
    var alSobreDeBuzon: ((ByteArray) -> Unit)? = null

    /** Recibe las tramas de sincronización del Buzón, con la dirección del enlace. */
    @Volatile
    var alTramaBuzon: ((String, ByteArray) -> Unit)? = null

    override var manejadorInvitaciones: ((ByteArray) -> ByteArray?)? = null

    /**
     * Manda una trama de tipo arbitrario por un enlace vivo. Devuelve `false` si ese enlace
     * no está abierto.
     */
    fun enviarTrama(direccion: String, tipo: Byte, carga: ByteArray): Boolean {
        val canal = enlaces[direccion] ?: return false
        return canal.enlace.abierto && canal.enlace.enviarTrama(tipo, carga)
    }

    /** ¿El otro extremo del enlace con ese contacto se ha presentado como su Buzón? */
    override fun esBuzon(address: String): Boolean {
        val vivo = enlaces[address] ?: return false
        return vivo.enlace.abierto && vivo.esBuzon
    }

    private val _estado = MutableStateFlow(Estado())
    private fun publicar() {
        val ahora = ahoraMs()
        val porVia = enlaces.filterValues { it.enlace.abierto }
        val usados = porVia.keys.toSet()
        val (permitidos, nombres) = cerrojo.bloqueado {
            mediosPermitidos() to medios.map { it.nombre }.toSet()
        }
        // "Sin medio" solo pesa cuando los medios se pidieron encender y no arranca ninguno.
        val sinMedio = mediosActivos && permitidos.isNotEmpty() &&
            permitidos.all { it.nombre in fallidos }
        val viaDe = porVia.mapValues { it.value.medio }
        val enMarcha = if (mediosActivos) {
            permitidos.map { it.nombre }.filterNot { it in fallidos }.toSet()
        } else emptySet()
        val buzones = enlaces.filterValues { it.enlace.abierto && it.esBuzon }.keys.toSet()
        _estado.value = Estado(
            objetivos.values.filter { it.hastaMs > ahora }
                .map { ObjetivoUi(it.peerId, it.direccion, it.hastaMs, it.invitacion) },
            usados, sinMedio, viaDe, nombres, enMarcha, soloMedios, buzones
        )
        // publicar also runs on link reader threads (type 5 frames), so alCambiar can be called
        // from any of them.
        alCambiar?.invoke()
    }
    val estado: StateFlow<Estado> = _estado.asStateFlow()

    /** Llamada al cambiar el estado publicado; al asignarla se publica al momento. */
    @Volatile
    var alCambiar: (() -> Unit)? = null
        set(value) {
            // Publishing on assignment hands the new listener the current state straight away.
            field = value
            publicar()
        }

    fun anadirMedio(medio: MedioCerca) {
        cerrojo.bloqueado {
            // `medios` is a plain list; additions happen under cerrojo.
            medios.add(medio)
            // Un medio que llega con los medios ya activos se enciende al momento si está permitido.
            if (mediosActivos && permitido(medio)) activarMedio(medio)
        }
        publicar()
    }

    /**
     * Qué medios se pueden encender; `null` los deja todos. Los demás se apagan al instante
     * y se cierran los enlaces que iban por ellos.
     */
    fun usarSoloMedios(nombres: Set<String>?) {
        // The links to close are only collected under cerrojo and closed afterwards. Each closed
        // link's reader ends in caido, which takes cerrojo itself.
        val aCerrar = cerrojo.bloqueado {
            soloMedios = nombres
            if (mediosActivos) {
                for (medio in medios) {
                    if (permitido(medio)) {
                        if (medio.nombre !in encendidos) activarMedio(medio)
                    } else if (medio.nombre in encendidos) {
                        runCatching { medio.desactivar() }
                        encendidos.remove(medio.nombre)
                        fallidos.remove(medio.nombre)
                    }
                }
            }
            // With no restriction every added medium counts, so no link is closed for its medium.
            val activas = nombres ?: medios.map { it.nombre }.toSet()
            enlaces.values.filter { it.medio !in activas }
        }
        aCerrar.forEach { it.enlace.cerrar() }
        publicar()
    }

    private fun permitido(medio: MedioCerca): Boolean = soloMedios?.contains(medio.nombre) ?: true

    private fun mediosPermitidos(): List<MedioCerca> = medios.filter { permitido(it) }

    /** Mayor número, medio preferido. */
    private fun prioridad(medio: String) = when (medio) {
        "red-local" -> 2
        "bluetooth-le" -> 1
        else -> 0
    }

    /** ¿Hay algún medio añadido? */
    val tieneMedios: Boolean
        get() = cerrojo.bloqueado { medios.isNotEmpty() }

    /** Si los medios están encendidos por haber objetivos. */
    @Volatile
    private var mediosActivos = false

    /** Enciende un medio; si falla, queda entre los [fallidos] y se registra. */
    private fun activarMedio(medio: MedioCerca) {
        runCatching {
            // Each callback carries the medium's name, which feeds viaDe and the priority checks.
            medio.activar(::anunciosAhora, { sello, abrir -> alVer(sello, medio.nombre, abrir) }, { canal -> alEntrante(canal, medio.nombre) })
        }.onSuccess {
            encendidos.add(medio.nombre)
            fallidos.remove(medio.nombre)
        }.onFailure {
            fallidos.add(medio.nombre)
            Registro.w(TAG, "No se pudo activar el medio ${medio.nombre}", it)
        }
    }

    private fun asegurarMedios() {
        cerrojo.bloqueado {
            // Only the first target starts the media. Later targets are picked up because the
            // media pull anunciosAhora themselves.
            if (!mediosActivos) {
                mediosActivos = true
                // Every fresh start gives previously failed media another try.
                fallidos.clear()
                mediosPermitidos().forEach { activarMedio(it) }
            }
        }
        publicar()
    }

    fun parar() {
        val vivos = cerrojo.bloqueado {
            objetivos.clear()
            // Solo se apaga lo que se encendió.
            if (mediosActivos) {
                mediosActivos = false
                // Each deactivation is wrapped so that one failing medium does not keep the others
                // on.
                medios.filter { it.nombre in encendidos }.forEach { runCatching { it.desactivar() } }
                encendidos.clear()
            }
            enlaces.values.toList()
        }
        vivos.forEach { it.enlace.cerrar() }
        publicar()
    }

    // ---- Objetivos ------------------------------------------------------------------------

    /** @param inicia si se sabe quién marca; si no, decide la regla de los peerId. */
    fun activarContacto(
        peerId: String,
        direccion: String,
        claves: () -> Cerca.ClavesDelPar?,
        hastaMs: Long,
        inicia: Boolean? = null
    ) {
        objetivos[direccion] = Objetivo(claves, direccion, peerId, hastaMs, invitacion = false, iniciarSiempre = false, inicia = inicia)
        asegurarMedios()
        publicar()
    }

    /** Variante con una clave fija. */
    fun activarContacto(peerId: String, direccion: String, clave: ByteArray, hastaMs: Long) {
        // Built once; every call of the provider returns the same pair.
        val fijas = Cerca.ClavesDelPar.solo(clave)
        activarContacto(peerId, direccion, { fijas }, hastaMs)
    }

    fun desactivarContacto(direccion: String) {
        objetivos.remove(direccion)
        enlaces[direccion]?.enlace?.cerrar()
        apagarSiNoQuedaNada()
        publicar()
    }

    /** Anuncia la invitación con la clave derivada de su id, y espera a quien la busque. */
    fun anunciarInvitacion(inviteId: String, hastaMs: Long) {
        val d = direccionDeInvitacion(inviteId)
        val pareja = Cerca.ClavesDelPar.solo(Cerca.claveDeInvitacion(inviteId))
        objetivos[d] = Objetivo({ pareja }, d, null, hastaMs, true, iniciarSiempre = false, inicia = null)
        asegurarMedios()
    }

    /** Localiza al invitador dialando los mismos sellos que él anuncia. */
    fun buscarInvitacion(inviteId: String, onionInvitador: String, hastaMs: Long) {
        val pareja = Cerca.ClavesDelPar.solo(Cerca.claveDeInvitacion(inviteId))
        // Keyed by the inviter's address, so the link lands directly where invitationFetch looks
        // for it.
        objetivos[onionInvitador] = Objetivo({ pareja }, onionInvitador, null, hastaMs, true, iniciarSiempre = true, inicia = null)
        asegurarMedios()
    }

    fun quitarInvitacion(inviteId: String) {
        val d = direccionDeInvitacion(inviteId)
        objetivos.remove(d)
        // Se cierra también el enlace de la invitación.
        enlaces[d]?.enlace?.cerrar()
        apagarSiNoQuedaNada()
    }

    /**
     * Reindexa el enlace vivo de una invitación bajo la dirección definitiva del contacto.
     *
     * @return `true` si el enlace pasó a vivir bajo [direccionContacto] y está abierto.
     */
    fun reasignarInvitacion(inviteId: String, direccionContacto: String): Boolean {
        val claveInvitacion = direccionDeInvitacion(inviteId)
        val eliminado = cerrojo.bloqueado {
            val e = enlaces.remove(claveInvitacion) ?: return false
            // Si hubiera un enlace previo bajo la nueva clave, se cierra.
            enlaces[direccionContacto]?.enlace?.cerrar()
            // The reader thread reads direccion for alSobreDe, alTramaBuzon and caido, so from now
            // on it reports under the contact address.
            e.direccion = direccionContacto
            enlaces[direccionContacto] = e
            e
        }
        // Dropping the invitation target stops its announcing and lets the media switch off. The
        // moved link still keeps that target as its `objetivo`, so registrar keeps treating it as
        // an invitation link.
        objetivos.remove(claveInvitacion)
        Registro.i(TAG, "Enlace de invitación ${inviteId.take(8)} ahora responde por ${direccionContacto.take(12)}")
        publicar()
        // Read after the lock is released, so the link may close between the move and this check.
        return eliminado.enlace.abierto
    }

    /** Sin objetivos no se anuncia nada y no queda en marcha el coste de una radio. */
    private fun apagarSiNoQuedaNada() = cerrojo.bloqueado {
        // Expired targets not yet swept still count as targets.
        if (mediosActivos && objetivos.isEmpty()) {
            mediosActivos = false
            medios.filter { it.nombre in encendidos }.forEach { runCatching { it.desactivar() } }
            encendidos.clear()
        }
    }

    fun objetivosActivos(): List<Objetivo> = objetivos.values.filter { it.hastaMs > ahoraMs() }

    /**
     * Unlike enlaceVivo, this includes links already closed whose caido has not run yet.
     */
    fun enlacesVivos() = enlaces.keys.toSet()

    /** ¿Hay un enlace abierto con esa dirección? */
    fun enlaceVivo(direccion: String) = enlaces[direccion]?.enlace?.abierto ?: false

    // ---- Mantenimiento --------------------------------------------------------------------

    /**
     * Cierra lo que ha caducado y vela los enlaces.
     *
     * Un enlace con tráfico no se toca. Solo se mira cuando calla: con latidos si lleva un
     * rato sin enviar, y con corte cuando se ha quedado mudo demasiado tiempo.
     */
    fun mantenimiento(ahora: Long = ahoraMs()) {
        var algo = false
        // Iterates over a copy, so removing entries during the pass is safe for the loop.
        objetivos.values.toList().forEach { o ->
            if (o.hastaMs <= ahora) {
                objetivos.remove(o.direccion)
                enlaces[o.direccion]?.enlace?.cerrar()
                algo = true
            }
        }
        enlaces.values.toList().forEach { e ->
            val callado = ahora - maxOf(e.ultimoTrafico, e.enlace.ultimaActividad)
            when {
                callado > silencioMuertoMs -> {
                    Registro.i(TAG, "Enlace con ${e.direccion.take(12)} mudo ${callado / 1000} s: se cierra")
                    e.enlace.cerrar()
                }
                // A link past the death threshold is closed, never sent a heartbeat. No heartbeat
                // is sent while a write is in progress.
                ahora - e.enlace.ultimoEnvio > silencioLatidoMs && !e.enlace.escribiendo -> e.enlace.latido()
            }
        }
        apagarSiNoQuedaNada()
        // Only expiry publishes here; closed links publish through caido.
        if (algo) publicar()
    }

    // ---- Transport ------------------------------------------------------------------------

    override fun listen(onMessage: (ByteArray) -> Unit) {
        this.onMessage = onMessage
    }

    override fun send(address: String, data: ByteArray): Boolean {
        val e = enlaces[address]?.enlace ?: return false
        // The link's open state is not checked here; the result of enviarSobre decides.
        return e.enviarSobre(data)
    }

    override fun myAddress(): String = ""

    /** Pide por el enlace vivo con [onion] y espera la respuesta hasta [PLAZO_PETICION_MS]. */
    override fun invitationFetch(onion: String, request: ByteArray): ByteArray? {
        val e = enlaces[onion] ?: return null
        // Blocks the caller for up to PLAZO_PETICION_MS.
        return e.pedir(request, PLAZO_PETICION_MS)
    }

    // ---- Los medios llaman aquí -----------------------------------------------------------

    /** Lo que tengo que ir mandando para que me vean. */
    fun anunciosAhora(): List<ByteArray> {
        val ahora = ahoraMs()
        return objetivos.values
            .filter { it.anuncia && it.hastaMs > ahora }
            .mapNotNull { o -> o.claves(ahora)?.let { Cerca.selloActual(it.anuncio, ahora) } }
    }

    private fun objetivoDelSello(sello: ByteArray): Pair<Objetivo, ByteArray>? {
        val ahora = ahoraMs()
        // The first matching live target wins.
        for (o in objetivos.values) {
            if (o.hastaMs <= ahora) continue
            val clave = o.claveDelSello(sello, ahora) ?: continue
            return o to clave
        }
        return null
    }

    private fun alVer(sello: ByteArray, medio: String, abrir: () -> CanalCerca?) {
        val (objetivo, clave) = objetivoDelSello(sello) ?: return
        if (!objetivo.debeIniciar(miPeerId)) return
        val vivo = enlaces[objetivo.direccion]
        // Equal or lower priority than the open link means no second channel. Unknown medium names
        // rank 0. A higher-priority medium may still dial, and registrar then replaces the older
        // link.
        if (vivo?.enlace?.abierto == true && prioridad(medio) <= prioridad(vivo.medio)) return
        // At most one opening attempt per address; the entry is released in the `finally` on the
        // abridor thread.
        if (!abriendo.add(objetivo.direccion)) return

        abridor.ejecutar {
            try {
                // Otro medio pudo enlazar entretanto: se vuelve a mirar antes de abrir.
                val ahora = enlaces[objetivo.direccion]
                // Re-checked on the abridor thread because another medium may have registered a
                // link since the sighting.
                if (ahora?.enlace?.abierto == true && prioridad(medio) <= prioridad(ahora.medio)) return@ejecutar
                // A failed or null open is dropped silently; the next sighting of the seal tries
                // again.
                val canal = runCatching { abrir() }.getOrNull() ?: return@ejecutar
                val enlace = EnlaceCerca(canal, clave, iniciador = true)
                if (enlace.apretar(Cerca.selloActual(clave, ahoraMs()))) registrar(objetivo, enlace, medio)
            } finally {
                abriendo.remove(objetivo.direccion)
            }
        }
    }

    private fun alEntrante(canal: CanalCerca, medio: String) {
        atendedor.ejecutar {
            // No readable greeting: the attempt ends here.
            val saludo = EnlaceCerca.leerSaludo(canal) ?: return@ejecutar
            val (objetivo, clave) = objetivoDelSello(saludo.sello) ?: run {
                // No es de nadie que espere: se cierra sin respuesta.
                runCatching { canal.cerrar() }
                return@ejecutar
            }
            val enlace = EnlaceCerca(canal, clave, iniciador = false)
            if (enlace.responder(saludo)) registrar(objetivo, enlace, medio)
        }
    }

    /** Guarda el enlace nuevo, salvo que ya haya uno abierto que deba mandar. */
    private fun registrar(objetivo: Objetivo, enlace: EnlaceCerca, medio: String) {
        // Rules when an open link already exists: a contact link beats an invitation link, and a
        // lower-priority medium loses. Otherwise the newcomer replaces the old one. Example: open
        // on "bluetooth-le" (1), new on "red-local" (2), so the old one is closed. `return` inside
        // the lock leaves registrar without publishing.
        val vivo = cerrojo.bloqueado {
            val anterior = enlaces[objetivo.direccion]
            if (anterior?.enlace?.abierto == true) {
                // Un enlace de contacto no cede ante uno de invitación, ni ante un medio de
                // menor prioridad.
                if (objetivo.invitacion && !anterior.objetivo.invitacion) {
                    enlace.cerrar()
                    return
                }
                if (prioridad(medio) < prioridad(anterior.medio)) {
                    enlace.cerrar()
                    return
                }
                // The reader of the old link ends in caido, which needs cerrojo. It therefore runs
                // after the new entry is stored, finds a different object and leaves the entry in
                // place.
                anterior.enlace.cerrar()
            }
            // numeroEnlace only changes under cerrojo, so every reader thread gets its own name.
            val e = EnlaceVivo(objetivo.direccion, enlace, objetivo, ++numeroEnlace, medio)
            enlaces[objetivo.direccion] = e
            e
        }
        Registro.i(TAG, "Enlace en persona con ${objetivo.direccion.take(12)} por $medio (${enlace.descripcion})")
        // The reader starts only after the link is in the map, so caido can find it.
        vivo.arrancar()
        publicar()
        // Callback failures are logged and never undo the link.
        runCatching { alEnlazar?.invoke(objetivo.direccion) }
            .onFailure { Registro.w(TAG, "Fallo al avisar de un enlace nuevo", it) }
    }

    private fun caido(vivo: EnlaceVivo) {
        val quedo = cerrojo.bloqueado {
            // Identity check. A link that was replaced or moved must not remove whoever now holds
            // its address.
            if (enlaces[vivo.direccion] !== vivo) false
            else { enlaces.remove(vivo.direccion); true }
        }
        if (quedo) {
            Registro.i(TAG, "Enlace en persona con ${vivo.direccion.take(12)} caído")
            publicar()
        }
    }

    /** Un enlace abierto, con su propio hilo lector. */
    private inner class EnlaceVivo(
        @Volatile var direccion: String,
        val enlace: EnlaceCerca,
        val objetivo: Objetivo,
        numero: Int,
        val medio: String
    ) {
        // Su propio hilo: la lectura es bloqueante y no se reparte.
        val hilo = HiloUnico("cerca-enlace-$numero")

        /**
         * Starts at creation, so a new link is not judged silent before its first frame.
         */
        @Volatile
        var ultimoTrafico = ahoraMs()

        /** El Buzón se presenta con una trama de tipo 5. */
        @Volatile
        var esBuzon: Boolean = false

        /** Dónde deja su respuesta el hilo lector para el que pidió por este enlace. */
        @Volatile
        private var respuesta: ByteArray? = null

        @Volatile
        private var esperando: Pestillo? = null

        fun arrancar() {
            hilo.ejecutar {
                try {
                    bucle()
                } finally {
                    // Sea por muerte, por relevo o por cierre limpio, el enlace deja
                    // de existir y quien miraba por él tiene que enterarse.
                    this@TransporteCerca.caido(this)
                    runCatching { hilo.apagar() }
                }
            }
        }

        private fun bucle() {
            while (true) {
                // `null` ends the loop; the `finally` in arrancar then removes the link.
                val trama = enlace.recibir() ?: return
                ultimoTrafico = ahoraMs()
                when (trama.tipo) {
                    // Sobre
                    EnlaceCerca.TIPO_SOBRE -> {
                        // El interceptor puede quedarse el sobre.
                        val interceptado = runCatching { alSobreDe?.invoke(direccion, trama.carga) }.getOrDefault(false)
                        // Only an explicit `true` consumes the envelope. A missing or failing
                        // interceptor passes it on.
                        if (interceptado == true) continue
                        val receptor = onMessage
                        if (receptor == null) {
                            Registro.w(TAG, "Sobre por ${enlace.descripcion} sin nadie que escuche: se descarta")
                        } else {
                            runCatching { receptor(trama.carga) }
                                .onFailure { Registro.w(TAG, "El receptor falló con un sobre de ${enlace.descripcion}", it) }
                        }
                    }
                    // Petición
                    EnlaceCerca.TIPO_PETICION -> {
                        // Se contesta siempre; sin manejador o si falla, con una respuesta vacía.
                        val contestar = manejadorInvitaciones
                        val respuesta = runCatching { contestar?.invoke(trama.carga) }.getOrNull()
                        // Always replies, so the asking side is not left waiting for the full
                        // timeout. pedir turns the empty reply into `null`.
                        enlace.enviarRespuesta(respuesta ?: ByteArray(0))
                    }
                    // Respuesta
                    EnlaceCerca.TIPO_RESPUESTA -> {
                        // The reply is stored before the latch opens, so the waiter reads it. A
                        // reply with no waiter just overwrites the slot.
                        respuesta = trama.carga
                        esperando?.abrir()
                    }
                    // Solo cuenta como tráfico.
                    EnlaceCerca.TIPO_LATIDO -> {}
                    // El otro extremo se presenta como Buzón.
                    EnlaceCerca.TIPO_SOY_BUZON -> {
                        // Once set, it stays set for the life of the link.
                        esBuzon = true
                        Registro.i(TAG, "${direccion.take(12)} es el Buzón de ese contacto")
                        publicar()
                    }
                    // Datos del Buzón
                    EnlaceCerca.TIPO_SOBRE_BUZON -> {
                        // Solo se aceptan de un enlace que se presentó como Buzón.
                        if (esBuzon) runCatching { alSobreDeBuzon?.invoke(trama.carga) }
                            .onFailure { Registro.w(TAG, "No se pudo abrir un sobre del Buzón", it) }
                    }
                    // Sincronización del Buzón
                    EnlaceCerca.TIPO_BUZON_SYNC -> {
                        // Unlike type 6, these frames are passed on whether or not the link
                        // presented itself as Buzón.
                        runCatching { alTramaBuzon?.invoke(direccion, trama.carga) }
                            .onFailure { Registro.w(TAG, "Trama de sincronización del Buzón fallida", it) }
                    }
                    else -> Registro.w(TAG, "Trama de tipo ${trama.tipo} por ${enlace.descripcion}: se ignora")
                }
            }
        }

        /** Pide por este mismo enlace y espera la respuesta, sin acuse. */
        fun pedir(peticion: ByteArray, plazoMs: Long): ByteArray? {
            val pestillo = Pestillo(1)
            // Cleared and armed before sending, so a fast reply is not lost. A link holds one
            // pending request; a second pedir replaces the first one's latch.
            respuesta = null
            esperando = pestillo
            return try {
                if (!enlace.enviarPeticion(peticion)) null
                else if (!pestillo.esperar(plazoMs)) null
                else respuesta?.takeIf { it.isNotEmpty() }
            } finally {
                esperando = null
            }
        }
    }

    companion object {
        private const val TAG = "TransporteCerca"

        const val CACHE_CLAVES_MS = 2_000L

        /**
         * The prefix keeps invitation entries apart from contact addresses in the same maps.
         */
        fun direccionDeInvitacion(inviteId: String) = "invitacion:$inviteId"

        const val PLAZO_PETICION_MS = 20_000L

        const val SILENCIO_LATIDO_MS = 30_000L

        const val SILENCIO_MUERTO_MS = 120_000L
    }
}
