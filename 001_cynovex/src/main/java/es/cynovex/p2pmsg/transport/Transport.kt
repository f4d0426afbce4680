package es.cynovex.p2pmsg.transport

/**
 * CONTRATO COMÚN de transporte de paquetes cifrados.
 *
 * El transporte mueve bytes opacos entre DIRECCIONES de red opacas; no sabe
 * de cifrado ni de identidades.
 */
interface Transport {
    /**
     * Empieza a aceptar paquetes entrantes.
     * [onMessage] recibe los bytes de cada paquete.
     */
    fun listen(onMessage: (ByteArray) -> Unit)

    /**
     * Entrega un paquete. true si el transporte aceptó el paquete.
     * [address] es una DIRECCIÓN de transporte opaca.
     */
    fun send(address: String, data: ByteArray): Boolean

    /**
     * Dirección con la que los demás pueden llegar a este transporte.
     */
    fun myAddress(): String

    /**
     * Entrega de RELLENO (chaff). Por defecto se comporta como [send].
     */
    fun enviarRelleno(address: String, data: ByteArray): Boolean = send(address, data)

    /**
     * true si la [address] designa un buzón en vez de un destino directo.
     * Por defecto false.
     */
    fun esBuzon(address: String): Boolean = false

    /**
     * true si llegar a esta [address] va por radio en vez de por red.
     * Por defecto false.
     */
    fun esPorRadio(address: String): Boolean = false
}
