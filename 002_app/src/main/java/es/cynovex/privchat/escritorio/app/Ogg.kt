package es.cynovex.privchat.escritorio.app

import es.cynovex.p2pmsg.comun.SumideroEnMemoria

/**
 * Piezas de un Ogg/Opus (RFC 3533 y RFC 7845): las dos cabeceras de Opus y las páginas Ogg que
 * las llevan. [MuxerOgg] las junta; [LectorOgg] las lee.
 */
object Ogg {

    /** Tabla del CRC-32 de Ogg: polinomio 0x04C11DB7, sin reflejar, de valor inicial 0. */
    private val TABLA_CRC = IntArray(256) { i ->
        var r = i shl 24
        repeat(8) { r = if (r and 0x80000000.toInt() != 0) (r shl 1) xor 0x04C11DB7 else r shl 1 }
        r
    }

    /**
     * La cabecera OpusHead (19 bytes): versión 1, [canales], [preSkip] muestras a 48 kHz que
     * descartar al empezar, la [tasaEntrada] original, ganancia 0 y familia de canales 0.
     */
    fun opusHead(canales: Int, preSkip: Int, tasaEntrada: Int): ByteArray {
        val s = SumideroEnMemoria(19)
        s.write("OpusHead".encodeToByteArray())
        s.write(1)
        s.write(canales)
        le16(s, preSkip)
        le32(s, tasaEntrada)
        le16(s, 0)
        s.write(0)
        return s.toByteArray()
    }

    /** La cabecera OpusTags: el nombre del codificador y ningún comentario. */
    fun opusTags(): ByteArray {
        val vendedor = "concentus".encodeToByteArray()
        val s = SumideroEnMemoria(16 + vendedor.size)
        s.write("OpusTags".encodeToByteArray())
        le32(s, vendedor.size)
        s.write(vendedor)
        le32(s, 0)
        return s.toByteArray()
    }

    /**
     * Una página Ogg con [paquetes] enteros: "OggS", versión 0, banderas de primera ([inicio]) y
     * última ([fin]) página, [granulo], [serial], [secuencia], CRC y la tabla de segmentos. Cada
     * paquete de n bytes ocupa n/255 segmentos de 255 más uno con el resto (0 si es múltiplo).
     */
    fun pagina(
        paquetes: List<ByteArray>,
        granulo: Long,
        serial: Int,
        secuencia: Int,
        inicio: Boolean,
        fin: Boolean,
    ): ByteArray {
        val segmentos = paquetes.sumOf { it.size / 255 + 1 }
        require(segmentos <= 255) { "demasiados segmentos para una página: $segmentos" }
        val s = SumideroEnMemoria(27 + segmentos + paquetes.sumOf { it.size })
        s.write("OggS".encodeToByteArray())
        s.write(0)
        s.write((if (inicio) 0x02 else 0) or (if (fin) 0x04 else 0))
        for (i in 0 until 8) s.write((granulo shr (8 * i)).toInt() and 0xFF)
        le32(s, serial)
        le32(s, secuencia)
        le32(s, 0) // el CRC, que se calcula con este hueco a cero
        s.write(segmentos)
        for (p in paquetes) {
            repeat(p.size / 255) { s.write(255) }
            s.write(p.size % 255)
        }
        for (p in paquetes) s.write(p)
        val pagina = s.toByteArray()
        var crc = 0
        for (b in pagina) crc = (crc shl 8) xor TABLA_CRC[((crc ushr 24) xor (b.toInt() and 0xFF)) and 0xFF]
        for (i in 0 until 4) pagina[22 + i] = (crc shr (8 * i)).toByte()
        return pagina
    }

    private fun le16(s: SumideroEnMemoria, v: Int) {
        s.write(v and 0xFF)
        s.write((v shr 8) and 0xFF)
    }

    private fun le32(s: SumideroEnMemoria, v: Int) = repeat(4) { s.write((v shr (8 * it)) and 0xFF) }
}
