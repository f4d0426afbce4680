package es.cynovex.p2pmsg.transport

/**
 * [Transport] sobre servicios ocultos de Tor. Sin implementar: requiere un runtime con acceso a la
 * red Tor.
 */
class TorHiddenServiceTransport private constructor() : Transport {

    /**
     * create is the only way to build an instance because the constructor is private.
     */
    companion object {
        fun create(): TorHiddenServiceTransport = TorHiddenServiceTransport()
    }

    /**
     * Every member throws NotImplementedError, so any use fails at the first call.
     */
    override fun listen(onMessage: (ByteArray) -> Unit) {
        throw NotImplementedError("Requiere runtime con acceso a la red Tor (arti/Orbot).")
    }

    override fun send(address: String, data: ByteArray): Boolean {
        throw NotImplementedError("Requiere runtime con acceso a la red Tor.")
    }

    override fun myAddress(): String {
        throw NotImplementedError("Requiere runtime con acceso a la red Tor.")
    }
}
