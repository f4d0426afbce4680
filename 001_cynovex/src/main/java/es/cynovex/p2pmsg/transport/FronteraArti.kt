/*
 * Declares, behind an interface, the native calls that start an Arti instance, query it, post and
 * send data through it, add, fetch from and remove channel services, and stop it. The Long
 * returned by nativeStart is the handle that every later call except load takes.
 */
package es.cynovex.p2pmsg.transport

/**
 * Frontera con los métodos nativos de Arti, expuestos por JNI.
 */
internal interface FronteraArti {
    fun load(): Boolean

    fun nativeStart(
        stateDir: String,
        cacheDir: String,
        hsSeed: ByteArray,
        logFilter: String,
        bridges: String,
        ptBinary: String,
        callback: ArtiCallback,
    ): Long

    fun nativeBridgesInUse(handle: Long): Int

    fun nativeOnionAddress(handle: Long): String?

    fun nativeTorHttpPost(
        handle: Long,
        host: String,
        port: Int,
        useTls: Boolean,
        path: String,
        contentType: String,
        body: String,
    ): String?

    fun nativeSend(handle: Long, address: String, data: ByteArray): Boolean

    fun nativeAddChannelService(handle: Long, seed: ByteArray): String?

    fun nativeRemoveChannelService(handle: Long, onion: String): Boolean

    fun nativeChannelFetch(handle: Long, onion: String, request: ByteArray): ByteArray?

    fun nativeStop(handle: Long)
}
