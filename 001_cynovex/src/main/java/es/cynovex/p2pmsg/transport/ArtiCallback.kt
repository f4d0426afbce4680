package es.cynovex.p2pmsg.transport

/**
 * Receives events from the native side. A null from the request methods rejects or ignores the
 * request.
 */
interface ArtiCallback {
    fun onStatus(status: String)

    fun onMessage(data: ByteArray)

    /**
     * Petición a un canal identificado por [onion]. Devuelve la respuesta, o null
     * para rechazarla.
     */
    fun onChannelRequest(onion: String, request: ByteArray): ByteArray?

    /**
     * Petición de invitación. Devuelve la respuesta, o null si no se atiende.
     */
    fun onInvitationRequest(request: ByteArray): ByteArray?
}
