package es.cynovex.privchat.malla

import es.cynovex.p2pmsg.comun.ahoraMs

/**
 * El radio de la malla, sea cual sea su red: la interfaz comun de
 * [ClienteMalla] y [ClienteMeshCore].
 */
interface RadioMalla {

    /** Que red habla este nodo. */
    val red: Red

    /** Cliente en marcha. */
    val activo: Boolean
    /** Listo para usarse. */
    val listo: Boolean

    /** Si ahora se puede emitir. */
    val puedeEmitir: Boolean

    /** Cuanto cabe en una trama. */
    val cargaMaxima: Int

    /** Limite de emision, en tanto por mil. */
    val limiteDeEmisionPorMil: Int

    /** Huecos en la cola de emision. */
    val huecosEnCola: Int

    /** Cuantos avisos de cola ha habido. */
    val avisosDeCola: Long

    /** El modem, para calcular los tiempos en el aire. */
    fun modem(): TiempoDeAire.Modem

    /** Manda [carga] por [canal]. */
    fun emitir(carga: ByteArray, canal: Int = 0, prioridad: Int = 64): Long

    // -- Lo que entra --

    var alTrama: ((carga: ByteArray, origen: Long, snr: Float, rssi: Int, canal: Int) -> Unit)?
    var alRepetido: ((Int) -> Unit)?
    var alError: ((Int, Long) -> Unit)?
    var alListo: (() -> Unit)?
    var alCambio: (() -> Unit)?

    // -- Ciclo de vida --

    /** Arranca el cliente. */
    fun arrancar(): Boolean
    /** Un mensaje que entro por el tubo. */
    fun recibir(mensaje: ByteArray)
    /** Tick de mantenimiento. */
    fun mantenimiento(ahora: Long = ahoraMs())
    fun cerrar()

    /** Mete una sala en el nodo; [alHecho] dice si se hizo. */
    fun ponerCanal(indice: Int, nombre: String, clave: ByteArray, alHecho: (Boolean) -> Unit)
    /** Quita una sala; [alHecho] dice si se hizo. */
    fun quitarCanal(indice: Int, alHecho: (Boolean) -> Unit)

    /** Las redes que se saben hablar. */
    enum class Red { MESHTASTIC, MESHCORE }

    /**
     * The client is chosen by the tube's network, so both clients must implement this whole
     * interface.
     */
    companion object {
        /** El cliente para la red del tubo. */
        fun para(tubo: TuboMalla): RadioMalla = when (tubo.red) {
            Red.MESHTASTIC -> ClienteMalla(tubo)
            Red.MESHCORE -> ClienteMeshCore(tubo)
        }
    }
}
