package es.cynovex.privchat.buzon

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.sha256
import es.cynovex.p2pmsg.transport.Cerca
import es.cynovex.p2pmsg.transport.TransporteCerca
import es.cynovex.privchat.chat.ChatEngine

/**
 * Buzón: direcciones de buzón, codificación de las claves del par y el
 * enganche de los sobres que llegan por la cerca al motor del chat.
 */
object Buzon {

    /** Prefijo de la dirección del buzón: `buzon:` + su alias en hexadecimal. */
    const val PREFIJO = "buzon:"

    /** Bytes del alias del buzón. */
    const val ALIAS_BYTES = 16

    /** Marca de tiempo (ms) lejana: un sobre que no caduca. */
    const val SIEMPRE = 4_102_444_800_000L

    // Alias vacío: 16 bytes a cero.
    internal val ALIAS_TOR = ByteArray(ALIAS_BYTES)

    /** Dirección de texto del buzón de un alias. */
    fun direccionDe(alias: ByteArray): String = PREFIJO + hex(alias)

    /** De la dirección de texto a su alias, o null si no es de buzón. */
    internal fun aliasDe(direccion: String): ByteArray? =
        if (direccion.startsWith(PREFIJO)) {
            // The alias length is not checked, so any even-length hex string is accepted.
            unhex(direccion.removePrefix(PREFIJO))
        } else {
            null
        }

    // Tipos de trama, discriminados por el byte de tipo.
    internal const val CLAVES: Byte = 1
    internal const val SALIENTES_NUEVOS: Byte = 2
    internal const val SALIENTE: Byte = 3
    internal const val PIDE: Byte = 4
    internal const val ENTRANTE: Byte = 5
    internal const val FIN: Byte = 6
    internal const val RECIBIDO: Byte = 7

    /** Tope de un sobre en el protocolo. */
    const val MAX_SOBRE = 2 * 1024 * 1024 - 1024

    /** Tope de un sobre que viaja por esta vía. */
    const val MAX_SOBRE_TOR = 1024 * 1024 - 107

    // Un byte con el número de claves (hasta 255) y luego cada clave de 32 bytes.
    internal fun codificarClaves(c: Cerca.ClavesDelPar): ByteArray {
        // The count travels in a single byte, so only the first 255 keys are encoded and any
        // beyond are dropped. At most that is 1 + 255 × 32 = 8161 bytes.
        val todas = c.aceptadas.take(255)
        val b = EscritorBytes(1 + 32 * todas.size)
        b.put(todas.size.toByte())
        todas.forEach { b.put(it) }
        return b.array()
    }

    // Inversa de codificarClaves; la primera clave es la principal. Null si
    // no hay ninguna o los bytes no alcanzan.
    internal fun decodificarClaves(bytes: ByteArray): Cerca.ClavesDelPar? =
        runCatching {
            val l = LectorBytes(bytes)
            // Masking with 0xff reads the count as 0..255. Without it, counts above 127 would turn
            // negative.
            val n = l.get().toInt() and 0xff
            // This return leaves decodificarClaves itself, so a zero count yields null rather than
            // an empty key list.
            if (n == 0) return null
            // Any exception while reading the n keys is caught by runCatching and also yields
            // null.
            val claves = List(n) { ByteArray(32).also { l.get(it) } }
            Cerca.ClavesDelPar(claves.first(), claves)
        }.getOrNull()

    /**
     * Registra al engine como depositante del buzón de la cerca: cada sobre
     * que llega por el buzón va por el motor de siempre.
     */
    fun depositante(engine: ChatEngine, cerca: TransporteCerca) {
        cerca.alSobreDeBuzon = { sobre -> engine.procesarSobre(sobre, true) }
    }

    // La huella de un sobre: SHA-256 plano.
    internal fun huella(sobre: ByteArray): ByteArray = sha256(sobre)

    private const val DIGITOS = "0123456789abcdef"
    internal fun hex(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        for (x in b) {
            // Bytes are signed, so the shift sign-extends. The mask keeps one nibble, and -1
            // becomes "ff".
            sb.append(DIGITOS[(x.toInt() shr 4) and 0xF])
            sb.append(DIGITOS[x.toInt() and 0xF])
        }
        return sb.toString()
    }

    internal fun unhex(t: String): ByteArray? {
        // Odd lengths, and non-hex pairs that make toInt throw, give null.
        if (t.length % 2 != 0) return null
        return runCatching {
            ByteArray(t.length / 2) { i -> t.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
        }.getOrNull()
    }
}
