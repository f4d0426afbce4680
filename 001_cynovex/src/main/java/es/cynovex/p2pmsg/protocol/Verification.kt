package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.Base64Url
import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.igualesTiempoConstante
import es.cynovex.p2pmsg.crypto.PublicIdentity

/**
 * El código de verificación: cómo dos usuarios confirman cara a cara que la identidad del otro es la que
 * esperan.
 *
 * ```
 * magic ("PCV", 3) | versión (1) | id_hash (32)
 * ```
 *
 * La salida se codifica en Base64-URL.
 *
 * Se codifica el hash de la identidad, no la clave pública: la verificación sólo compara fingerprints.
 */
object Verification {

    private val MAGIC = "PCV".encodeToByteArray()
    /**
     * Version 1 codes are still recognised in decode, only to reject them with their own message.
     */
    private const val VERSION: Byte = 2
    private const val HASH_BYTES = 32

    /** El código de verificación de una identidad resuelta, a partir de su `idHash`. */
    fun encode(identity: PublicIdentity): String = encodeHash(identity.idHash)

    /** El código de verificación de un contacto del que sólo se conoce su `idHash`. */
    fun encodeHash(idHash: ByteArray): String {
        require(idHash.size == HASH_BYTES) { "id_hash de ${idHash.size} bytes" }
        // 3 bytes of magic, 1 of version and 32 of hash give 36 bytes, which is 48 Base64-URL
        // characters with no padding.
        val buf = EscritorBytes(MAGIC.size + 1 + HASH_BYTES)
        buf.put(MAGIC)
        buf.put(VERSION)
        buf.put(idHash)
        return Base64Url.codificar(buf.array())
    }

    /**
     * Decodifica el `id_hash` del código. Lanza [InvalidCode] si no es un código de verificación.
     *
     * Los códigos vienen del mundo real —se pegan, se escriben a mano— y cualquier texto que no cuadre se
     * rechaza con un mensaje legible.
     */
    fun decode(text: String): ByteArray {
        val raw = try {
            // Trimming accepts codes pasted with surrounding spaces or line breaks.
            Base64Url.descodificar(text.trim())
        } catch (e: Exception) {
            // Un carácter fuera del alfabeto o un texto cualquiera: no es un código.
            throw InvalidCode("El texto no es un código de verificación", e)
        }

        // Las invitaciones empiezan por "PCI" o "PCK": se avisa de la confusión en vez de dar un error genérico.
        if (raw.size >= 3 && raw[0] == 'P'.code.toByte() && raw[1] == 'C'.code.toByte() &&
            (raw[2] == 'I'.code.toByte() || raw[2] == 'K'.code.toByte())
        ) {
            // This check runs before the magic check so an invitation gets this message and not
            // the generic one.
            throw InvalidCode("Eso es una invitación, no un código de verificación")
        }

        // Bytes de menos son un código cortado.
        if (raw.size < MAGIC.size + 1) throw InvalidCode("El código de verificación está incompleto")

        val buf = LectorBytes(raw)
        val magic = ByteArray(MAGIC.size).also { buf.get(it) }
        if (!magic.contentEquals(MAGIC)) throw InvalidCode("Eso no es un código de verificación de PrivChat")

        val version = buf.get()
        if (version == 1.toByte()) {
            // Avisar es mejor que decir "versión no soportada" sin más.
            throw InvalidCode("Código de verificación de PrivChat 1.x: esa identidad ya no vale")
        }
        // The exact length is checked only after the version, so an old or unknown version is
        // reported as such, whatever its length.
        if (version != VERSION) throw InvalidCode("Versión de código de verificación no soportada: $version")

        // La longitud tiene que ser exacta: ni bytes de menos ni de más tras el hash.
        if (raw.size != MAGIC.size + 1 + HASH_BYTES) throw InvalidCode("El código de verificación está incompleto")
        // Reached only when raw is exactly 36 bytes, so this reads the whole remainder.
        return ByteArray(HASH_BYTES).also { buf.get(it) }
    }

    /** `true` si el código escaneado corresponde exactamente a la identidad esperada. */
    fun coincide(esperado: PublicIdentity, escaneadoIdHash: ByteArray): Boolean =
        esperado.idHash.igualesTiempoConstante(escaneadoIdHash)

    class InvalidCode(message: String, cause: Throwable? = null) : Exception(message, cause)
}
