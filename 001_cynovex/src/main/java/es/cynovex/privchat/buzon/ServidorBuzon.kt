package es.cynovex.privchat.buzon

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.transport.EnlaceCerca
import es.cynovex.p2pmsg.transport.TransporteCerca
import es.cynovex.privchat.chat.ChatEngine

/**
 * El lado del buzón: guarda los sobres que llegan para el dueño mientras no está, por
 * cerca o por Tor, y entrega a sus contactos los sobres que el dueño le deja.
 *
 * Lo guardado no se lee: se pasa al dueño tal cual llegó. Quien borra los guardados es
 * el dueño, con sus tramas de sincronización.
 */
class ServidorBuzon(
    private val storage: SecureStorage,
    private val engine: ChatEngine,
    private val cerca: TransporteCerca,
) {
    // Hilo propio para los envíos y el guardado, fuera del hilo del que recibe el dato.
    private val hilo = HiloUnico("buzon-servidor")

    /** El id público del dueño, o null si todavía no ha emparejado ninguno. */
    fun dueno(): String? = storage.getSetting(AJUSTE_DUENO)?.takeIf { it.isNotBlank() }

    private fun direccionDueno(): String? =
        dueno()?.let { storage.getOnionAddress(it) }

    /**
     * Empieza a escuchar: engancha los avisos del transporte y del motor, y publica al
     * dueño y a los contactos que éste le dio.
     */
    fun arrancar() {
        cerca.alSobreDe = ::guardarDejado
        // Delivery runs on the mailbox thread, not on the transport's callback thread.
        cerca.alEnlazar = { hilo.ejecutar { alEnlazar(it) } }
        // Sync frames are accepted only from the owner's address. The Tor path below checks the
        // owner's id.
        cerca.alTramaBuzon = { dir, carga -> if (dir == direccionDueno()) atender(carga) }

        engine.sobreAjeno = ::guardarPorTor
        engine.alControlBuzon = { peer, carga -> if (peer == dueno()) atender(carga) }
        // The earlier callback is kept and called first, so other listeners still see new
        // contacts.
        val previo = engine.onContactoNuevo
        engine.onContactoNuevo = { peerId, inviteId ->
            previo?.invoke(peerId, inviteId)
            // La primera conversación que abra la invitación del buzón es la del dueño.
            val miInvitacion = storage.getSetting("buzon_invitacion")
            if (dueno() == null && inviteId != null && inviteId == miInvitacion) {
                storage.setSetting(AJUSTE_DUENO, peerId)
                Registro.i(TAG, "Emparejado con su dueño ${peerId.take(8)}")
                // The invitation's link is moved to the owner's address before the invitation
                // stops being announced.
                storage.getOnionAddress(peerId)?.let { cerca.reasignarInvitacion(inviteId, it) }
                cerca.quitarInvitacion(inviteId)
                activarDueno()
                // Failures are ignored so that pairing still completes.
                runCatching { engine.sendDummy(peerId, true) }
            }
        }
        activarDueno()
        activarAlias()
        // Sin dueño, se sigue anunciando la invitación guardada.
        if (dueno() == null) {
            storage.getSetting("buzon_invitacion")?.let {
                cerca.anunciarInvitacion(it, Buzon.SIEMPRE)
            }
        }
    }

    /**
     * Crea una invitación nueva para el buzón, la guarda y, si aún no hay dueño, la
     * anuncia por cerca.
     */
    fun invitacion(): String {
        val texto = engine.createInvitation("Mi Buzón")
        val id = engine.state.value.invitations.firstOrNull()?.inviteId
        if (id != null) {
            storage.setSetting("buzon_invitacion", id)
            if (dueno() == null) cerca.anunciarInvitacion(id, Buzon.SIEMPRE)
        }
        return texto
    }

    /** Publica al dueño por cerca, si ya lo hay y se conoce su dirección. */
    private fun activarDueno() {
        val d = dueno() ?: return
        val dir = storage.getOnionAddress(d) ?: return
        cerca.activarContacto(d, dir, { engine.clavesCercaCon(d) }, Buzon.SIEMPRE)
    }

    /**
     * Publica los contactos que el dueño le ha dado a este buzón, y deja de publicar los
     * que ya no están.
     */
    private fun activarAlias() {
        val objetivos = storage.buzonObjetivos()
        val vigentes = objetivos.map { Buzon.direccionDe(it.first) }.toSet()
        // Primero se quitan los alias publicados que ya no están vigentes.
        for (dir in cerca.objetivosActivos().map { it.direccion }) {
            // Only "buzon:" addresses are withdrawn, so the owner's own published entry stays.
            if (dir.startsWith("buzon:") && dir !in vigentes) cerca.desactivarContacto(dir)
        }
        for ((alias, inicia, claves) in objetivos) {
            val par = Buzon.decodificarClaves(claves) ?: continue
            cerca.activarContacto(
                "alias-${Buzon.hex(alias).take(8)}", Buzon.direccionDe(alias),
                { par }, Buzon.SIEMPRE, inicia,
            )
        }
    }

    /** Guarda para el dueño un sobre que nos dejaron por cerca. Devuelve si se guardó. */
    private fun guardarDejado(direccion: String, sobre: ByteArray): Boolean {
        val alias = Buzon.aliasDe(direccion) ?: return false
        // An envelope over MAX_BYTES is refused before any eviction, so it can never empty the
        // whole store and still not fit.
        if (sobre.size > MAX_BYTES) return false
        // Se hace sitio borrando lo más viejo hasta que quepa dentro de los techos.
        var (cuenta, bytes) = storage.tamanoBuzon(ENTRANTE)
        // The cuenta > 0 guard stops the loop once the store is empty. The size check above
        // guarantees the envelope then fits.
        while (cuenta > 0 && (cuenta >= MAX_ENTRANTES || bytes + sobre.size > MAX_BYTES)) {
            storage.borrarSobreBuzonMasViejo(ENTRANTE)
            val t = storage.tamanoBuzon(ENTRANTE); cuenta = t.first; bytes = t.second
        }
        storage.guardarSobreBuzon(Buzon.huella(sobre), alias, ENTRANTE, sobre)
        Registro.i(TAG, "Guardado un sobre de ${sobre.size} B para el dueño")
        return true
    }

    /** Un dispositivo se ha enlazado a un alias del buzón: se le entrega lo que hay para él. */
    private fun alEnlazar(direccion: String) {
        val alias = Buzon.aliasDe(direccion) ?: return
        // Frame 5 goes first. If it fails, none of the owner's envelopes are sent.
        if (!cerca.enviarTrama(direccion, EnlaceCerca.TIPO_SOY_BUZON, ByteArray(0)))
            return
        val salientes = storage.sobresBuzon(SALIENTE, alias)
        // Envelopes are not removed after delivery. Outgoing ones are cleared only by owner sync
        // subtypes 1 and 2.
        for ((_, _, sobre) in salientes) {
            // Si falla un envío, se deja de enviar el resto.
            if (!cerca.enviarTrama(direccion, EnlaceCerca.TIPO_SOBRE_BUZON, sobre))
                return
        }
        if (salientes.isNotEmpty())
            Registro.i(TAG, "Entregados ${salientes.size} sobres del dueño")
    }

    /**
     * Manda al dueño un mensaje del buzón: por cerca si hay enlace vivo con él; si no,
     * por el motor del chat. Devuelve si el envío salió.
     */
    private fun alDueno(carga: ByteArray): Boolean {
        val d = dueno() ?: return false
        val dir = direccionDueno()
        if (dir != null && cerca.enlaceVivo(dir)) {
            return cerca.enviarTrama(dir, EnlaceCerca.TIPO_BUZON_SYNC, carga)
        }
        // Lo que no cabe en un mensaje de control del chat no se manda por ahí.
        if (carga.size > 1_048_486) return false
        return engine.enviarControlBuzon(d, carga)
    }

    /**
     * Un sobre ajeno que llegó por Tor: se guarda para el dueño, si lo hay y el sobre no
     * es demasiado grande.
     */
    private fun guardarPorTor(sobre: ByteArray): Boolean {
        if (dueno() == null || sobre.size > Buzon.MAX_SOBRE) return false
        // Se hace sitio borrando lo más viejo hasta que quepa dentro de los techos.
        var (cuenta, bytes) = storage.tamanoBuzon(ENTRANTE)
        while (cuenta >= MAX_ENTRANTES || bytes + sobre.size > MAX_BYTES) {
            storage.borrarSobreBuzonMasViejo(ENTRANTE)
            val t = storage.tamanoBuzon(ENTRANTE); cuenta = t.first; bytes = t.second
        }
        storage.guardarSobreBuzon(Buzon.huella(sobre), Buzon.ALIAS_TOR, ENTRANTE, sobre)
        Registro.i(TAG, "Guardado por Tor un sobre de ${sobre.size} B para el dueño")
        // Si cabe, se intenta pasar al dueño en el hilo propio.
        if (sobre.size <= Buzon.MAX_SOBRE_TOR) {
            hilo.ejecutar { alDueno(byteArrayOf(Buzon.ENTRANTE) + Buzon.ALIAS_TOR + sobre) }
        }
        return true
    }

    /** Una trama de sincronización del dueño. */
    private fun atender(carga: ByteArray) {
        if (carga.isEmpty()) return
        val cuerpo = carga.copyOfRange(1, carga.size)
        when (carga[0]) {
            Buzon.CLAVES -> {
                val l = LectorBytes(cuerpo)
                // The count and key lengths are read as unsigned 16-bit values, from 0 to 65535.
                val n = l.getShort().toInt() and 0xFFFF
                val objetivos = List(n) {
                    val alias = ByteArray(Buzon.ALIAS_BYTES); l.get(alias)
                    val inicia = l.get().toInt() != 0
                    val claves = ByteArray(l.getShort().toInt() and 0xFFFF); l.get(claves)
                    Triple(alias, inicia, claves)
                }
                // This is stored before activarAlias runs, because that method reads the targets
                // back from storage.
                storage.setBuzonObjetivos(objetivos)
                // Se borran los sobres salientes de alias que ya no están.
                val vivos = objetivos.map { Buzon.hex(it.first) }.toSet()
                for (sentido in listOf(ENTRANTE, SALIENTE)) {
                    storage.sobresBuzon(sentido)
                        .filter { Buzon.hex(it.second) !in vivos && sentido == SALIENTE }
                        .forEach { storage.borrarSobreBuzon(it.first, sentido) }
                }
                activarAlias()
                Registro.i(TAG, "El dueño dio las claves de ${objetivos.size} contactos")
            }
            Buzon.SALIENTES_NUEVOS -> storage.borrarSobresBuzon(SALIENTE)
            Buzon.PIDE -> {
                // El dueño pide lo guardado: se le manda todo y luego cuántos salieron.
                hilo.ejecutar {
                    var n = 0
                    for ((_, alias, sobre) in storage.sobresBuzon(ENTRANTE)) {
                        // Each envelope goes out as byte 5, the alias, then the envelope. Only
                        // sends that succeed are counted, and nothing is deleted here. The owner
                        // deletes by hash with subtype 7.
                        if (alDueno(byteArrayOf(Buzon.ENTRANTE) + alias + sobre)) n++
                    }
                    // The closing frame is byte 6 followed by the 4-byte count, so the owner can
                    // tell how many arrived.
                    alDueno(byteArrayOf(Buzon.FIN) +
                        EscritorBytes(4).putInt(n).array())
                    dueno()?.let { d -> runCatching { engine.sendDummy(d, true) } }
                }
            }
            Buzon.RECIBIDO -> {
                // Huellas de 32 bytes seguidas de los sobres entrantes que se pueden borrar.
                var off = 0
                // A trailing piece shorter than 32 bytes is ignored.
                while (off + 32 <= cuerpo.size) {
                    storage.borrarSobreBuzon(
                        cuerpo.copyOfRange(off, off + 32), ENTRANTE,
                    )
                    off += 32
                }
            }
            Buzon.SALIENTE -> {
                // The body is a 16-byte alias followed by the envelope, which is stored keyed by
                // its hash.
                val sobre = cuerpo.copyOfRange(Buzon.ALIAS_BYTES, cuerpo.size)
                storage.guardarSobreBuzon(
                    Buzon.huella(sobre), cuerpo.copyOfRange(0, Buzon.ALIAS_BYTES),
                    SALIENTE, sobre,
                )
            }
            else -> Registro.w(TAG, "Subtipo de sincronización desconocido: ${carga[0]}")
        }
    }

    /** Cuántos sobres hay guardados, entrantes y salientes. */
    fun guardados(): Pair<Int, Int> =
        storage.sobresBuzon(ENTRANTE).size to storage.sobresBuzon(SALIENTE).size

    companion object {
        private const val TAG = "Buzon"
        const val AJUSTE_DUENO = "buzon_dueno"
        /**
         * This holds the same key as the "buzon_invitacion" literal used above.
         */
        const val AJUSTE_INVITACION = "buzon_invitacion"

        const val ENTRANTE = "entrante"
        const val SALIENTE = "saliente"

        // Techos de lo guardado para el dueño.
        const val MAX_ENTRANTES = 5_000
        /**
         * 256 × 1024 × 1024 = 268,435,456 bytes.
         */
        const val MAX_BYTES = 256L * 1024 * 1024
    }
}
