package es.cynovex.privchat.escritorio.app

import es.cynovex.p2pmsg.comun.SumideroEnMemoria

/**
 * Lector MÍNIMO de contenedores Ogg/Opus: recorre páginas y paquetes sin decodificar el audio.
 */
object LectorOgg {

    /** Opus decodifica siempre a 48 kHz: los gránulos del Ogg se cuentan en esta tasa. */
    private const val TASA_GRANULO = 48000

    /**
     * Límites contra ficheros corruptos o manipulados: quien manda el archivo controla sus cabeceras
     * tanto como su cuerpo. Sin un tope, una página que promete u64 muestras lanza la duración a
     * cifras absurdas.
     */
    private const val MAX_PAGINAS = 1_000_000
    /**
     * 48000 × 86400 = 4,147,200,000 samples. Times 1000 this still fits in a Long, and the
     * resulting 86,400,000 ms fits in an Int.
     */
    private const val MAX_MUESTRAS = TASA_GRANULO * 60L * 60L * 24L // un día de audio: mucho más que cualquier nota.

    /** true si [b] arranca por una página Ogg que contiene OpusHead. */
    fun esOggOpus(b: ByteArray): Boolean {
        // Cabecera de página: "OggS" + versión + flags + granule(8) + serie(4) + sec(4) + crc(4)
        // + segmentos = 27 bytes.
        if (b.size < 27 + 20 || !esCaptura(b, 0)) return false
        // The OpusHead must fit in full (19 bytes) after the lacing table. With one segment it
        // starts at byte 28.
        val segmentos = b[26].toInt() and 0xFF
        val inicio = 27 + segmentos
        if (segmentos < 1 || inicio + 19 > b.size) return false
        return ascii(b, inicio, 8) == "OpusHead"
    }

    /**
     * Duración del audio Ogg/Opus, en milisegundos, sin decodificarlo: último gránulo menos el
     * pre-skip, a 48 kHz. Devuelve 0 si el archivo no es un Opus legible.
     */
    fun duracionMs(b: ByteArray): Int {
        var pos = 0
        var cabeceraVista = false
        var preSkip = 0
        var ultimoGranulo = 0L
        var paginas = 0

        // Post-increment caps the loop at MAX_PAGINAS pages. It also stops at the first offset
        // without "OggS" and a full 27-byte header.
        while (pos + 27 <= b.size && paginas++ < MAX_PAGINAS && esCaptura(b, pos)) {
            // The granule is read as a signed value, so one with the top bit set is negative and
            // never becomes the maximum.
            val granulo = leLong(b, pos + 6)
            val segmentos = b[pos + 26].toInt() and 0xFF
            val datos = pos + 27 + segmentos
            if (datos > b.size) break
            var tamTotal = 0
            for (i in 0 until segmentos) tamTotal += b[pos + 27 + i].toInt() and 0xFF
            if (datos + tamTotal > b.size) break

            // Only the first page is checked for OpusHead. The pre-skip is its little-endian u16
            // at bytes 10–11.
            if (!cabeceraVista) {
                // OpusHead dice cuántas muestras descartar al principio (pre-skip).
                cabeceraVista = true
                if (tamTotal < 19 || ascii(b, datos, 8) != "OpusHead") return 0
                preSkip = (b[datos + 10].toInt() and 0xFF) or ((b[datos + 11].toInt() and 0xFF) shl 8)
            }
            if (granulo > ultimoGranulo) ultimoGranulo = granulo
            pos = datos + tamTotal
        }
        // Example: a last granule of 96312 with a pre-skip of 312 gives 96000 samples, which is
        // 2000 ms.
        return when {
            !cabeceraVista -> 0
            ultimoGranulo <= preSkip -> 0
            ultimoGranulo - preSkip > MAX_MUESTRAS -> 0
            else -> (((ultimoGranulo - preSkip) * 1000) / TASA_GRANULO).toInt()
        }
    }

    /**
     * Los paquetes Opus CRUDOS del Ogg, tal cual vienen (OpusHead y OpusTags incluidos). null si el
     * flujo está cortado o tiene menos de dos paquetes.
     */
    fun paquetes(b: ByteArray): List<ByteArray>? {
        if (!esOggOpus(b)) return null
        val salida = ArrayList<ByteArray>()
        // actual is not reset between pages, so a packet that continues across pages is joined. A
        // final packet whose last lacing value is 255 is never added.
        var actual = SumideroEnMemoria()
        var pos = 0
        var paginas = 0
        while (pos + 27 <= b.size && paginas++ < MAX_PAGINAS && esCaptura(b, pos)) {
            val segmentos = b[pos + 26].toInt() and 0xFF
            var datos = pos + 27 + segmentos
            if (datos > b.size) return null
            for (i in 0 until segmentos) {
                val tam = b[pos + 27 + i].toInt() and 0xFF
                if (datos + tam > b.size) return null
                actual.write(b, datos, tam)
                datos += tam
                if (tam < 255) { // un segmento de menos de 255 BYTES cierra el paquete
                    salida.add(actual.toByteArray())
                    actual = SumideroEnMemoria()
                }
            }
            pos = datos
        }
        return salida.takeIf { it.size >= 2 }
    }

    /** canales + pre-skip de un OpusHead. */
    fun cabecera(opusHead: ByteArray): Pair<Int, Int>? {
        if (opusHead.size < 19 || ascii(opusHead, 0, 8) != "OpusHead") return null
        val canales = opusHead[9].toInt() and 0xFF
        val preSkip = (opusHead[10].toInt() and 0xFF) or ((opusHead[11].toInt() and 0xFF) shl 8)
        return canales to preSkip
    }

    /**
     * Muestras (a 48 kHz) que representa UN paquete Opus, sin decodificar nada: lo deciden el TOC y,
     * en los paquetes de código 3, el byte con el número de tramas.
     */
    fun muestrasDePaquete(paquete: ByteArray): Int {
        if (paquete.isEmpty()) return 0
        val toc = paquete[0].toInt() and 0xFF
        val config = toc shr 3
        val duracionUs = when {
            config < 12 -> intArrayOf(10_000, 20_000, 40_000, 60_000)[config and 3] // SILK
            config < 16 -> intArrayOf(10_000, 20_000)[config and 1]                 // híbrido
            else        -> intArrayOf(2_500, 5_000, 10_000, 20_000)[config and 3]   // CELT
        }
        val tramas = when (toc and 3) {
            0 -> 1                       // 1 trama
            1, 2 -> 2                    // 2 tramas
            else -> if (paquete.size > 1) paquete[1].toInt() and 0x3F else 1 // 3: cuántas → byte 2
        }
        // Example: config 1 with code 0 is 20 ms, giving 960 samples. A code-3 frame count of 0
        // gives 0.
        return ((duracionUs.toLong() * tramas * TASA_GRANULO) / 1_000_000L).toInt()
    }

    private fun esCaptura(b: ByteArray, pos: Int): Boolean =
        pos + 4 <= b.size &&
            b[pos] == 'O'.code.toByte() && b[pos + 1] == 'g'.code.toByte() &&
            b[pos + 2] == 'g'.code.toByte() && b[pos + 3] == 'S'.code.toByte()

    private fun ascii(b: ByteArray, desde: Int, n: Int): String =
        if (desde + n > b.size) "" else CharArray(n) { (b[desde + it].toInt() and 0xFF).toChar() }.concatToString()

    private fun leLong(b: ByteArray, pos: Int): Long {
        var v = 0L
        for (i in 7 downTo 0) v = (v shl 8) or (b[pos + i].toLong() and 0xFF)
        return v
    }
}
