package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.FaltanBytes
import es.cynovex.p2pmsg.comun.LectorBytes

/**
 * Payload interno de los adjuntos. Binario, big-endian.
 *
 * ### Formato base
 * `u16 longitud_nombre | bytes(nombre UTF-8) | resto(contenido)`
 * El nombre mide como maximo 65535 bytes.
 *
 * ### Cola opcional
 * Tras el contenido puede ir, en el MISMO payload, una cola con el pie del
 * adjunto y sus flags:
 * - version 1: `contenido || pie UTF-8 || u16 longitud_pie || ASCII("PCPIE") || 01`
 * - version 2: `contenido || pie UTF-8 || u16 longitud_pie || u8 flags || ASCII("PCPIE") || 02`
 *   (bit 0 de flags = consumo unico)
 * - version 3: `contenido || pie UTF-8 || u16 longitud_pie || reel_bloque(34) || u8 flags || ASCII("PCPIE") || 03`
 *   (bit 1 de flags siempre activo)
 *
 * Con reel-nonce se emite SIEMPRE la version 3; de consumo unico sin
 * reel-nonce, la version 2; con pie y nada mas, la version 1; sin nada de
 * eso no hay cola. La version 1 se lee como flags = 0 (adjunto normal).
 *
 * Separar la cola de forma determinista es trivial PORQUE es una cola:
 * mirando el final del payload en orden fijo, no hace falta ningun
 * delimitador que pueda colisionar con bytes de contenido binario.
 */
object AttachmentPayload {
    data class Decoded(
        val name: String,
        val content: ByteArray,
        val pie: String = "",
        val unaVez: Boolean = false,
        val reel: ReelBloque? = null,
    )

    fun encode(
        name: String,
        content: ByteArray,
        pie: String = "",
        unaVez: Boolean = false,
        reel: ReelBloque? = null,
    ): ByteArray {
        val cabecera = cabecera(name)
        val cola = cola(pie, unaVez, reel)
        return cabecera + content + cola
    }

    /** Cabecera del payload de adjunto: `u16 longitud_nombre | nombre UTF-8`. */
    fun cabecera(name: String): ByteArray {
        val nameBytes = name.encodeToByteArray()
        require(nameBytes.size <= 0xFFFF) { "Nombre de adjunto demasiado largo" }
        // Lengths above 32767 become negative Shorts but keep the same 16 bits. Readers mask with
        // 0xFF/0xFFFF to recover the unsigned value.
        return EscritorBytes(2 + nameBytes.size)
            .putShort(nameBytes.size.toShort())
            .put(nameBytes)
            .array()
    }

    /**
     * La cola de un adjunto de mensaje normal, como bytes aparte. Vacia si no
     * hay pie, no es de un solo uso y no tiene reel-nonce.
     */
    fun cola(pie: String = "", unaVez: Boolean = false, reel: ReelBloque? = null): ByteArray {
        val pieBytes = pie.encodeToByteArray()
        require(pieBytes.size <= PIE_MAX_BYTES) { "Pie demasiado largo" }
        return when {
            // The reel branch is tested first, so a reel-nonce always produces version 3 even when
            // unaVez is also set. Its flags carry only FLAG_REEL, and separarPie reads unaVez only
            // from version 2.
            reel != null ->
                EscritorBytes(pieBytes.size + COLA_FIJA_3)
                    .put(pieBytes)
                    .putShort(pieBytes.size.toShort())
                    .put(reel.encode())
                    .put(FLAG_REEL.toByte())
                    .put(MARCA)
                    .put(VERSION_COLA_3)
                    .array()

            unaVez ->
                EscritorBytes(pieBytes.size + COLA_FIJA_2)
                    .put(pieBytes)
                    .putShort(pieBytes.size.toShort())
                    .put(FLAG_UNA_VEZ.toByte())
                    .put(MARCA)
                    .put(VERSION_COLA_2)
                    .array()

            // With no pie, no unaVez and no reel, nothing is appended, so the payload is just
            // header plus content.
            pieBytes.isEmpty() -> ByteArray(0)
            else ->
                EscritorBytes(pieBytes.size + COLA_FIJA)
                    .put(pieBytes)
                    .putShort(pieBytes.size.toShort())
                    .put(MARCA)
                    .put(VERSION_COLA)
                    .array()
        }
    }

    /** Cabecera leida, sin tocar el contenido. */
    data class Cabecera(val name: String, val bytes: Int)

    /** Cola leida, sin tocar el contenido. */
    data class Cola(
        val bytes: Int,
        val pie: String,
        val unaVez: Boolean,
        val reel: ReelBloque? = null,
    )

    /**
     * Cabecera completa (nombre), o null si `bytes` aun no contiene todos los
     * bytes del nombre (o ni siquiera la longitud). Permite anotarla antes de
     * tener el contenido.
     */
    fun leerCabecera(bytes: ByteArray): Cabecera? {
        if (bytes.size < 2) return null
        val longitud =
            ((bytes[0].toInt() and 0xFF) shl 8) or
                (bytes[1].toInt() and 0xFF)
        val fin = 2 + longitud
        /**
         * A partial prefix returns null instead of throwing. Only the name has to be present, not
         * the content.
         */
        if (bytes.size < fin) return null
        /**
         * bytes is the header size, which is the offset where the content starts. For example,
         * "a.txt" gives 2 + 5 = 7.
         */
        return Cabecera(bytes.decodeToString(2, fin), fin)
    }

    /**
     * La cola, leida del final de `resto`, que es todo lo que queda tras la
     * cabecera. No hay cola si el final no es una version conocida precedida
     * de la marca, o si no cabe el pie declarado: entonces `bytes == 0` y
     * `pie == ""`.
     */
    fun leerCola(resto: ByteArray): Cola {
        val separado = separarPie(resto)
        return Cola(
            bytes = resto.size - separado.contenido.size,
            pie = separado.pie,
            unaVez = separado.unaVez,
            reel = separado.reel,
        )
    }

    fun decode(bytes: ByteArray): Decoded {
        try {
            val buffer = LectorBytes(bytes)
            // Masking turns the signed Short back into 0..65535. A FaltanBytes from these reads is
            // reported as a truncated attachment.
            val nameLength = buffer.getShort().toInt() and 0xFFFF
            if (buffer.remaining() < nameLength) {
                throw PacketError("Adjunto truncado en el nombre")
            }
            val nameBytes = ByteArray(nameLength)
            buffer.get(nameBytes)
            val resto = ByteArray(buffer.remaining()).also { buffer.get(it) }
            val separado = separarPie(resto)
            return Decoded(
                name = nameBytes.decodeToString(),
                content = separado.contenido,
                pie = separado.pie,
                unaVez = separado.unaVez,
                reel = separado.reel,
            )
        } catch (e: FaltanBytes) {
            throw PacketError("Adjunto truncado")
        }
    }

    private val MARCA = "PCPIE".encodeToByteArray()
    private const val VERSION_COLA: Byte = 1
    private const val VERSION_COLA_2: Byte = 2
    private const val VERSION_COLA_3: Byte = 3
    private const val FLAG_UNA_VEZ: Int = 1 shl 0
    private const val FLAG_REEL: Int = 1 shl 1

    /** Tamano fijo de la cola de la version 1 (sin flags). */
    private val COLA_FIJA = 2 + MARCA.size + 1 // u16 longitud_pie, marca, u8 version
    private val COLA_FIJA_2 = 3 + MARCA.size + 1 // + u8 flags tras la longitud
    /**
     * Tail sizes are 8 bytes for version 1, 9 for version 2 and 43 for version 3. The largest
     * tail, 4096 + 43 = 4139 bytes, fits inside VENTANA_COLA.
     */
    private val COLA_FIJA_3 = 37 + MARCA.size + 1 // + bloque reel-nonce (34) + u8 flags tras la longitud

    /** Tamano maximo del pie, en bytes. */
    const val PIE_MAX_BYTES = 4096

    /**
     * Ventana maxima de bytes a inspeccionar al final de un adjunto recibido
     * para localizar la cola: cubre el pie de [PIE_MAX_BYTES] bytes y la parte
     * fija de la cola.
     */
    const val VENTANA_COLA = 4160

    private class Separado(
        val contenido: ByteArray,
        val pie: String,
        val unaVez: Boolean,
        val reel: ReelBloque?,
    )

    /**
     * Igual que [decode] pero sobre bytes SIN la cabecera de nombre: el
     * `resto` del payload (contenido + opcional cola).
     */
    private fun separarPie(resto: ByteArray): Separado {
        val n = resto.size
        val sin = Separado(resto, "", false, null)
        /**
         * With n >= COLA_FIJA (8), the version byte and the five marker bytes at n-6 until n-1 are
         * in range. The longer v2 and v3 tails are checked against their own size below.
         */
        if (n < COLA_FIJA) return sin
        val version = resto[n - 1]
        val esV1 = version == VERSION_COLA
        val esV2 = version == VERSION_COLA_2
        val esV3 = version == VERSION_COLA_3
        if (!(esV1 || esV2 || esV3)) return sin
        val marcaEn = n - 1 - MARCA.size
        for (i in MARCA.indices) {
            if (resto[marcaEn + i] != MARCA[i]) return sin
        }
        val fija =
            when {
                esV3 -> COLA_FIJA_3
                esV2 -> COLA_FIJA_2
                else -> COLA_FIJA
            }
        /**
         * Version 2 needs 9 bytes and version 3 needs 43. A shorter resto that ends in the marker
         * is treated as plain content with no tail.
         */
        if (n < fija) return sin
        val pieLen =
            ((resto[n - fija].toInt() and 0xFF) shl 8) or
                (resto[n - fija + 1].toInt() and 0xFF)
        /**
         * Rejecting a pieLen larger than n - fija keeps pieStart at zero or above, so a declared
         * length can never index before the start of the array.
         */
        if (pieLen > PIE_MAX_BYTES || pieLen > n - fija) return sin
        // Offsets de la cola (todos relativos a n):
        //   u16 longitud_pie = n - fija
        //   flags (v2/v3)    = n - 2 - MARCA.size
        //   reel_bloque v3   = (n - 2 - MARCA.size - 34) until (n - 2 - MARCA.size)
        val flags =
            if (esV1) {
                0
            } else {
                resto[n - 2 - MARCA.size].toInt() and 0xFF
            }
        /**
         * Version 1 always reads as flags 0, and version 3 never reports unaVez whatever its bit 0
         * holds.
         */
        val unaVez = esV2 && (flags and FLAG_UNA_VEZ) != 0
        val reel: ReelBloque? =
            if (!esV3) {
                null
            } else {
                // A version 3 tail without bit 1 in flags, or whose 34-byte block
                // ReelBloque.decode returns null for, is not a tail, so the whole resto stays as
                // content.
                if ((flags and FLAG_REEL) == 0) return sin
                val inicioBloque = n - 2 - MARCA.size - ReelBloque.BYTES
                ReelBloque.decode(resto.copyOfRange(inicioBloque, inicioBloque + ReelBloque.BYTES))
                    ?: return sin
            }
        val pieStart = n - fija - pieLen
        /**
         * Invalid UTF-8 in the pie is replaced rather than rejected, because decodeToString does
         * not throw by default.
         */
        val pie = resto.decodeToString(pieStart, pieStart + pieLen)
        /**
         * Example: 10 content bytes plus pie "hola" in version 1 give n = 22 and fija = 8, so
         * pieStart = 22 - 8 - 4 = 10.
         */
        return Separado(resto.copyOf(pieStart), pie, unaVez, reel)
    }
}
