package es.cynovex.privchat.malla

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.Pestillo
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.comun.bloqueado
import es.cynovex.p2pmsg.comun.mapaConcurrente
import es.cynovex.p2pmsg.transport.Cerca
import es.cynovex.p2pmsg.transport.Transport

import kotlin.collections.ArrayDeque

/**
 * Un [Transport] por radio. Toma sobres ya cifrados del motor, los trocea,
 * los emite por la malla y le entrega al motor los sobres que rehace con lo
 * que oye.
 *
 * 1) EMITIR. Por una cola, con un tope de aire por hora: el menor entre
 *    [TOPE_CORTESIA_POR_MIL] y el límite del nodo. Si el nodo avisa de que
 *    se ha pasado del límite, no se le pasa nada durante [frenoMs].
 *
 * 2) OÍR. Cada trama se prueba contra los sellos esperados de mis contactos.
 *    Las que no son de ninguno se cuentan y se avisa de vez en cuando; las
 *    mías se acumulan hasta rehacer el sobre, que se entrega al motor.
 *
 * 3) PEDIR LO QUE FALTA. Si a un sobre le faltan trozos, se piden con una
 *    trama FALTAN, y quien la recibe reenvía solo esos trozos.
 */
class TransporteMalla(private val miPeerId: String) : Transport {

    /**
     * Un interlocutor con el que hay radio. Sus claves se leen en cada uso,
     * a través de [claves].
     *
     * @property canal el canal por el que se le emite.
     */
    class Contacto(
        val peerId: String,
        val direccion: String,
        val claves: () -> Cerca.ClavesDelPar?,
        val canal: Int = 0,
    )

    /** Una trama en cola para emitir, con su contacto y su canal. */
    private class Pendiente(
        val contacto: Contacto,
        val trama: TramaMalla.Trama,
        val canal: Int,
    )

    /** Un sobre ya emitido por mí, por si piden que se repita lo que le falte. */
    private class Emitido(
        val contacto: Contacto,
        val sobre: TramaMalla.SobreTroceado,
        val cuandoMs: Long,
        val datos: ByteArray,
    )

    /** Un sobre a medio rehacer y el contacto a quien se piden los trozos que falten. */
    private class Rehacer(
        val contacto: Contacto,
        val r: TramaMalla.Rehaciendo,
    )

    private companion object {
        const val TAG = "TransporteMalla"

        /** Tope propio de aire, por mil de la hora; se usa el menor entre
         *  este y el que consiente el nodo. */
        const val TOPE_CORTESIA_POR_MIL = 100
        /** Pausa entre comprobaciones del aviso de cola. */
        const val ESPACIO_ENTRE_TRAMAS_MS = 150L
        /** Hasta cuándo espero el aviso de cola antes de seguir. */
        const val ESPERA_AVISO_COLA_MS = 25_000L
        /** Cuántas veces se pide lo que le falta a un mismo sobre. */
        const val RONDAS_FALTAN = 2
        /** Sello vacío: el de verdad se pone al emitir (ver [sellar]). */
        val SIN_SELLO = ByteArray(TramaMalla.SELLO_BYTES)

        /** Ocupación del canal por debajo de la cual lo que el nodo repite
         *  cuenta también contra mi tope de aire. */
        const val OCUPACION_PARA_REPETIR = 0.25
        /** Cuánto se guarda lo que se está rehaciendo, por si nunca se
         *  completa, y lo ya entregado. */
        const val OLVIDAR_MS = 5 * 60_000L
        /** Ventana en la que un sobre idéntico al mismo destino no se vuelve a emitir. */
        const val REEMISION_MS = 10 * 60_000L
        /** Cuánto se guarda lo emitido, por si piden lo que falta. */
        const val OLVIDAR_EMITIDOS_MS = 10 * 60_000L
    }

    // El transporte no distingue Meshtastic de MeshCore: trabaja con
    // cualquier RadioMalla.

    /** La radio, sea del protocolo que sea. */
    val radio: RadioMalla? get() = cliente

    /** La radio si es un nodo Meshtastic. */
    val nodo: ClienteMalla? get() = cliente as? ClienteMalla

    /** La radio si es un nodo MeshCore. */
    val nodoMeshCore: ClienteMeshCore? get() = cliente as? ClienteMeshCore

    val nodoConectado: Boolean get() = cliente?.activo ?: false

    val nodoListo: Boolean get() = cliente?.let { it.activo && it.listo } ?: false

    val nodoPuedeEmitir: Boolean get() = cliente?.puedeEmitir ?: false

    /** La región del nodo Meshtastic, o 0 si no la hay. */
    val region: Int get() = nodo?.lora?.region ?: 0

    @Volatile var contactos: () -> List<Contacto> = { emptyList() }

    /** Filtro por peerId: solo se emite a los contactos para los que
     *  devuelve true. */
    @Volatile var soloCon: (String) -> Boolean = { true }

    /** Con la malla apagada no se emite nada. */
    @Volatile var encendido = false

    /** Se avisa con el peerId de cada contacto del que se oye una trama. */
    @Volatile var alContactoOido: ((String) -> Unit)? = null

    /** Se avisa con el peerId y el canal por el que se le ha oído. */
    @Volatile var alOidoEnCanal: ((contactoPeerId: String, canal: Int) -> Unit)? = null

    /** Cuánto se espera sin trozos nuevos antes de pedir lo que le falta a un sobre. */
    internal var esperaFaltanMs: Long = 60_000L

    @Volatile private var cliente: RadioMalla? = null

    /** A quién se entregan los sobres rehechos. */
    @Volatile private var onMessage: ((ByteArray) -> Unit)? = null

    /** Lo último oído de un contacto: (peerId, nodo, snr). */
    @Volatile var ultimoOido: Triple<String, Long, Float>? = null
        private set

    /** Guarda la cola, lo anotado al aire y lo oído. */
    private val cerrojo = Cerrojo()
    private val pendientes = ArrayDeque<Pendiente>()   // lo que falta por emitir
    /** El reloj en ms. */
    internal var reloj: () -> Long = { ahoraMs() }
    private val emisor = HiloUnico("malla-emisor")
    /** Lo anotado al aire en la última hora: (cuándo, ms). */
    private val aire = ArrayDeque<Pair<Long, Double>>()
    /** Lo que oigo a otros al aire: (cuándo, ms). Se recorta al último minuto. */
    private val oido = ArrayDeque<Pair<Long, Double>>()
    @Volatile private var bombeando = false
    /** El freno: si la radio da el error 9 (límite de emisión), no se le
     *  pasa nada hasta esta hora. */
    @Volatile private var frenadoHastaMs = 0L
    internal var frenoMs: Long = 60_000L

    /** Lo que he emitido, por si piden que se repita lo que falte. */
    private val emitidos = mapaConcurrente<String, Emitido>()
    /** Lo que está a medio rehacer. */
    private val rehaciendo = mapaConcurrente<String, Rehacer>()
    /** Lo ya entregado al motor, para no repetirlo si llega un trozo más. */
    private val completados = mapaConcurrente<String, Long>()
    // Tiempos de la malla por (contacto, canal).
    private val oidoEnCanal = mapaConcurrente<String, Long>()       // "peer:canal" → último que me oyó
    private val sinRespuesta = mapaConcurrente<String, Long>()      // primer envío sin que me oiga

    /** Conecta con la radio (cerrando la anterior) y engancha sus avisos;
     *  en cuanto esté lista, se empieza a emitir. */
    fun conectar(c: RadioMalla) {
        // The previous radio is closed before the new one replaces it, so two radios never deliver
        // frames at the same time.
        cliente?.cerrar()
        cliente = c
        c.alTrama = { carga, nodo, snr, _, canal -> alTrama(carga, nodo, snr, canal) }
        // Lo que el nodo repite de otros también pesa al aire: es la
        // ocupación real del canal.
        c.alRepetido = { bytes ->
            val ahora = reloj()
            val ms = TiempoDeAire.ms(16 + bytes, c.modem())
            // Con el canal poco ocupado, la repetición cuenta también contra mi tope.
            val repite = ocupacionCanal(ahora) < OCUPACION_PARA_REPETIR
            cerrojo.bloqueado { oido.addLast(ahora to ms) }
            if (repite) anotarAire(ahora, ms)
        }
        c.alError = { codigo, _ ->
            // 9 = me he pasado del límite de emisión: se le deja en paz.
            if (codigo == Meshtastic.ERROR_LIMITE_EMISION) {
                // Every error 9 pushes the brake out to `frenoMs` from now, even if a brake is
                // already active.
                frenadoHastaMs = reloj() + frenoMs
                Registro.w(TAG, "El nodo ha frenado por el límite de emisión: no se le pasa nada en ${frenoMs / 1000} s")
            }
        }
        // Al estar lista la radio se empieza a emitir, encadenado con el
        // aviso que ya tuviera.
        val antes = c.alListo
        // The listener that was already set runs first, then pumping starts. Replacing it without
        // chaining would silence the earlier listener.
        c.alListo = {
            antes?.invoke()
            bombear()
        }
    }

    fun desconectar() {
        cliente?.cerrar()
        cliente = null
    }

    // ── Transport ──────────────────────────────────────────────────────

    override fun listen(onMessage: (ByteArray) -> Unit) {
        this.onMessage = onMessage
    }

    override fun myAddress(): String = ""   // la malla no tiene dirección propia

    /** La malla no emite relleno. */
    override fun enviarRelleno(address: String, data: ByteArray): Boolean = false

    override fun send(address: String, data: ByteArray): Boolean {
        if (!encendido || !nodoPuedeEmitir) return false
        // La carga máxima la pone cada radio; sin radio, 224.
        val datosMax = TramaMalla.datosPorTrozo(cliente?.cargaMaxima ?: Meshtastic.CARGA_MAXIMA)
        // Anything larger than the most that can be split into pieces of `datosMax` is rejected
        // before queuing.
        if (data.size > TramaMalla.sobreMax(datosMax)) return false
        val contacto = contactos().firstOrNull { it.direccion == address } ?: return false
        // Solo a quien el filtro deja.
        if (!soloCon(contacto.peerId)) return false
        // The keys are checked before anything is queued. They are read again when sealing, and a
        // frame whose keys fail at that point is dropped.
        runCatching { contacto.claves() }.getOrNull() ?: return false

        // Un sobre idéntico al mismo destino dentro de la ventana de
        // re-emisión no se vuelve a emitir (si falta algo, llega por
        // FALTAN, no por aquí).
        val ahora = reloj()
        // This finds an identical envelope sent to the same address within `REEMISION_MS`. It
        // returns true so the caller treats the envelope as sent; lost pieces are recovered only
        // through FALTAN.
        val reciente = emitidos.values.firstOrNull {
            it.contacto.direccion == address && ahora - it.cuandoMs < REEMISION_MS &&
                it.datos.contentEquals(data)
        }
        if (reciente != null) {
            Registro.i(TAG, "Sobre de ${data.size} B a ${contacto.peerId.take(8)} ya emitido hace ${(ahora - reciente.cuandoMs) / 1000} s: no se repite")
            return true
        }
        val sobre = TramaMalla.trocear(data, SIN_SELLO, datosMax = datosMax)
        // This entry is keyed by peerId plus envelope id. It is what `faltan` looks up to resend
        // pieces; without it a FALTAN request is ignored.
        emitidos[clave(contacto.peerId, sobre.id)] = Emitido(contacto, sobre, ahora, data)

        val tramas = sobre.tramas.map { TramaMalla.decodificar(it)!! }
        encolar(contacto, tramas, contacto.canal)
        Registro.i(TAG, "Sobre de ${data.size} B a ${contacto.peerId.take(8)} troceado en ${sobre.total} (${sobre.necesarios} + paridad)")
        return true
    }

    private fun encolar(contacto: Contacto, tramas: List<TramaMalla.Trama>, canal: Int) {
        cerrojo.bloqueado { pendientes.addAll(tramas.map { Pendiente(contacto, it, canal) }) }
        bombear()
    }

    /**
     * Sella el trozo con el anuncio de la época actual del destinatario.
     * Si sus claves no se pueden leer, devuelve null.
     */
    private fun sellar(p: Pendiente, ahora: Long): ByteArray? {
        val par = runCatching { p.contacto.claves() }.getOrNull() ?: return null
        val t = p.trama
        return TramaMalla.codificar(
            TramaMalla.Trama(
                t.tipo, TramaMalla.sello8Actual(par.anuncio, ahora), t.id, t.largo,
                t.total, t.necesarios, t.indice, t.datos,
            ),
        )
    }

    // ── La cortesía con el aire ────────────────────────────────────────

    /** Tope propio en ms de aire por hora: el menor entre mi cortesía y lo
     *  que el nodo consiente. */
    private fun topeAireMs(): Double {
        // If the node gives no limit, the limit for the Meshtastic region is used. Example: a node
        // that allows 10 per mil gives 36,000 ms per hour, below the 100 per mil courtesy cap.
        val mio = minOf(TOPE_CORTESIA_POR_MIL, cliente?.limiteDeEmisionPorMil ?: Meshtastic.limiteDeEmisionPorMil(region))
        return 3_600_000.0 * mio / 1000.0
    }

    /** Los ms al aire anotados en la última hora. */
    private fun aireUsadoMs(ahora: Long): Double {
        return cerrojo.bloqueado {
            // Records are appended in time order, so trimming from the front until an entry is
            // inside the hour removes every stale one.
            while (aire.isNotEmpty() && aire.first().first < ahora - 3_600_000L) aire.removeFirst()
            aire.sumOf { it.second }
        }
    }

    /** Lo que llevo: (ms usados, ms de mi tope de cortesía). Para mostrarlo. */
    fun aire(): Pair<Double, Double> = aireUsadoMs(reloj()) to topeAireMs()

    private fun anotarAire(cuando: Long, ms: Double) {
        cerrojo.bloqueado { aire.addLast(cuando to ms) }
    }

    /** Ocupación del canal en el último minuto: lo oído a otros más lo
     *  mío, como fracción del minuto. */
    fun ocupacionCanal(ahora: Long = reloj()): Double {
        return cerrojo.bloqueado {
            // `oido` is trimmed to one minute, but `aire` is only filtered here because it must
            // keep the full hour for the budget. Example: 9,000 ms heard plus 6,000 ms mine gives
            // 15,000 / 60,000 = 0.25.
            while (oido.isNotEmpty() && oido.first().first < ahora - 60_000L) oido.removeFirst()
            val oidoMin = oido.sumOf { it.second }
            // Mis propias (aire) del último minuto, para sumarlas al total.
            val mias = aire.filter { it.first >= ahora - 60_000L }.sumOf { it.second }
            (oidoMin + mias) / 60_000.0
        }
    }

    // ── Emisión ────────────────────────────────────────────────────────

    private fun bombear() {
        // Only one pump loop runs at a time; a call made while it runs returns here, and the
        // `finally` block starts a new loop if the queue still holds frames.
        if (bombeando) return
        bombeando = true
        emisor.ejecutar {
            try {
                while (true) {
                    val c = cliente
                    // The head is only read, not removed. It is taken off the queue only after
                    // `emitir` returns a nonzero id, so a failed attempt leaves the same frame
                    // first in line.
                    val p = cerrojo.bloqueado { pendientes.firstOrNull() }
                    if (p == null || c == null || !c.puedeEmitir) break  // nada por salir o nadie que emita

                    // El freno de seguridad: si la radio me ha cortado, no le
                    // mando NADA mientras dure el silencio.
                    val ahora = reloj()
                    // While the node's brake is on, the loop sleeps at most 5 s and at least 100
                    // ms per turn. It then checks again, so a new error 9 or a disconnect is seen
                    // during a 60 s brake.
                    if (ahora < frenadoHastaMs) {
                        dormir((minOf(frenadoHastaMs - ahora, 5_000L)).coerceAtLeast(100))
                        continue
                    }

                    // The seal is added here, at send time, not when the frame is queued. A frame
                    // that waits across an epoch change therefore leaves with the recipient's
                    // current seal, and a retry after a failed `emitir` is sealed again.
                    val trama = sellar(p, ahora)
                    if (trama == null) {
                        // Sin sus claves ese trozo no sale: se descarta.
                        cerrojo.bloqueado { pendientes.removeFirstOrNull() }
                        continue
                    }
                    val canal = p.canal

                    // CORTESÍA CON MI TOPE: antes de sacar nada, que me
                    // quepan los ms. Si no, espero a que caduquen los más
                    // viejos (los de más de una hora).
                    val msTrama = TiempoDeAire.msDeTrama(trama.size, c.modem())
                    val usado = aireUsadoMs(ahora)
                    // The next frame must fit inside the hourly budget together with what is
                    // already recorded. With 100 per mil the budget is 3,600,000 × 100 / 1000 =
                    // 360,000 ms of air per hour.
                    if (usado + msTrama > topeAireMs()) {
                        val masViejo = cerrojo.bloqueado { aire.firstOrNull()?.first }
                        if (masViejo != null) {
                            // This waits until the oldest record leaves the one-hour window, kept
                            // between 1 and 60 s. If the oldest was sent 59 min 30 s ago, the wait
                            // is 30 s. If it has already expired, the wait is 1 s and the check
                            // runs again.
                            val espera = (masViejo + 3_600_000L - ahora).coerceIn(1_000L, 60_000L)
                            Registro.i(TAG, "Al tope de aire (${usado.toInt()} ms de ${topeAireMs().toInt()}): se espera ${espera / 1000} s")
                            dormir(espera)
                            continue
                        }
                        // An empty record with no room means this frame alone is over the budget.
                        // Waiting would never make room, so the frame is dropped.
                        cerrojo.bloqueado { pendientes.removeFirstOrNull() }
                        Registro.w(TAG, "Trozo de ${msTrama.toInt()} ms por encima del tope de aire (${topeAireMs().toInt()} ms): se descarta")
                        continue   // nada anotado que caduque: no hay a qué esperar
                    }

                    // Sin huecos en la cola del nodo, se espera y se recomprueba.
                    if (c.huecosEnCola == 0) {
                        dormir(500)
                        continue
                    }
                    // The counter is read before `emitir`, so a queue notice that arrives before
                    // the wait loop starts still ends the wait.
                    val testigo = c.avisosDeCola
                    val id = c.emitir(trama, canal, prioridad = Meshtastic.PRIORIDAD_NORMAL)
                    if (id == 0L) {
                        dormir(500)
                        continue
                    }
                    // Ha salido: se quita de la cola y se anota al aire.
                    cerrojo.bloqueado { pendientes.removeFirstOrNull(); aire.addLast(ahora to msTrama) }
                    // Anoto el primer envío por este canal sin que me haya oído.
                    sinRespuesta.getOrPut("${p.contacto.peerId}:$canal") { ahora }

                    // Espero el aviso de cola o, como mucho, ESPERA_AVISO_COLA_MS,
                    // mientras el nodo siga activo.
                    val desde = reloj()
                    // This waits for the queue notice in 150 ms steps, for at most 25 s, and stops
                    // early if the node goes inactive. A missed notice costs at most 25 s per
                    // frame.
                    while (c.avisosDeCola == testigo && reloj() - desde < ESPERA_AVISO_COLA_MS && c.activo) {
                        dormir(ESPACIO_ENTRE_TRAMAS_MS)
                    }
                }
            } finally {
                // Se suelta la marca de bombeo pase lo que pase; si queda
                // cola y se puede emitir, se vuelve a bombear.
                bombeando = false
                // This catches frames queued while `bombeando` was still true, because those
                // `encolar` calls returned without starting a loop.
                val hayMas = cerrojo.bloqueado { pendientes.isNotEmpty() }
                if (hayMas && cliente?.puedeEmitir == true) bombear()
            }
        }
    }

    private fun dormir(ms: Long) { Pestillo(1).esperar(ms) }

    // ── Escucha ────────────────────────────────────────────────────────

    private fun clave(peerId: String, id: Int) = "$peerId:${id.toString(16)}"

    /**
     * ¿De cuál de mis contactos es el sello de esta trama? Se prueba con
     * los sellos esperados de cada clave aceptada de cada contacto.
     */
    private fun contactoDelSello(sello: ByteArray, ahora: Long): Contacto? =
        contactos().firstOrNull { c ->
            val par = runCatching { c.claves() }.getOrNull() ?: return@firstOrNull false
            // Every accepted key of every contact is tried against every seal expected at `ahora`,
            // and the first contact that matches wins. The cost grows with contacts × keys.
            par.aceptadas.any { j -> TramaMalla.sellos8Esperados(j, ahora).any { it.contentEquals(sello) } }
        }

    // Cuántos trozos oigo sin reconocerles el sello: de ahí se ve que hay
    // radio, o que las claves del par no casan.
    private var desconocidas = 0
    private var desconocidasDichasMs = 0L

    /**
     * Trama oída por la radio. Si el sello es de uno de mis contactos, es
     * una trama MÍA: se archiva y, si completa un sobre, se pasa al motor.
     */
    private fun alTrama(carga: ByteArray, nodo: Long, snr: Float, canal: Int) {
        // An undecodable payload is dropped without counting it as an unknown seal.
        val t = TramaMalla.decodificar(carga) ?: return
        val ahora = reloj()
        val contacto = contactoDelSello(t.sello, ahora)
        if (contacto == null) {
            // Sello que no es de ningún contacto: se cuenta y se avisa de
            // vez en cuando, no uno a uno.
            anotarDesconocida(ahora)
            return
        }
        // Con quién tengo radio, por qué canal me oye (el de la trama) y cuándo.
        ultimoOido = Triple(contacto.peerId, nodo, snr)
        "${contacto.peerId}:$canal".let { k ->
            oidoEnCanal[k] = ahora
            sinRespuesta.remove(k)     // me oyó: ya no está sin respuesta
        }
        // Se avisa de que se le ha oído; un fallo del aviso no corta la escucha.
        runCatching { alContactoOido?.invoke(contacto.peerId) }
        // Y por qué canal me oye.
        runCatching { alOidoEnCanal?.invoke(contacto.peerId, canal) }
        // Only types 1 and 2 are handled; other types are ignored after the contact has been
        // recorded as heard.
        when (t.tipo) {
            TramaMalla.TROZO -> trozo(contacto, t, ahora)   // trozo
            TramaMalla.FALTAN -> faltan(contacto, t)         // FALTAN
        }
    }

    /** Cuento los trozos con sello desconocido y lo digo como mucho una
     *  vez por minuto. */
    private fun anotarDesconocida(ahora: Long) {
        val dijo = cerrojo.bloqueado {
            desconocidas++
            if (ahora - desconocidasDichasMs < 60_000L) return@bloqueado 0
            desconocidasDichasMs = ahora
            val n = desconocidas
            desconocidas = 0
            n
        }
        if (dijo > 0) {
            Registro.w(TAG, "$dijo trozo(s) de la malla con un sello que no reconoce ningún contacto " +
                "(otra pareja, o claves del par desfasadas)")
        }
    }

    private fun trozo(contacto: Contacto, t: TramaMalla.Trama, ahora: Long) {
        val k = clave(contacto.peerId, t.id)
        // A late or resent piece of an envelope already delivered is dropped here for
        // `OLVIDAR_MS`. Without this it would open a new rebuild and could deliver the envelope
        // twice.
        if (completados.containsKey(k)) return   // eco del reenvío: ya está entregado
        val r = rehaciendo.getOrPut(k) {
            Rehacer(contacto, TramaMalla.Rehaciendo(t.id, t.total, t.necesarios, t.largo, ahora))
        }
        // If `poner` throws, only that piece is discarded and the rebuild goes on.
        val entero = runCatching { r.r.poner(t, ahora) }
            .getOrElse { Registro.w(TAG, "Trozo descartado: ${it.message}"); false }
        if (!entero) return
        // The entry is removed and marked completed before delivery, so a piece arriving during
        // delivery cannot rebuild the envelope again.
        rehaciendo.remove(k)
        completados[k] = ahora
        val sobre = r.r.sobre ?: return
        Registro.i(TAG, "Sobre de ${sobre.size} B rehecho de ${contacto.peerId.take(8)} con ${r.r.recibidos} de ${t.total} trozos")
        // Se entrega al motor tal cual, sin tocarlo.
        runCatching { onMessage?.invoke(sobre) }
            .onFailure { Registro.w(TAG, "El motor rechazó un sobre de la malla", it) }
    }

    /** Me piden lo que les falta: lo reenvío, no vuelvo a mandarlo todo. */
    private fun faltan(contacto: Contacto, t: TramaMalla.Trama) {
        val emitido = emitidos[clave(contacto.peerId, t.id)] ?: return
        // Indices are read as unsigned bytes (0..255), then kept only if below `total`, with
        // duplicates removed. A malformed request cannot index outside `tramas` or resend a piece
        // twice.
        val indices = t.datos.map { it.toInt() and 0xFF }
            .filter { it < emitido.sobre.total }
            .distinct()
        if (indices.isEmpty()) return
        val reenvio = indices.map { TramaMalla.decodificar(emitido.sobre.tramas[it])!! }
        Registro.i(TAG, "FALTAN de ${contacto.peerId.take(8)}: se reenvían ${indices.size} trozos del sobre ${t.id.toString(16)}")
        // Al canal del contacto al que se emitió, no al de la petición.
        encolar(emitido.contacto, reenvio, emitido.contacto.canal)
    }

    // ── Mantenimiento ──────────────────────────────────────────────────

    /** Clave «peer:canal» de los mapas por canal. */
    private fun enCanal(peerId: String, canal: Int) = "$peerId:$canal"

    /** Cuándo me oyó por última vez ese contacto en ese canal, si alguna. */
    fun oidoPorCanal(peerId: String, canal: Int): Long? = oidoEnCanal[enCanal(peerId, canal)]

    /** Desde cuándo le mando por ese canal sin que me haya oído. */
    fun sinRespuestaDesde(peerId: String, canal: Int): Long? = sinRespuesta[enCanal(peerId, canal)]

    fun mantenimiento(ahora: Long = reloj()) {
        cliente?.mantenimiento(ahora)
        // Lo que se rehace se olvida pasado OLVIDAR_MS.
        for ((k, r) in rehaciendo) {
            val x = r.r
            if (ahora - x.desdeMs > OLVIDAR_MS) { rehaciendo.remove(k); continue }
            // Si faltan trozos, se piden hasta RONDAS_FALTAN veces, con
            // esperaFaltanMs sin trozos nuevos entre ronda y ronda: cada
            // pedido es aire.
            if (x.sobre != null || x.recibidos >= x.necesarios) continue
            if (x.rondasPedidas >= RONDAS_FALTAN) continue
            // The wait is counted from the last piece received, so a slow but active transfer is
            // never asked to resend.
            if (ahora - x.ultimoMs < esperaFaltanMs) continue
            x.rondasPedidas++
            val faltantes = x.faltantes()
            Registro.i(TAG, "Al sobre ${x.id.toString(16)} de ${r.contacto.peerId.take(8)} le faltan ${faltantes.size} trozos: se piden (ronda ${x.rondasPedidas})")
            // El FALTAN va al contacto, por su canal.
            encolar(r.contacto, listOf(TramaMalla.decodificar(TramaMalla.faltan(SIN_SELLO, x.id, faltantes))!!), r.contacto.canal)
        }
        // Lo emitido y lo ya entregado también caducan.
        for ((k, e) in emitidos) if (ahora - e.cuandoMs > REEMISION_MS) emitidos.remove(k)
        for ((k, cuando) in completados) if (ahora - cuando > OLVIDAR_MS) completados.remove(k)
    }

    fun parar() {
        desconectar()
        // Only the queue and the "no reply" times are cleared. Emitted envelopes, rebuilds in
        // progress and heard-channel times stay until maintenance expires them.
        cerrojo.bloqueado { pendientes.clear() }
        sinRespuesta.clear()
    }
}
