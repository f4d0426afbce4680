package es.cynovex.p2pmsg.transport

import es.cynovex.p2pmsg.comun.conjuntoConcurrente
import es.cynovex.privchat.malla.TransporteMalla

/**
 * Enruta por dirección: las `.onion` por Tor y el resto por loopback, con dos bandas más:
 *
 *  - [cerca]: se usa primero cuando el enlace con la dirección está vivo.
 *  - [malla]: último recurso de [send] cuando fallan las demás vías.
 */
class RoutingTransport(
    private val loopback: LoopbackTransport,
    private val tor: TorTransport?,
    /** Banda cercana; si no hay, como si no. */
    private val cerca: TransporteCerca? = null,
    /** Transporte de último recurso para [send]. */
    private val malla: TransporteMalla? = null,
) : Transport, TransporteInvitaciones, AtiendeInvitaciones {

    /** Direcciones cuyo último envío entregado salió por la malla. */
    private val porRadio: MutableSet<String> = conjuntoConcurrente()

    /** Recibir escucha por todas las bandas disponibles. */
    override fun listen(onMessage: (ByteArray) -> Unit) {
        loopback.listen(onMessage)
        tor?.listen(onMessage)
        cerca?.listen(onMessage)
        malla?.listen(onMessage)
    }

    /**
     * Bands are tried in order: near, then Tor or loopback, then mesh. The first one that delivers
     * ends the send.
     */
    override fun send(address: String, data: ByteArray): Boolean {
        // Primero la banda cercana, si el enlace está vivo.
        if (cerca != null && cerca.enlaceVivo(address) && cerca.send(address, data)) {
            // Delivery outside the mesh clears the radio mark, so esPorRadio reflects only the
            // most recent delivered send.
            porRadio.remove(address)
            return true
        }
        // Después la vía normal: Tor o loopback según la dirección.
        if (enviarRelleno(address, data)) {
            porRadio.remove(address)
            return true
        }
        // Por último, la malla; el destino queda marcado como alcanzado por radio.
        if (malla != null && malla.send(address, data)) {
            porRadio.add(address)
            return true
        }
        // A send that fails everywhere leaves porRadio unchanged.
        return false
    }

    /** Si la dirección es un buzón según la banda cercana. */
    override fun esBuzon(address: String): Boolean = cerca?.esBuzon(address) == true

    /** Si el último envío entregado a esa dirección salió por la malla. */
    override fun esPorRadio(address: String): Boolean = address in porRadio

    /**
     * A .onion address with no Tor returns false and never falls back to loopback.
     */
    override fun enviarRelleno(address: String, data: ByteArray): Boolean =
        if (address.endsWith(ONION_SUFFIX)) tor?.send(address, data) ?: false
        else loopback.send(address, data)

    override var manejadorInvitaciones: ((ByteArray) -> ByteArray?)? = null
        set(value) {
            // The handler goes to loopback, Tor and the near band. The mesh does not receive it.
            field = value
            loopback.manejadorInvitaciones = value
            tor?.manejadorInvitaciones = value
            cerca?.manejadorInvitaciones = value
        }

    /**
     * Con el enlace cercano vivo se pide por él; si no responde, o no hay enlace, por Tor o loopback
     * según la dirección.
     */
    override fun invitationFetch(onion: String, request: ByteArray): ByteArray? =
        if (cerca != null && cerca.enlaceVivo(onion)) cerca.invitationFetch(onion, request)
            ?: if (onion.endsWith(ONION_SUFFIX)) tor?.invitationFetch(onion, request)
            else loopback.invitationFetch(onion, request)
        else if (onion.endsWith(ONION_SUFFIX)) tor?.invitationFetch(onion, request)
        else loopback.invitationFetch(onion, request)

    /**
     * With no Tor, or an empty Tor address, the loopback address is used.
     */
    override fun myAddress(): String =
        tor?.myAddress().orEmpty().ifEmpty { loopback.myAddress() }

    /** Para todas las bandas. */
    fun stop() {
        // The mesh and near bands stop first, then loopback and Tor.
        malla?.parar()
        cerca?.parar()
        loopback.stop()
        tor?.stop()
    }

    private companion object {
        /** Las direcciones `.onion` se enrutan al Tor; el resto, al loopback. */
        const val ONION_SUFFIX = ".onion"
    }
}
