package es.cynovex.p2pmsg.crypto

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.comun.igualesTiempoConstante

class EstadoPq(
    val mi: CarrilMio = CarrilMio(),
    val su: CarrilSuyo = CarrilSuyo(),
    var activaDesde: Long = 0L,   // instante en que ambos carriles quedaron curados (0 = aun no)
    var suAbreSobres: Boolean = false // ultimo "abroSobres" recibido
) {
    fun copia() = EstadoPq(mi.copia(), su.copia(), activaDesde, suAbreSobres)

    /**
     * Needs at least one epoch folded on my lane and one reflected on theirs.
     */
    fun curada(): Boolean = mi.plegadas >= 1 && su.reflejadas >= 1

    /** Entrega el secreto de mi carril pendiente de plegar (o null) y lo da por plegado. */
    fun tomarParaPlegar(): ByteArray? {
        val ss = mi.ssPendiente ?: return null
        mi.ssPendiente = null
        // Uses epocaPendiente, not mi.epoca, because procesarCt already advanced mi.epoca past the
        // epoch that produced this secret.
        mi.plegadas = mi.epocaPendiente
        Registro.i(TAG, "carril mio: epoca ${mi.plegadas} plegada")
        marcarActiva()
        // procesarCt stops while ssPendiente is set, so a ciphertext that finished in the meantime
        // is only decapsulated now.
        procesarCt()   // por si el ciphertext ya estaba completo
        return ss
    }

    /** Secreto del carril suyo pendiente de reflejar. */
    fun candidatoReflejo(): ByteArray? = su.ssPendiente

    fun reflejar() {
        su.reflejadas = su.ctEpoca
        su.ssPendiente = null
        su.ct = null
        su.conf = null
        su.cursor.reiniciar()
        Registro.i(TAG, "carril suyo: epoca ${su.reflejadas} reflejada")
        marcarActiva()
        // procesarPk likewise waits for su.ssPendiente to clear before encapsulating against the
        // next key.
        procesarPk()   // por si la pk de la siguiente ya estaba completa
    }

    private fun marcarActiva() {
        // Set only once, so later cures keep the first instant.
        if (activaDesde == 0L && curada()) activaDesde = ahoraMs()
    }

    // =================================================================
    // Producir / consumir
    // =================================================================

    /** Bytes de remolque para este pkt, acotados a `libre` (vacio = sin remolque). */
    fun emitir(libre: Int, abroSobres: Boolean): ByteArray {
        // Below 26 bytes no trailer is sent at all, not even echoes.
        if (libre < RatchetPq.REMOLQUE_FIJO) return ByteArray(0)
        prepararMiCarril()
        val espacio = libre - RatchetPq.REMOLQUE_FIJO
        val trozos = ArrayList<RatchetPq.Trozo>()
        val miPk = mi.pk; val suCt = su.ct
        // 1184 and 1088 are the full public key and ciphertext lengths, matching the Reensamblado
        // sizes.
        val quiereMi = miPk != null && !mi.parado && !mi.cursor.entregado(RatchetPq.PK_BYTES)
            && mi.cursor.enviadoHasta < RatchetPq.PK_BYTES
        val quiereSu = suCt != null && !su.parado && !su.cursor.entregado(RatchetPq.CT_BYTES)
            && su.cursor.enviadoHasta < RatchetPq.CT_BYTES
        var restante = espacio
        // Si ambos carriles tienen lo que mandar, se reparte el espacio por igual.
        if (quiereMi && miPk != null) {
            // Example: libre 226 gives espacio 200. With both lanes active my chunk gets up to
            // (200 - 26) / 2 = 87 bytes, leaving at least 104 - 17 = 87 for theirs.
            val techo = if (quiereSu) (espacio - RatchetPq.CABECERA_TROZO_PK - RatchetPq.CABECERA_TROZO_CT) / 2
                        else (espacio - RatchetPq.CABECERA_TROZO_PK)
            val tramo = mi.cursor.siguiente(RatchetPq.PK_BYTES, techo)
            if (tramo != null) {
                restante -= RatchetPq.CABECERA_TROZO_PK + tramo[1]
                trozos.add(RatchetPq.Trozo(0, mi.epoca, tramo[0], null,
                    miPk.copyOfRange(tramo[0], tramo[0] + tramo[1])))
            }
        }
        if (quiereSu && suCt != null) {
            // Not deducted from restante, since no chunk follows.
            val tramo = su.cursor.siguiente(RatchetPq.CT_BYTES, restante - RatchetPq.CABECERA_TROZO_CT)
            if (tramo != null) {
                trozos.add(RatchetPq.Trozo(1, su.ctEpoca, tramo[0], su.conf,
                    suCt.copyOfRange(tramo[0], tramo[0] + tramo[1])))
            }
        }
        // Echoes go out even without chunks, so the peer can move its cursors.
        return RatchetPq.encode(RatchetPq.Remolque(
            miCarrilParado = mi.parado,
            ecoMi = RatchetPq.Eco(mi.epoca, mi.ct?.prefijo() ?: 0),
            ecoSu = RatchetPq.Eco(su.pkEsperada, su.pk?.prefijo() ?: 0),
            trozos = trozos, abroSobres = abroSobres))
    }

    /** Genera una clave nueva para mi carril si no tiene y no esta parado. */
    private fun prepararMiCarril() {
        if (mi.parado) return
        if (mi.semilla == null) nuevaClave()
    }

    private fun nuevaClave() {
        val par = MlKem.generarConSemilla()
        mi.semilla = par.semilla
        mi.pk = par.publicKey
        mi.cursor.reiniciar()
        mi.ct = Reensamblado(RatchetPq.CT_BYTES)
        mi.confRecibida = null
    }

    /** Consume el remolque recibido. Un fallo al procesarlo se registra y queda
     *  aplicado lo aceptado hasta ese punto. */
    fun recibir(resto: ByteArray) {
        // An undecodable trailer is dropped without logging.
        val r = RatchetPq.decode(resto) ?: return
        try { procesar(r) } catch (e: Exception) { Registro.w(TAG, "Remolque descartado", e) }
    }

    private fun procesar(r: RatchetPq.Remolque) {
        suAbreSobres = r.abroSobres
        // Nothing in this class clears su.parado, so the peer's stop is permanent for this state.
        if (r.miCarrilParado && !su.parado) {
            su.parado = true
            su.ct = null; su.conf = null; su.ssPendiente = null; su.pk = null
            Registro.w(TAG, "carril suyo parado por aviso del otro extremo")
        }
        // Los ecos primero: solo atienden si la epoca casa (si no, el cursor queda).
        if (su.ct != null && r.ecoMi.epoca == su.ctEpoca)
            su.cursor.eco(r.ecoMi.prefijo, RatchetPq.CT_BYTES)
        if (mi.pk != null && r.ecoSu.epoca == mi.epoca)
            mi.cursor.eco(r.ecoSu.prefijo, RatchetPq.PK_BYTES)
        for (t in r.trozos) {
            when (t.carril) {
                0 -> {
                    // Clave publica que el OTRO extremo esta aportando: mi carril suyo la cierra.
                    if (su.parado || t.epoca != su.pkEsperada) continue
                    val pk = su.pk ?: continue
                    pk.poner(t.offset, t.datos)
                    procesarPk()
                }
                1 -> {
                    // Ciphertext respondiendo a mi clave (la epoca viene en claro).
                    if (mi.parado || t.epoca != mi.epoca) continue
                    val ct = mi.ct ?: continue
                    if (ct.poner(t.offset, t.datos)) mi.confRecibida = t.conf
                    procesarCt()
                }
            }
        }
    }

    // =================================================================
    // Mecanica de los dos carriles
    // =================================================================

    /** Clave publica del OTRO completa: MI carril suyo encapsula contra ella. */
    private fun procesarPk() {
        val pk = su.pk ?: return
        // Only one encapsulated secret is pending at a time, and the next key waits until reflejar
        // clears it.
        if (su.parado || !pk.completo() || su.ssPendiente != null) return
        val enc = try {
            MlKem.encapsulate(pk.buffer)
        } catch (e: Exception) {
            // Una publica que no encapsula no se puede responder: carril parado.
            Registro.w(TAG, "carril suyo parado: la publica no encapsula", e)
            su.parado = true; su.pk = null
            return
        }
        // ctEpoca captures the epoch before pkEsperada moves on, so the ciphertext is tagged with
        // the key it answers.
        su.ctEpoca = su.pkEsperada
        su.ct = enc.ciphertext
        su.conf = RatchetPq.conf(enc.sharedSecret)
        su.ssPendiente = enc.sharedSecret
        su.cursor.reiniciar()
        su.pkEsperada += 1
        su.pk = Reensamblado(RatchetPq.PK_BYTES)
        Registro.i(TAG, "carril suyo: epoca ${su.ctEpoca} encapsulada")
    }

    /** Ciphertext completo: MI carril mio desencapsula para plegar, y su
     *  confirmacion demuestra que el otro tiene el mismo secreto. */
    private fun procesarCt() {
        val ct = mi.ct ?: return
        if (mi.parado || !ct.completo() || mi.ssPendiente != null) return
        val semilla = mi.semilla ?: return
        val ss = MlKem.decapsulateConSemilla(semilla, ct.buffer)
        val conf = mi.confRecibida
        // Constant-time comparison. A missing confirmation counts as a mismatch and stops my lane.
        if (conf != null && igualesTiempoConstante(RatchetPq.conf(ss), conf)) {
            mi.ssPendiente = ss
            mi.epocaPendiente = mi.epoca   // epoca que se dara por plegada
            Registro.i(TAG, "carril mio: epoca ${mi.epoca} desencapsulada, pendiente de plegar")
            // Epoca siguiente de MI carril, lista para que su pk empiece a viajar.
            mi.epoca += 1
            nuevaClave()
        } else {
            parar("el secreto de la epoca ${mi.epoca} no cuadra con su confirmacion")
        }
    }

    private fun parar(motivo: String) {
        mi.parado = true
        mi.semilla = null; mi.pk = null; mi.ct = null; mi.confRecibida = null; mi.ssPendiente = null
        Registro.w(TAG, "carril mio parado: $motivo")
    }

    private companion object { const val TAG = "RatchetPq" }
}
