package es.cynovex.p2pmsg.transport

/**
 * Enlace con la librería nativa de arti. Esta clase no contiene lógica: carga la
 * librería y enruta a ella.
 */
internal object ArtiNative : FronteraArti {

    @Volatile private var loaded = false

    /** Ruta absoluta de la librería; si es null se carga por nombre. */
    @Volatile
    private var ruta: String? = null

    /** Fija la ruta absoluta de la librería que cargará [load]. */
    fun setRuta(ruta: String) { this.ruta = ruta }

    /** `true` si la librería quedó enganchada. */
    @Synchronized
    override fun load(): Boolean {
        if (loaded) return true
        return try {
            val r = ruta
            // System.load needs an absolute path. loadLibrary resolves the platform file name from
            // the library search path.
            if (r != null) System.load(r) else System.loadLibrary("privchat_arti")
            loaded = true
            true
        } catch (e: UnsatisfiedLinkError) {
            false
        }
    }

    /**
     * The returned handle is what every other native call here takes.
     */
    override external fun nativeStart(
        stateDir: String, cacheDir: String, hsSeed: ByteArray, logFilter: String,
        bridges: String, ptBinary: String, callback: ArtiCallback
    ): Long

    override external fun nativeBridgesInUse(handle: Long): Int

    override external fun nativeOnionAddress(handle: Long): String?

    override external fun nativeTorHttpPost(
        handle: Long, host: String, port: Int, useTls: Boolean, path: String,
        contentType: String, body: String
    ): String?

    override external fun nativeSend(handle: Long, address: String, data: ByteArray): Boolean

    /** Añade un servicio de canal con la semilla dada. Devuelve su .onion, o null. */
    override external fun nativeAddChannelService(handle: Long, seed: ByteArray): String?

    /** Retira el servicio de canal de un .onion. */
    override external fun nativeRemoveChannelService(handle: Long, onion: String): Boolean

    /** Envía [request] al servicio de canal de [onion] y devuelve la respuesta, o null. */
    override external fun nativeChannelFetch(handle: Long, onion: String, request: ByteArray): ByteArray?

    override external fun nativeStop(handle: Long)
}
