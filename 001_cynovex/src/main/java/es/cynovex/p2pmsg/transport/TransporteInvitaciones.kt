package es.cynovex.p2pmsg.transport

/**
 * Petición de invitaciones a un servicio .onion.
 */
interface TransporteInvitaciones {
    /** Entrega síncrona de [request] al servicio en [onion];
     *  devuelve su respuesta, o null si no se obtuvo. */
    fun invitationFetch(onion: String, request: ByteArray): ByteArray?
}
