/*
 * Adapts the shared in-memory bus to the transport and invitation interfaces under one fixed
 * address, so listening, sending and invitation fetches all go through LoopbackNetwork.
 */
package es.cynovex.p2pmsg.transport

/** Implementación del [Transport] y de las invitaciones sobre [LoopbackNetwork]. */
class LoopbackTransport(private val address: String) : Transport, TransporteInvitaciones, AtiendeInvitaciones {
    override fun listen(onMessage: (ByteArray) -> Unit) = LoopbackNetwork.register(address, onMessage)

    /**
     * Assigning null leaves any handler already registered on the bus in place; only stop()
     * removes it.
     */
    override var manejadorInvitaciones: ((ByteArray) -> ByteArray?)? = null
        set(value) { field = value; if (value != null) LoopbackNetwork.registerInvitationHandler(address, value) }

    override fun invitationFetch(onion: String, request: ByteArray): ByteArray? =
        LoopbackNetwork.fetchInvitation(onion, request)

    /**
     * Returns false only when nothing listens at the target; otherwise the copy is delivered later
     * on the bus's single thread.
     */
    override fun send(address: String, data: ByteArray): Boolean = LoopbackNetwork.deliver(address, data)

    override fun myAddress(): String = address

    /** Deregistra esta dirección del bus. */
    fun stop() = LoopbackNetwork.unregister(address)
}
