package es.cynovex.p2pmsg.transport

/**
 * Servicios ocultos propios de los canales.
 */
interface TransporteCanales {
    /** Publica un servicio oculto a partir de [seed]. Devuelve la dirección
     *  .onion, o null si falla. */
    fun addChannelService(seed: ByteArray): String?

    /** Quita el servicio oculto de [onion]. */
    fun removeChannelService(onion: String): Boolean

    /** Entrega síncrona de [request] al servicio del canal en [onion];
     *  devuelve su respuesta, o null si no se obtuvo. */
    fun channelFetch(onion: String, request: ByteArray): ByteArray?
}
