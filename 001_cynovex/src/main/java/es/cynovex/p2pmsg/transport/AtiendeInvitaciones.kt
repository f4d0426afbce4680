package es.cynovex.p2pmsg.transport

/**
 * Algo que puede atender invitaciones mediante un manejador. El manejador
 * recibe la petición y devuelve la respuesta.
 */
interface AtiendeInvitaciones {

    /**
     * Null means no handler. A handler returning null leaves the request unanswered.
     */
    var manejadorInvitaciones: ((ByteArray) -> ByteArray?)?
}
