package es.cynovex.privchat.malla

import es.cynovex.p2pmsg.comun.Base64Url
import java.security.SecureRandom

/**
 * Una malla privada: un canal de la radio con su nombre y su clave, que se
 * comparte con un contacto por un enlace `privchat-malla:1.<aparte>.<clave>.<nombre>`
 * (clave y nombre en Base64 URL). [aparte] la pone en el canal principal de la
 * radio en vez de en uno secundario.
 */
class MallaPropia(
    /** Nombre del canal, como mucho [NOMBRE_MAX] bytes en UTF-8. */
    val nombre: String,
    /** Clave del canal (PSK). */
    val clave: ByteArray,
    /** Si va aparte, en el canal principal. */
    val aparte: Boolean,
) {
    /** El enlace que se comparte. */
    fun enlace(): String =
        MARCA + VERSION + "." + (if (aparte) "1" else "0") + "." +
            Base64Url.codificar(clave) + "." + Base64Url.codificar(nombre.encodeToByteArray())

    override fun equals(other: Any?): Boolean =
        other is MallaPropia && other.nombre == nombre && other.aparte == aparte &&
            other.clave.contentEquals(clave)

    override fun hashCode(): Int = (nombre.hashCode() * 31 + clave.contentHashCode()) * 31 + aparte.hashCode()

    companion object {
        /** Marca que distingue el enlace dentro de un texto. */
        const val MARCA = "privchat-malla:"
        private const val VERSION = "1"
        /** El nombre más largo que admite un canal de la radio, en bytes. */
        const val NOMBRE_MAX = 11
        /** Largo de la clave: AES-256. */
        const val LARGO_CLAVE = 32

        /** Una malla nueva con clave al azar. Falla si el nombre queda vacío. */
        fun nueva(nombre: String, aparte: Boolean): MallaPropia {
            var n = nombre.trim()
            while (n.encodeToByteArray().size > NOMBRE_MAX) n = n.dropLast(1)
            require(n.isNotBlank()) { "La malla necesita un nombre" }
            return MallaPropia(n, ByteArray(LARGO_CLAVE).also { SecureRandom().nextBytes(it) }, aparte)
        }

        /** La malla del enlace que haya en [texto] (puede ser un mensaje entero), o null. */
        fun deEnlace(texto: String): MallaPropia? = runCatching {
            val desde = texto.indexOf(MARCA)
            if (desde < 0) return null
            val partes = texto.substring(desde + MARCA.length).takeWhile { !it.isWhitespace() }.split('.')
            if (partes.size != 4 || partes[0] != VERSION || partes[1] !in setOf("0", "1")) return null
            val clave = Base64Url.descodificar(partes[2])
            val nombre = Base64Url.descodificar(partes[3]).decodeToString()
            if (clave.size != LARGO_CLAVE || nombre.isBlank()) return null
            MallaPropia(nombre, clave, partes[1] == "1")
        }.getOrNull()
    }
}
