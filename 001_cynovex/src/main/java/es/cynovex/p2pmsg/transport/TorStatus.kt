package es.cynovex.p2pmsg.transport

/**
 * Estado del contacto con la red Tor.
 */
sealed interface TorStatus {

    /** Tor aún no se ha arrancado, o está apagado. */
    data object Stopped : TorStatus

    /** Conectando con la red de Tor. */
    data object Bootstrapping : TorStatus

    /** Tor encendido y publicando su .onion propio. */
    data class Online(val onionAddress: String) : TorStatus

    /**
     * Tor no pudo arrancar.
     * [reason] es la causa legible.
     */
    data class Failed(val reason: String) : TorStatus

    /** Tor no está disponible. */
    data object Unavailable : TorStatus
}
