package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.FaltanBytes
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.aHex

/**
 * Codec del payload de los mensajes de texto. El primer byte distingue
 * el formato:
 *
 * - Texto plano UTF-8: cualquier payload que no empiece por `0x03`.
 * - Versión 3: `[0x03][flags u16][ID_cita 16 bytes si flag]
 *   [menciones si flag][UTF-8...]`. Todo campo opcional lleva su flag.
 */
object TextPayload {

    private const val VERSION: Byte = 0x03
    private const val FLAG_RESPUESTA = 0x0001     // lleva ID_cita de 16 bytes
    private const val FLAG_REACCION = 0x0002      // reacción al citado
    private const val FLAG_EDICION = 0x0004       // edición del citado
    private const val FLAG_BORRADO = 0x0008       // borrado del citado
    private const val FLAG_MENCIONES = 0x0010     // lleva lista de menciones
    private const val FLAG_REELS = 0x0100         // anuncio de capacidad: reels
    private const val FLAG_GRANDE = 0x0200        // anuncio de capacidad: grande

    private const val ID_BYTES = 16

    /** Una mención: `longitud` caracteres desde `inicio`, del peer `peerId` (hex). */
    data class Mencion(val peerId: String, val inicio: Int, val longitud: Int)

    /**
     * Codifica el contenido en el formato de la versión 3. Los campos de
     * cita/reacción/edición/borrado llevan un id de mensaje (32 hex chars),
     * y las menciones la lista serializada. Reacción, edición y borrado
     * solo se marcan si hay id de cita.
     *
     * [anunciaReels] y [anunciaGrande] son anuncios de capacidad del
     * autor que viajan como flags.
     */
    fun encode(
        texto: String,
        respuestaA: String? = null,
        esReaccion: Boolean = false,
        esEdicion: Boolean = false,
        esBorrado: Boolean = false,
        menciones: List<Mencion> = emptyList(),
        anunciaReels: Boolean = true,
        anunciaGrande: Boolean = true,
    ): ByteArray {
        val cuerpo = texto.encodeToByteArray()
        var flags = 0
        /**
         * Setting the flag inside let keeps it tied to the id being present. A value that is not
         * 32 chars fails the require in hexABytes.
         */
        val id = respuestaA?.let { flags = flags or FLAG_RESPUESTA; hexABytes(it) }
        val conMenciones = menciones.isNotEmpty()
        if (conMenciones) {
            // The count goes out as one byte, and decode falls back to plain text above this
            // limit.
            require(menciones.size <= MAX_MENCIONES) { "Como mucho $MAX_MENCIONES menciones" }
            flags = flags or FLAG_MENCIONES
        }
        /**
         * These flags only mean something about a quoted message, so they are dropped without an
         * id. Decode applies the same rule.
         */
        if (esReaccion && id != null) flags = flags or FLAG_REACCION
        if (esEdicion && id != null) flags = flags or FLAG_EDICION
        if (esBorrado && id != null) flags = flags or FLAG_BORRADO
        /**
         * Both capabilities are announced by default. A decoded payload without the flags reads
         * them as false.
         */
        if (anunciaReels) flags = flags or FLAG_REELS
        if (anunciaGrande) flags = flags or FLAG_GRANDE
        /**
         * Each mention takes 19 bytes: a 16-byte peer id, a u16 start and a one-byte length. The
         * list also has a one-byte count in front. For example, 2 mentions take 1 + 2·19 = 39
         * bytes.
         */
        val tamanyoMenciones = if (conMenciones) 1 + menciones.size * (ID_BYTES + 2 + 1) else 0
        /**
         * The buffer holds exactly the version byte, 2 flag bytes, the optional 16-byte id, the
         * mentions and the UTF-8 body. For example, "hola" as a reply with no mentions takes 1 + 2
         * + 16 + 4 = 23 bytes.
         */
        val buf = EscritorBytes(1 + 2 + (if (id != null) ID_BYTES else 0) + tamanyoMenciones + cuerpo.size)
        buf.put(VERSION)
        buf.putShort(flags.toShort())
        if (id != null) buf.put(id)
        if (conMenciones) {
            buf.put(menciones.size.toByte())
            for (m in menciones) {
                // Start and length count String chars (UTF-16 units), not body bytes. The ranges
                // match the u16 and byte fields they are written into.
                require(m.inicio in 0..65535 && m.longitud in 1..255 &&
                    m.inicio + m.longitud <= texto.length) { "Mencion fuera del texto" }
                buf.put(hexABytes(m.peerId))
                buf.putShort(m.inicio.toShort())
                buf.put(m.longitud.toByte())
            }
        }
        buf.put(cuerpo)
        return buf.array()
    }

    /**
     * Despedida en el formato 1.x: el prefijo `[0x01][0x00]` seguido del
     * texto en UTF-8.
     */
    fun encodeDespedida1x(texto: String): ByteArray =
        byteArrayOf(0x01, 0x00) + texto.encodeToByteArray()

    /**
     * Lee el payload recibido. Lo que no sea versión 3, venga truncado o
     * traiga más menciones de las permitidas se devuelve como texto plano.
     */
    fun decode(bytes: ByteArray): Contenido {
        if (bytes.isEmpty() || bytes[0] != VERSION) {
            return Contenido(bytes.decodeToString(), null)
        }
        return try {
            val buf = LectorBytes(bytes)
            buf.get() // versión
            // The mask stops a set high bit from sign-extending into a negative Int.
            val flags = buf.getShort().toInt() and 0xFFFF
            val respuestaA = if (flags and FLAG_RESPUESTA != 0) {
                ByteArray(ID_BYTES).also { buf.get(it) }.aHex()
            } else null
            val menciones = if (flags and FLAG_MENCIONES != 0) {
                val n = buf.get().toInt() and 0xFF
                // This return leaves decode entirely, so the whole payload, header included,
                // becomes plain text.
                if (n > MAX_MENCIONES) return Contenido(bytes.decodeToString(), null)
                List(n) {
                    val peerId = ByteArray(ID_BYTES).also { buf.get(it) }.aHex()
                    val inicio = buf.getShort().toInt() and 0xFFFF
                    val longitud = buf.get().toInt() and 0xFF
                    Mencion(peerId, inicio, longitud)
                }
            } else emptyList()
            val cuerpo = ByteArray(buf.remaining()).also { buf.get(it) }
            val texto = cuerpo.decodeToString()
            Contenido(
                texto = texto,
                respuestaA = respuestaA,
                esReaccion = flags and FLAG_REACCION != 0 && respuestaA != null,
                esEdicion = flags and FLAG_EDICION != 0 && respuestaA != null,
                esBorrado = flags and FLAG_BORRADO != 0 && respuestaA != null,
                // Solo las que caen dentro del texto.
                menciones = menciones.filter {
                    // Decoded mentions are checked against the char length of the decoded text.
                    // Out-of-range entries are discarded, not rejected.
                    it.longitud >= 1 && it.inicio + it.longitud <= texto.length
                },
                anunciaReels = flags and FLAG_REELS != 0,
                anunciaGrande = flags and FLAG_GRANDE != 0,
            )
        } catch (e: FaltanBytes) {
            // The fallback text also includes the version and flag bytes.
            Contenido(bytes.decodeToString(), null)
        }
    }

    // ─── Menciones <-> texto ─────
    //
    // Formato: `peerId:inicio:longitud` separado por `;`.

    fun mencionesATexto(menciones: List<Mencion>): String? =
        menciones.takeIf { it.isNotEmpty() }?.joinToString(";") {
            "${it.peerId}:${it.inicio}:${it.longitud}"
        }

    fun mencionesDeTexto(texto: String?): List<Mencion> {
        if (texto.isNullOrBlank()) return emptyList()
        // A malformed entry drops only itself. The rest of the list is kept.
        return texto.split(';').mapNotNull { entrada ->
            val partes = entrada.split(':')
            if (partes.size != 3 || partes[0].length != ID_BYTES * 2) return@mapNotNull null
            val inicio = partes[1].toIntOrNull() ?: return@mapNotNull null
            val longitud = partes[2].toIntOrNull() ?: return@mapNotNull null
            Mencion(partes[0], inicio, longitud)
        }
    }

    data class Contenido(
        val texto: String,
        val respuestaA: String?,
        val esReaccion: Boolean = false,
        val esEdicion: Boolean = false,
        val esBorrado: Boolean = false,
        val menciones: List<Mencion> = emptyList(),
        val anunciaReels: Boolean = false,
        val anunciaGrande: Boolean = false,
    )

    /** Máximo de menciones por mensaje. */
    const val MAX_MENCIONES = 16

    /** Convierte un id de 32 caracteres hex en sus 16 bytes. */
    private fun hexABytes(hex: String): ByteArray {
        require(hex.length == ID_BYTES * 2) { "El id de la cita debe tener 32 caracteres hex" }
        // A pair that is not hex throws NumberFormatException from toInt(16).
        return ByteArray(ID_BYTES) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
