package es.cynovex.p2pmsg.transport

import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.mapaConcurrente

/**
 * Bus compartido en memoria. Cada [LoopbackTransport] se registra por su
 * `address`; las entregas se hacen asíncronamente en un único hilo.
 */
object LoopbackNetwork {
    /**
     * One listener per address: registering again replaces the earlier one. The map is concurrent
     * because registration and delivery can happen on different threads.
     */
    private val listeners: MutableMap<String, (ByteArray) -> Unit> = mapaConcurrente()
    // Manejadores de invitaciones, por address.
    private val invitaciones: MutableMap<String, (ByteArray) -> ByteArray?> = mapaConcurrente()
    private val delivery = HiloUnico("loopback-delivery")

    fun register(address: String, onMessage: (ByteArray) -> Unit) {
        listeners[address] = onMessage
    }

    fun unregister(address: String) {
        listeners.remove(address)
        invitaciones.remove(address)
    }

    fun registerInvitationHandler(address: String, handler: (ByteArray) -> ByteArray?) {
        invitaciones[address] = handler
    }

    /** Pide una invitación al manejador registrado para `address`; null si no hay ninguno. */
    fun fetchInvitation(address: String, request: ByteArray): ByteArray? =
        invitaciones[address]?.invoke(request.copyOf())

    fun unregisterAll() { listeners.clear(); invitaciones.clear() }

    fun isReachable(address: String) = listeners.containsKey(address)

    fun deliver(address: String, data: ByteArray): Boolean {
        // True only means a listener was registered when this ran. The listener runs later, and
        // any exception it throws is swallowed so the delivery thread keeps working.
        val listener = listeners[address] ?: return false
        delivery.ejecutar { runCatching { listener(data.copyOf()) } }  // copia: nunca comparten buffers
        return true
    }
}
