package es.cynovex.p2pmsg.comun

import java.security.MessageDigest

/**
 * Envoltorio mínimo de `MessageDigest` con SHA-256: creación, [update] y [digest].
 */
class HashSha256 {
    private val md = MessageDigest.getInstance("SHA-256")
    /**
     * By default it covers everything from `desde` to the end of the array.
     */
    fun update(datos: ByteArray, desde: Int = 0, longitud: Int = datos.size - desde) {
        md.update(datos, desde, longitud)
    }
    /**
     * `digest()` resets the state, so the same instance can start a new hash.
     */
    fun digest(): ByteArray = md.digest()
}
