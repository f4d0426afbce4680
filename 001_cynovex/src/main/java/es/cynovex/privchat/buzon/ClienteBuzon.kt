package es.cynovex.privchat.buzon

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.protocol.ColaBuzon
import es.cynovex.p2pmsg.protocol.Invitation
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.transport.Cerca
import es.cynovex.p2pmsg.transport.EnlaceCerca
import es.cynovex.p2pmsg.transport.TransporteCerca
import es.cynovex.privchat.chat.ChatEngine

/**
 * El lado del usuario con su **Mi Buzón**: elegirlo, sincronizar con él —por el enlace
 * cercano, por radio y, cuando se permite, por Tor— y darlo de baja.
 */
class ClienteBuzon(
    private val storage: SecureStorage,
    private val engine: ChatEngine,
    private val cerca: TransporteCerca,
) {
    /**
     * A single thread serializes the syncs started from callbacks and from setPermitido.
     */
    private val hilo = HiloUnico("buzon-cliente")

    /** Cuándo se sincronizó la última vez. */
    @Volatile var ultimaSincronizacion: Long = 0
        internal set

    /** Cuántos sobres se han recogido del Buzón. */
    @Volatile var recogidos: Int = 0
        private set

    /** ¿Se puede sincronizar por radio? Lo fija quien usa este cliente; por defecto, no. */
    @Volatile var porRadio: () -> Boolean = { false }

    /** ¿Está Tor en línea? Lo fija quien usa este cliente; por defecto, sí. */
    @Volatile var torEnLinea: () -> Boolean = { true }

    /** El contacto que es su Buzón, o null si no hay. */
    fun buzon(): String? = storage.getSetting(AJUSTE)?.takeIf { it.isNotBlank() }

    /**
     * Null when there is no Buzón or no onion address is stored for it.
     */
    private fun direccion(): String? {
        val peer = buzon() ?: return null
        return storage.getOnionAddress(peer)
    }

    /** Engancha los avisos del transporte cercano y del motor. */
    fun arrancar() {
        // Al enlazar con el Buzón se sincroniza; sus tramas se atienden.
        cerca.alEnlazar = { dir -> if (dir == direccion()) hilo.ejecutar { sincronizar() } }
        cerca.alTramaBuzon = { dir, carga -> if (dir == direccion()) atender(carga) }
        // Cargas de control del Buzón que llegan por el motor.
        engine.alControlBuzon = { peer, carga -> if (peer == buzon()) atender(carga) }
        // La cola de Buzón que se anuncia a cada destino.
        engine.colaBuzonProveedor = { destino -> colaPara(destino) }
    }

    /** ¿Se habla con el Buzón también por Tor? */
    fun internet(): Boolean = buzon() != null && storage.getSetting(AJUSTE_INTERNET) == "1"

    fun setInternet(si: Boolean) {
        storage.setSetting(AJUSTE_INTERNET, if (si) "1" else "0")
    }

    /** La cola de Buzón que se anuncia a un destino: con la dirección del Buzón solo si se le
     *  habla por Tor y el destino está permitido. Al propio Buzón, ninguna. */
    private fun colaPara(destino: String): ByteArray? {
        val buzon = buzon() ?: return null
        // The Buzón itself is never advertised a cola.
        if (destino == buzon) return null
        // The onion address goes out only when Tor is enabled and the destination is allowed;
        // otherwise the cola is encoded without it.
        val onion = if (internet() && permitido(destino)) direccion() else null
        return ColaBuzon.codificar(onion)
    }

    /** Le manda una carga de control: por el enlace cercano si está vivo; si no, por el motor. */
    private fun alBuzon(carga: ByteArray): Boolean {
        val buzon = buzon() ?: return false
        val direccion = direccion()
        // The nearby link is preferred; the engine is the fallback.
        if (direccion != null && cerca.enlaceVivo(direccion)) {
            return cerca.enviarTrama(direccion, EnlaceCerca.TIPO_BUZON_SYNC, carga)
        }
        return engine.enviarControlBuzon(buzon, carga)
    }

    /** Lee la invitación del Buzón. Si ya se conocía su dirección, devuelve su peerId y false;
     *  si no, lo añade como contacto y devuelve su peerId y true. */
    fun contactoDelBuzon(texto: String): Pair<String, Boolean> {
        val peer = when (val leida = Invitation.leer(texto)) {
            is Invitation.Leida.Completa -> leida.parsed.peerId
            is Invitation.Leida.Compacta -> leida.compacta.peerId
        }
        // A known contact is not added again.
        if (storage.getOnionAddress(peer) != null) return peer to false
        return engine.addContactFromInvitation(texto, "Mi Buzón") to true
    }

    /** Guarda el Buzón elegido y mantiene el enlace con él. */
    fun emparejar(peerId: String) {
        storage.setSetting(AJUSTE, peerId)
        // The link is kept for two hours after pairing.
        mantener(ahoraMs() + MANTENER_MS)
    }

    /** Da de baja el Buzón: suelta el enlace con él y olvida sus ajustes y contactos. */
    fun desemparejar() {
        // The address is read before AJUSTE is cleared, because direccion() depends on it.
        direccion()?.let { cerca.desactivarContacto(it) }
        storage.setSetting(AJUSTE, "")
        storage.setSetting(AJUSTE_INTERNET, "0")
        storage.olvidarBuzonContactos()
    }

    /**
     * Activa el contacto cercano con el Buzón hasta [hastaMs].
     */
    fun mantener(hastaMs: Long) {
        val buzon = buzon() ?: return
        val direccion = storage.getOnionAddress(buzon) ?: return
        // Con un saludo pendiente se le manda un despertar; si ya hay un objetivo de invitación
        // activo para su dirección, no se activa otro.
        if (storage.getPendingHandshake(buzon) != null) {
            // A failure here must not stop the nearby activation.
            runCatching { engine.sendDummy(buzon, porEnlace = true) }
            // With a pending handshake and an invitation target already active for this address,
            // the contact is not activated again.
            if (cerca.objetivosActivos().any { it.direccion == direccion && it.invitacion }) return
        }
        cerca.activarContacto(buzon, direccion, { engine.clavesCercaCon(buzon) }, hastaMs)
    }

    /**
     * ¿Se le deja al Buzón recoger los sobres de este contacto? Un registro explícito manda;
     * si no hay, sí para un contacto verificado y no para el resto.
     */
    fun permitido(peerId: String): Boolean {
        storage.buzonPermitido(peerId)?.let { return it }
        // An explicit record wins; an unknown contact is not allowed.
        return storage.listContacts().find { it.peerId == peerId }?.verified ?: false
    }

    /** Concede o quita el permiso y vuelve a sincronizar. */
    fun setPermitido(peerId: String, si: Boolean) {
        storage.setBuzonPermitido(peerId, si) { CryptoPrimitives.randomBytes(Buzon.ALIAS_BYTES) }
        // Syncing again passes the change in allowed contacts on to the Buzón.
        hilo.ejecutar { sincronizar() }
    }

    /**
     * Sincroniza si toca: por el enlace cercano, si está vivo, cada [CADA_MS]; si no, por Tor
     * cada [CADA_TOR_MS] o por radio cada [CADA_RADIO_MS]. Devuelve si se sincronizó.
     */
    fun sincronizarSiToca(): Boolean {
        val direccion = direccion() ?: return false
        if (cerca.enlaceVivo(direccion)) {
            // ultimaSincronizacion starts at 0, so the first call after startup always syncs.
            if (ahoraMs() - ultimaSincronizacion < CADA_MS) return false
            return sincronizar()
        }
        // Tor is tried before radio when both are allowed; only one of them runs per call.
        if (internet() && torEnLinea() && ahoraMs() - ultimaSincronizacion >= CADA_TOR_MS) return sincronizarPorTor()
        if (porRadio() && ahoraMs() - ultimaSincronizacion >= CADA_RADIO_MS) return sincronizarPorRadio()
        return false
    }

    /** Los contactos cuyas claves se le mandan: ni el propio Buzón, ni los bloqueados, ni los
     *  no permitidos. */
    private fun entradas(): List<Triple<String, ByteArray, Cerca.ClavesDelPar>> {
        val buzon = buzon() ?: return emptyList()
        val contactos = storage.listContacts().filter { it.peerId != buzon && !it.bloqueado && permitido(it.peerId) }
        // Contacts without renewed nearby keys are left out, along with their envelopes.
        return contactos.mapNotNull { contacto ->
            val claves = engine.clavesCercaRenovadasCon(contacto.peerId) ?: return@mapNotNull null
            // Each contact gets a stable 16-byte alias; the random supplier is passed in for when
            // one does not exist yet.
            Triple(contacto.peerId, storage.aliasBuzon(contacto.peerId) { CryptoPrimitives.randomBytes(Buzon.ALIAS_BYTES) }, claves)
        }
    }

    /** La carga que reparte las claves: por cada contacto, su alias, de qué lado se está
     *  (1 si mi peerId es el menor) y sus claves codificadas. */
    private fun cargaClaves(entradas: List<Triple<String, ByteArray, Cerca.ClavesDelPar>> = entradas()): ByteArray {
        // Las claves se codifican antes para reservar justo lo que ocupan: 3 bytes de cabecera
        // (tipo y recuento de 16 bits) y, por contacto, alias, lado, largo y claves.
        val filas = entradas.map { (peer, alias, claves) -> Triple(peer, alias, Buzon.codificarClaves(claves)) }
        val cuerpo = EscritorBytes(3 + filas.sumOf { it.second.size + 3 + it.third.size })
        cuerpo.put(Buzon.CLAVES)
        // The count is written as 16 bits.
        cuerpo.putShort(entradas.size.toShort())
        for ((peer, alias, codificadas) in filas) {
            cuerpo.put(alias)
            // The side is decided by string comparison of the two peerIds, so both ends of a pair
            // agree.
            cuerpo.put((if (engine.peerId < peer) 1 else 0).toByte())
            cuerpo.putShort(codificadas.size.toShort())
            cuerpo.put(codificadas)
        }
        return cuerpo.array().copyOf(cuerpo.position())
    }

    /** Sincroniza por radio a través del motor: claves, sobres pendientes y petición de entrega. */
    fun sincronizarPorRadio(): Boolean {
        val buzon = buzon() ?: return false
        val entradas = entradas()
        if (!engine.enviarControlBuzon(buzon, cargaClaves(entradas))) return false
        engine.enviarControlBuzon(buzon, byteArrayOf(Buzon.SALIENTES_NUEVOS))
        var dejados = 0
        for ((peer, alias, _) in entradas) {
            val blobs = storage.sobresParaPaquete(peer).map { it.blob } + storage.acksPendientesCopia(peer)
            for (blob in blobs) {
                // Blobs above this size are skipped, not sent or counted.
                if (blob.size > Buzon.MAX_SOBRE_TOR) continue
                if (engine.enviarControlBuzon(buzon, byteArrayOf(Buzon.SALIENTE) + alias + blob)) dejados++
            }
        }
        engine.enviarControlBuzon(buzon, byteArrayOf(Buzon.PIDE))
        ultimaSincronizacion = ahoraMs()
        Registro.i(TAG, "Sincronización con el Buzón por radio pedida: ${entradas.size} contactos, $dejados sobres")
        return true
    }

    /** Sincroniza por Tor: le manda las claves y le pide la entrega, sin dejar sobres. */
    fun sincronizarPorTor(): Boolean {
        val buzon = buzon() ?: return false
        if (!engine.enviarControlBuzon(buzon, cargaClaves())) return false
        engine.enviarControlBuzon(buzon, byteArrayOf(Buzon.PIDE))
        ultimaSincronizacion = ahoraMs()
        Registro.i(TAG, "Sincronización con el Buzón por Tor pedida")
        return true
    }

    /**
     * Sincroniza por el enlace cercano: le sube las claves de mis contactos y mis sobres
     * pendientes, le pide la entrega y después le manda un despertar.
     */
    fun sincronizar(): Boolean {
        val buzon = buzon() ?: return false
        val direccion = direccion() ?: return false
        if (!cerca.enlaceVivo(direccion)) return false
        val entradas = entradas()
        // Keys go first. If that frame fails, nothing else is sent and the sync time is not
        // updated.
        if (!cerca.enviarTrama(direccion, EnlaceCerca.TIPO_BUZON_SYNC, cargaClaves(entradas))) return false
        cerca.enviarTrama(direccion, EnlaceCerca.TIPO_BUZON_SYNC, byteArrayOf(Buzon.SALIENTES_NUEVOS))
        var dejados = 0
        for ((peer, alias, _) in entradas) {
            val blobs = storage.sobresParaPaquete(peer).map { it.blob } + storage.acksPendientesCopia(peer)
            for (blob in blobs) {
                // Oversized blobs are skipped, not sent or counted. The nearby limit is larger
                // than the radio one.
                if (blob.size > Buzon.MAX_SOBRE) continue
                // One failed frame aborts the whole sync without updating ultimaSincronizacion, so
                // the next sincronizarSiToca retries it. Over radio, a failed send is only left
                // uncounted.
                if (!cerca.enviarTrama(direccion, EnlaceCerca.TIPO_BUZON_SYNC, byteArrayOf(Buzon.SALIENTE) + alias + blob)) return false
                dejados++
            }
        }
        cerca.enviarTrama(direccion, EnlaceCerca.TIPO_BUZON_SYNC, byteArrayOf(Buzon.PIDE))
        runCatching { engine.sendDummy(buzon, porEnlace = true) }
        ultimaSincronizacion = ahoraMs()
        Registro.i(TAG, "Sincronizado con el Buzón: ${entradas.size} contactos, $dejados sobres dejados")
        return true
    }

    /** Una carga del Buzón: un sobre entregado (tras 16 bytes de alias) se abre y se le
     *  confirma con su huella; o el recuento de los sobres que entregó. */
    private fun atender(carga: ByteArray) {
        if (carga.isEmpty()) return
        when (carga[0]) {
            Buzon.ENTRANTE -> {
                // Byte 0 is the type and bytes 1 to 16 are the alias, so the envelope starts at
                // offset 17.
                val sobre = carga.copyOfRange(17, carga.size)
                runCatching { engine.procesarSobre(sobre, dePaquete = true) }
                    .onFailure { Registro.w(TAG, "No se pudo abrir un sobre del Buzón", it) }
                // The envelope is counted and confirmed even if opening it failed.
                recogidos++
                alBuzon(byteArrayOf(Buzon.RECIBIDO) + Buzon.huella(sobre))
            }
            Buzon.FIN -> Registro.i(TAG, "El Buzón entregó ${LectorBytes(carga.copyOfRange(1, carga.size)).getInt()} sobres")
        }
    }

    companion object {
        private const val TAG = "Buzon"
        /** El peerId del contacto elegido como mi Buzón. */
        const val AJUSTE = "mi_buzon"
        /** Si se habla con el Buzón también por Tor: "1"/"0". */
        const val AJUSTE_INTERNET = "mi_buzon_internet"
        /** Intervalo mínimo entre sincronizaciones por Tor. */
        const val CADA_TOR_MS = 30 * 60_000L
        /** Intervalo mínimo entre sincronizaciones por radio. */
        const val CADA_RADIO_MS = 20 * 60_000L
        /** Intervalo mínimo entre sincronizaciones por el enlace cercano. */
        const val CADA_MS = 10 * 60_000L
        /** Cuánto se mantiene el enlace con el Buzón tras emparejar. */
        const val MANTENER_MS = 2 * 60 * 60_000L
    }
}
