package es.cynovex.privchat.malla

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.Pestillo
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.comun.sha256
import kotlin.math.max

/**
 * Cliente del protocolo de compañero de MeshCore sobre un [TuboMalla].
 *
 * Las órdenes van en una cola y se mandan de una en una: cada orden espera la respuesta
 * del nodo (o el plazo) antes de mandar la siguiente.
 */
class ClienteMeshCore(private val tubo: TuboMalla) : RadioMalla {

    override val red: RadioMalla.Red get() = RadioMalla.Red.MESHCORE
    override val activo: Boolean get() = tubo.activo

    /** Se decide tras intentar poner el canal 0: listo si el nodo dio su frecuencia. */
    @Volatile
    override var listo = false
        private set
    override val puedeEmitir get() = listo && tubo.activo

    @Volatile
    var frecuenciaMhz = 0.0
        private set
    @Volatile
    var anchoKhz = 0.0
        private set
    @Volatile
    var factorDispersion = 0
        private set
    @Volatile
    var tasaCodificacion = 0
        private set
    @Volatile
    var potenciaDbm = 0
        private set
    @Volatile
    var nombre = ""
        private set
    @Volatile
    var modelo = ""
        private set
    @Volatile
    var firmware = ""
        private set
    /** Cuántos canales dice el nodo que tiene. Con menos de 9 no se le pone ninguno. */
    @Volatile
    var maxCanales = 0
        private set

    /** Los bytes 4..7 de SELF_INFO en hex: huella del nodo para el log. */
    @Volatile
    var huella = ""
        private set
    override val cargaMaxima: Int get() = DATOS_CANAL_MAX
    override val limiteDeEmisionPorMil: Int
        get() = limitePorFrecuencia(frecuenciaMhz)
    @Volatile
    override var huecosEnCola = -1
        private set
    @Volatile
    override var avisosDeCola = 0L
        private set

    /**
     * A spreading factor of 0 means SELF_INFO was never read, so preset 0 is used. The coding rate
     * is stored as 5..8 and passed as 1..4: CR5 gives 1, and the result is never below 1.
     */
    override fun modem(): TiempoDeAire.Modem =
        if (factorDispersion == 0) TiempoDeAire.modemDePreajuste(0)
        else TiempoDeAire.Modem(factorDispersion, anchoKhz, max(1, tasaCodificacion - 4))

    override var alTrama: ((ByteArray, Long, Float, Int, Int) -> Unit)? = null
    override var alRepetido: ((Int) -> Unit)? = null
    override var alError: ((Int, Long) -> Unit)? = null
    override var alListo: (() -> Unit)? = null
    override var alCambio: (() -> Unit)? = null

    // ── La cola de órdenes con respuesta: se manda una, se espera su respuesta (o el
    //    plazo) y sólo entonces sale la siguiente. ──

    private class Orden(
        val trama: ByteArray,
        val esperados: Set<Int>,
        val alRespuesta: (ByteArray?) -> Unit
    )

    private val cerrojo = Cerrojo()
    private val cola = ArrayDeque<Orden>()
    private val hilo = HiloUnico("meshcore-ordenes")
    private var bombeando = false
    /** La orden en curso, su respuesta y el pestillo con que el hilo de lectura avisa al
     *  hilo de órdenes. */
    private var enVuelo: Orden? = null
    private var respuesta: ByteArray? = null
    private var pestillo: Pestillo? = null

    /**
     * A head insert is only used to repeat a frame rejected with a full table.
     */
    private fun encolar(o: Orden, alPrincipio: Boolean = false) {
        cerrojo.tomar()
        try {
            if (alPrincipio) cola.addFirst(o) else cola.addLast(o)
        } finally {
            cerrojo.soltar()
        }
        bombear()
    }

    private fun bombear() {
        var arrancar = false
        cerrojo.tomar()
        try {
            if (!bombeando && cola.isNotEmpty()) {
                bombeando = true
                arrancar = true
            }
        } finally {
            cerrojo.soltar()
        }
        if (!arrancar) return
        hilo.ejecutar {
            try {
                while (true) {
                    val o: Orden
                    cerrojo.tomar()
                    try {
                        o = cola.removeFirstOrNull() ?: break
                    } finally {
                        cerrojo.soltar()
                    }
                    // Each order gets a new latch, and `cerrar` opens the current one to end the
                    // wait early.
                    val p = Pestillo(1)
                    cerrojo.tomar()
                    try {
                        enVuelo = o
                        respuesta = null
                        pestillo = p
                    } finally {
                        cerrojo.soltar()
                    }
                    // A failed send skips the wait and the order gets null at once. A sent order
                    // blocks this thread until `recibir` opens the latch or PLAZO_ORDEN_MS (5 s)
                    // runs out, so the next order never goes out before then.
                    val r = if (tubo.enviar(o.trama)) {
                        p.esperar(PLAZO_ORDEN_MS)
                        cerrojo.tomar()
                        try {
                            respuesta
                        } finally {
                            cerrojo.soltar()
                        }
                    } else null
                    cerrojo.tomar()
                    try {
                        enVuelo = null
                        pestillo = null
                        respuesta = null
                    } finally {
                        cerrojo.soltar()
                    }
                    if (r == null)
                        Registro.w(TAG, "El nodo no contestó a la orden ${o.trama[0].toInt() and 0xFF}")
                    try {
                        o.alRespuesta(r)
                    } catch (t: Throwable) {
                        Registro.w(TAG, "Respuesta del nodo mal atendida", t)
                    }
                }
            } finally {
                // Una orden nueva entrelazada entre la lectura de la cola y bombeando=false
                // ya vio bombeando=true y no arrancó su hilo: re-bombear por si acaso.
                cerrojo.tomar()
                try {
                    bombeando = false
                } finally {
                    cerrojo.soltar()
                }
                val hayMas = cerrojo.tomar().let {
                    try {
                        cola.isNotEmpty()
                    } finally {
                        cerrojo.soltar()
                    }
                }
                // Orders left after closing are not pumped again.
                if (hayMas && tubo.activo) bombear()
            }
        }
    }

    override fun arrancar(): Boolean {
        // Readiness is cleared until the new start sequence sets it again.
        listo = false
        val appStart = byteArrayOf(
            CMD_APP_START, 0, 0, 0, 0, 0, 0, 0
        ) + "privchat".encodeToByteArray()
        encolar(Orden(appStart, setOf(RESP_SELF_INFO)) { r ->
            // SELF_INFO trae los ajustes de radio y el nombre del nodo.
            if (r == null) Registro.w(TAG, "El nodo no contestó a APP_START")
            else leerSelfInfo(r)
        })
        // DEVICE_INFO dice cuántos canales tiene el nodo.
        encolar(ordenDeviceQuery(3))
        return true
    }

    /** Vuelve con RESP_DEVICE_INFO: de aquí sale `maxCanales`. Con menos de 9 se reintenta
     *  hasta agotar los intentos y el nodo no queda listo. */
    private fun ordenDeviceQuery(intentos: Int): Orden =
        Orden(byteArrayOf(CMD_DEVICE_QUERY, VERSION_APP), setOf(RESP_DEVICE_INFO)) { r ->
            if (r != null) leerDeviceInfo(r)
            // Without a reply, `maxCanales` keeps whatever it held before, and on a first start
            // that is 0, which leads to a retry.
            if (maxCanales >= 9) {
                // La hora del nodo se pone con la del propio dispositivo, en segundos.
                val ahora = (ahoraMs() / 1000).toInt()
                encolar(Orden(byteArrayOf(CMD_SET_DEVICE_TIME) + le32(ahora), setOf(RESP_OK, RESP_ERR)) {})
                encolar(ordenCanal(0, NOMBRE_GENERAL, SECRETO_GENERAL) { ok ->
                    if (!ok) Registro.w(TAG, "No se pudo poner el canal de PrivChat en el nodo")
                    // Readiness depends only on SELF_INFO having given a frequency. It is set even
                    // when the channel could not be put.
                    listo = frecuenciaMhz > 0
                    Registro.i(TAG, "Nodo MeshCore ${if (listo) "listo" else "SIN AJUSTES"}: " +
                        "$modelo $firmware, $frecuenciaMhz MHz, $anchoKhz kHz, SF$factorDispersion, " +
                        "CR$tasaCodificacion, $maxCanales canales")
                    if (listo) {
                        alListo?.invoke()
                        alCambio?.invoke()
                        // Se recoge lo que el nodo tenga guardado y se leen sus ranuras.
                        sincronizar()
                        revisarRanuras()
                    }
                })
            } else if (intentos > 1) {
                encolar(ordenDeviceQuery(intentos - 1))
            } else {
                Registro.w(TAG, "El nodo no dice cuántos canales tiene (${maxCanales}): " +
                    "no se le pone ninguno y no queda listo")
            }
        }

    private fun leerSelfInfo(r: ByteArray) {
        // Fields are read up to byte 57 and the name starts at 58. A shorter reply leaves every
        // setting unchanged, including frequency 0.
        if (r.size < 58) return
        potenciaDbm = r[2].toInt()
        huella = (4 until 8).joinToString("") { (r[it].toInt() and 0xFF).toString(16).padStart(2, '0') }
        // The raw value is divided by 1000: 869525 gives 869.525 MHz.
        frecuenciaMhz = le32(r, 48) / 1000.0
        anchoKhz = le32(r, 52) / 1000.0
        factorDispersion = r[56].toInt() and 0xFF
        tasaCodificacion = r[57].toInt() and 0xFF
        nombre = r.copyOfRange(58, r.size).decodeToString().trimEnd('\u0000').trim()
    }

    private fun leerDeviceInfo(r: ByteArray) {
        if (r.size < 4) return
        maxCanales = r[3].toInt() and 0xFF
        if (r.size >= 80) {
            modelo = r.copyOfRange(20, 60).decodeToString().trimEnd('\u0000').trim()
            firmware = r.copyOfRange(60, 80).decodeToString().trimEnd('\u0000').trim()
        }
    }

    // ── Las ranuras de canal del nodo. CMD_GET_CHANNEL da el secreto de cada una; las
    //    ranuras ajenas que repiten el secreto de un canal nuestro se vacían. ──

    /** Nuestros canales 0..7 van en las ocho últimas ranuras del nodo. */
    private fun ranura(canal: Int) = maxCanales - 8 + canal

    /** El secreto que tiene puesto cada ranura del nodo. */
    private val secretoEnRanura = HashMap<Int, ByteArray>()
    /** El secreto de cada canal nuestro. */
    private val secretoDeCanal = HashMap<Int, ByteArray>()

    private fun revisarRanuras() {
        val total = maxCanales
        for (i in 0 until total) {
            val pedir = byteArrayOf(CMD_GET_CHANNEL, i.toByte())
            encolar(Orden(pedir, setOf(RESP_CHANNEL_INFO, RESP_ERR)) { r ->
                if (r != null && (r[0].toInt() and 0xFF) == RESP_CHANNEL_INFO && r.size >= 50) {
                    cerrojo.tomar(); try { secretoEnRanura[r[1].toInt() and 0xFF] =
                        r.copyOfRange(34, 50) } finally { cerrojo.soltar() }
                }
                // The queue is serial, so the callback for the last slot runs after all the
                // others, even if that slot got no reply. With `total` 0 this never runs.
                if (i == total - 1) limpiarCopias()
            })
        }
    }

    /** Vacía las ranuras que no son nuestras pero tienen el secreto (no nulo) de un canal
     *  nuestro. */
    private fun limpiarCopias() {
        val nuestras = (0..7).map { ranura(it) }.toSet()
        val copias = cerrojo.tomar().let { try {
            // All-zero secrets mark emptied channels and are left out, so vacant slots never count
            // as copies.
            val vivos = secretoDeCanal.values.filter { s -> s.any { b -> b != 0.toByte() } }
            secretoEnRanura.filter { (k, s) ->
                k !in nuestras && vivos.any { it.contentEquals(s) } }.keys.sorted()
        } finally { cerrojo.soltar() } }
        for (indice in copias) {
            Registro.w(TAG, "Copia de un canal de PrivChat en la ranura $indice del nodo: se quita")
            // Nombre y secreto a cero: ranura vacía.
            val borrar = byteArrayOf(CMD_SET_CHANNEL, indice.toByte()) +
                ByteArray(32) + ByteArray(16)
            encolar(Orden(borrar, setOf(RESP_OK, RESP_ERR)) { r ->
                if (r != null && r[0] == RESP_OK.toByte()) { cerrojo.tomar(); try {
                    // Records the slot as empty so later checks stop treating it as a copy.
                    secretoEnRanura[indice] = ByteArray(16) } finally { cerrojo.soltar() } }
            })
        }
    }

    /** El canal nuestro de una ranura del nodo: por su posición o, si no, por el secreto
     *  que tiene puesto. Null si no es de ningún canal nuestro. */
    private fun canalDeRanura(r: Int): Int? {
        // A slot in our block maps by position alone. Any other slot needs an exact, non-zero
        // secret match.
        val directo = r - ranura(0)
        if (directo in 0..7) return directo
        return cerrojo.tomar().let { try {
            val secreto = secretoEnRanura[r] ?: return null
            secretoDeCanal.entries.firstOrNull { e ->
                e.value.contentEquals(secreto) && secreto.any { it != 0.toByte() } }?.key
        } finally { cerrojo.soltar() } }
    }

    /** CMD_SET_CHANNEL: [ranura][nombre, 32 B][secreto]. Para poner un canal o, con nombre
     *  y secreto a cero, para vaciarlo. */
    private fun ordenCanal(canal: Int, nombre: String, secreto: ByteArray,
                           alHecho: (Boolean) -> Unit): Orden {
        // The name is cut to 31 bytes, then zero-padded to 32, so the last byte is always zero.
        // For example, "PrivChat" is 8 bytes followed by 24 zeros.
        val n = nombre.encodeToByteArray().let { if (it.size > 31) it.copyOf(31) else it }
            .copyOf(32)
        val donde = ranura(canal)
        val trama = byteArrayOf(CMD_SET_CHANNEL, donde.toByte()) + n + secreto
        return Orden(trama, setOf(RESP_OK, RESP_ERR)) { r ->
            val puesto = r != null && r[0] == RESP_OK.toByte()
            if (puesto) {
                val habia: Int
                cerrojo.tomar()
                try {
                    secretoDeCanal[canal] = secreto
                    secretoEnRanura[donde] = secreto
                    habia = secretoEnRanura.size
                } finally {
                    cerrojo.soltar()
                }
                // Con el secreto nuevo puesto, una ranura ajena que lo repita es una copia.
                if (habia > 1) limpiarCopias()
            }
            alHecho(puesto)
        }
    }

    override fun ponerCanal(indice: Int, nombre: String, clave: ByteArray, alHecho: (Boolean) -> Unit) {
        // This is rejected before queueing, and `alHecho(false)` runs on the caller's thread.
        if (indice !in 0..7 || !listo) return alHecho(false)
        encolar(ordenCanal(indice, nombre, secretoDe(clave), alHecho))
    }

    override fun quitarCanal(indice: Int, alHecho: (Boolean) -> Unit) {
        if (indice !in 0..7 || !listo) return alHecho(false)
        // El canal 0 vuelve al canal general de PrivChat; los demás se vacían.
        if (indice == 0) encolar(ordenCanal(0, NOMBRE_GENERAL, SECRETO_GENERAL, alHecho))
        else encolar(ordenCanal(indice, "", ByteArray(16), alHecho))
    }

    private var contador = 0L

    override fun emitir(carga: ByteArray, canal: Int, prioridad: Int): Long {
        if (!puedeEmitir || carga.size > DATOS_CANAL_MAX || canal !in 0..7) return 0L
        // Ids start at 1, because 0 is what `emitir` returns when nothing was queued.
        val id = cerrojo.tomar().let { try { contador++; contador } finally { cerrojo.soltar() } }
        val trama = byteArrayOf(
            CMD_SEND_CHANNEL_DATA, ranura(canal).toByte(), RUTA_INUNDACION, DATA_TYPE.toByte(),
            (DATA_TYPE ushr 8).toByte()
        ) + carga
        // `lateinit` lets the callback put this same order back in the queue.
        lateinit var orden: Orden
        orden = Orden(trama, setOf(RESP_OK, RESP_ERR)) { r ->
            when {
                // Tabla llena en el nodo: se espera un poco y la trama se repite la primera.
                r != null && r[0] == RESP_ERR.toByte() && r.size > 1 && r[1] == ERR_TABLA_LLENA.toByte() -> {
                    // The wait runs on the order thread, so nothing else is sent to the node for
                    // those 500 ms.
                    Pestillo(1).esperar(ESPERA_TABLA_LLENA_MS)
                    // Putting the frame back at the head keeps it ahead of frames queued after it,
                    // so they go out in order.
                    encolar(orden, alPrincipio = true)
                }
                r != null && r[0] == RESP_ERR.toByte() -> {
                    Registro.w(TAG, "El nodo rechazó la trama $id: error ${if (r.size > 1) r[1] else -1}")
                    alError?.invoke(if (r.size > 1) r[1].toInt() else -1, id)
                    avisosDeCola++
                }
                else -> avisosDeCola++
            }
        }
        encolar(orden)
        return id
    }

    // ── Lo que llega del nodo ─────────────────────────────────────────────────

    private var sincronizando = false
    private var ultimaSincronizacionMs = 0L

    override fun recibir(mensaje: ByteArray) {
        if (mensaje.isEmpty()) return
        val codigo = mensaje[0].toInt() and 0xFF
        // This is `if`, not `else if`. A RESP_CHANNEL_DATA_RECV is handed to `datagrama` and can
        // also answer a CMD_SYNC_NEXT_MESSAGE in flight, since it is in MENSAJES.
        if (codigo == RESP_CHANNEL_DATA_RECV) datagrama(mensaje)
        // El nodo avisa de que tiene algo guardado: se pide.
        if (codigo == PUSH_MSG_WAITING) sincronizar()
        // Una respuesta (menor de 128) se entrega a la orden en curso, que corre en el
        // hilo de órdenes.
        else if (codigo < 128) cerrojo.tomar().let {
            try {
                val o = enVuelo
                // Only the first matching reply is kept (`respuesta == null`). RESP_ERR always
                // counts as a reply, whatever the order expected. Codes the order does not expect
                // are dropped.
                if (o != null && respuesta == null && (codigo in o.esperados || codigo == RESP_ERR)) {
                    respuesta = mensaje
                    pestillo?.abrir()
                }
            } finally {
                cerrojo.soltar()
            }
        }
    }

    /** Datos de canal recibidos: [código][snr*4][..][..][ranura][..][tipo, 2 B][largo][datos]. */
    private fun datagrama(m: ByteArray) {
        if (m.size < 9) return
        // A signed byte in quarter dB: -20 gives -5.0.
        val snr = m[1] / 4.0f
        val ranuraNodo = m[4].toInt() and 0xFF
        val tipo = (m[6].toInt() and 0xFF) or ((m[7].toInt() and 0xFF) shl 8)
        val largo = m[8].toInt() and 0xFF
        if (tipo != DATA_TYPE) return
        // The declared length is checked against the bytes received before copying.
        if (9 + largo > m.size) {
            avisar("Datagrama de PrivChat cortado: ${m.size - 9} de $largo B (¿Bluetooth con poca MTU?)")
            return
        }
        val canal = canalDeRanura(ranuraNodo)
        if (canal == null) {
            avisar("Datagrama de PrivChat por la ranura $ranuraNodo del nodo, que no es de ningún canal nuestro")
            return
        }
        try {
            alTrama?.invoke(m.copyOfRange(9, 9 + largo), 0L, snr, 0, canal)
        } catch (t: Throwable) {
            Registro.w(TAG, "Trama de la malla mal atendida", t)
        }
    }

    private var ultimoAvisoMs = 0L

    /** Avisa en el log como mucho una vez por minuto. */
    private fun avisar(texto: String) {
        val ahora = ahoraMs()
        val decir = cerrojo.tomar().let {
            try {
                // One shared timestamp, so both warnings together are limited to one per minute.
                if (ahora - ultimoAvisoMs >= 60_000L) { ultimoAvisoMs = ahora; true }
                else false
            }
            finally { cerrojo.soltar() }
        }
        if (decir) Registro.w(TAG, texto)
    }

    /** Pide al nodo sus mensajes guardados, uno tras otro, hasta NO_MORE_MESSAGES. */
    private fun sincronizar() {
        val empezar = cerrojo.tomar().let {
            try {
                if (sincronizando) false
                else { sincronizando = true; ultimaSincronizacionMs = ahoraMs(); true }
            }
            finally { cerrojo.soltar() }
        }
        if (empezar) encolar(ordenSiguiente())
    }

    private fun ordenSiguiente(): Orden =
        Orden(byteArrayOf(CMD_SYNC_NEXT_MESSAGE), MENSAJES) { r ->
            val sigue = r != null && (r[0].toInt() and 0xFF) != RESP_NO_MORE_MESSAGES
            if (sigue && tubo.activo) {
                encolar(ordenSiguiente())
            } else {
                cerrojo.tomar()
                try {
                    sincronizando = false
                }
                finally { cerrojo.soltar() }
            }
        }

    /** Cada [SINCRONIZAR_CADA_MS] se vuelve a pedir lo que el nodo tenga guardado. */
    override fun mantenimiento(ahora: Long) {
        if (!listo) return
        val ultima = cerrojo.tomar().let { try { ultimaSincronizacionMs } finally { cerrojo.soltar() } }
        if (ahora - ultima > SINCRONIZAR_CADA_MS) sincronizar()
    }

    override fun cerrar() {
        listo = false
        cerrojo.tomar().let {
            try {
                // Opening the latch frees the order thread from the rest of its 5 s wait.
                cola.clear(); pestillo?.abrir()
            }
            finally { cerrojo.soltar() }
        }
        tubo.cerrar()
        hilo.apagar()
    }

    companion object {
        private const val TAG = "ClienteMeshCore"

        /** Lo más que cabe de datos en una trama de canal. */
        const val DATOS_CANAL_MAX = 163
        /** Tipo de datos de las tramas de PrivChat. */
        const val DATA_TYPE = 65360
        /** El nombre con el que se pone el canal general de PrivChat en el nodo. */
        const val NOMBRE_GENERAL = "PrivChat"
        /** Secreto del canal general de PrivChat (canal 0). */
        val SECRETO_GENERAL: ByteArray =
            sha256("privchat-meshcore:malla-de-todos:1".encodeToByteArray()).copyOf(16)

        const val CMD_APP_START: Byte = 1
        const val CMD_SET_DEVICE_TIME: Byte = 6
        const val CMD_SYNC_NEXT_MESSAGE: Byte = 10
        const val CMD_DEVICE_QUERY: Byte = 22
        const val CMD_GET_CHANNEL: Byte = 31
        const val CMD_SET_CHANNEL: Byte = 32
        const val CMD_SEND_CHANNEL_DATA: Byte = 62
        private const val VERSION_APP: Byte = 3

        const val RESP_OK = 0
        const val RESP_ERR = 1
        const val RESP_SELF_INFO = 5
        const val RESP_NO_MORE_MESSAGES = 10
        const val RESP_DEVICE_INFO = 13
        const val RESP_CHANNEL_INFO = 18
        const val RESP_CHANNEL_DATA_RECV = 27
        const val PUSH_MSG_WAITING = 131
        private const val ERR_TABLA_LLENA = 3

        /** Ruta de inundación en CMD_SEND_CHANNEL_DATA. */
        const val RUTA_INUNDACION: Byte = 0xFF.toByte()

        /** Las respuestas que puede dar CMD_SYNC_NEXT_MESSAGE. */
        private val MENSAJES = setOf(7, 8, 16, 17, RESP_CHANNEL_DATA_RECV, RESP_NO_MORE_MESSAGES)

        /** Lo que se espera la respuesta de una orden. */
        private const val PLAZO_ORDEN_MS = 5_000L
        /** Espera antes de repetir una trama rechazada con la tabla llena (error 3). */
        private const val ESPERA_TABLA_LLENA_MS = 500L
        private const val SINCRONIZAR_CADA_MS = 30_000L

        /** El secreto del canal, de su clave: SHA-256 con un prefijo, en 16 B. */
        fun secretoDe(clave: ByteArray): ByteArray =
            "privchat-meshcore:canal:1:".encodeToByteArray().let { sha256(it + clave) }.copyOf(16)

        /** El tope de emisión, por mil, según la banda de la frecuencia. */
        fun limitePorFrecuencia(mhz: Double): Int = when {
            // The narrow 869.4–869.65 band must be tested before the wider 863–870 range: 869.525
            // gives 100, 868.1 gives 10.
            mhz in 869.400..869.650 -> 100
            mhz in 863.000..870.000 -> 10
            mhz in 433.050..434.790 -> 100
            else -> 1000
        }

        private fun le32(v: Int): ByteArray = byteArrayOf(
            v.toByte(), (v ushr 8).toByte(), (v ushr 16).toByte(), (v ushr 24).toByte()
        )

        /**
         * A Long keeps values with the top bit set positive.
         */
        private fun le32(b: ByteArray, p: Int): Long =
            (b[p].toLong() and 0xFF) or ((b[p + 1].toLong() and 0xFF) shl 8) or
                ((b[p + 2].toLong() and 0xFF) shl 16) or ((b[p + 3].toLong() and 0xFF) shl 24)
    }
}
