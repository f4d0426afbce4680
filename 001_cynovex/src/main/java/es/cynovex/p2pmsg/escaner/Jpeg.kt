package es.cynovex.p2pmsg.escaner

/**
 * Lo justo para leer la cabecera de un JPEG, no para decodificarlo.
 *
 * Hace falta para el PDF: la imagen va embebida con el filtro `DCTDecode`, que no
 * es otra cosa que el flujo JPEG tal cual, y sus dimensiones hay que sacarlas de
 * los marcadores SOF.
 */
object Jpeg {

    /**
     * Lee anchura, altura y componentes del primer segmento SOF. Devuelve `null` si
     * no es un JPEG del que se pueda fiar. Un JPEG progresivo (SOF2) vale igual: lo
     * único que nos importa son las dimensiones, no la forma de decodificarlo.
     */
    fun info(b: ByteArray): InfoJpeg? {
        if (b.size < 4 || b[0] != 0xFF.toByte() || b[1] != 0xD8.toByte()) return null
        var i = 2
        // Requires room for the marker and its two length bytes.
        while (i + 3 < b.size) {
            if (b[i] != 0xFF.toByte()) return null
            var m = b[i + 1].toInt() and 0xFF
            // Rellenos entre marcadores.
            while (m == 0xFF && i + 2 < b.size) {
                i++
                m = b[i + 1].toInt() and 0xFF
            }
            i += 2
            when {
                m == 0x01 || m in 0xD0..0xD7 -> continue       // TEM y RST: sin longitud
                m == 0xD9 || m == 0xDA -> return null          // EOI o SOS: aquí no hay SOF
                else -> {
                    if (i + 1 >= b.size) return null
                    val largo = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
                    if (largo < 2) return null
                    // C4, C8 and CC fall inside the SOF range but are not frame headers.
                    val esSof = m in 0xC0..0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC
                    if (esSof) {
                        // SOF layout after the marker: length (2), precision (1), height (2),
                        // width (2), components (1). The component count sits at i+7.
                        if (i + 7 >= b.size) return null
                        val alto = ((b[i + 3].toInt() and 0xFF) shl 8) or (b[i + 4].toInt() and 0xFF)
                        val ancho = ((b[i + 5].toInt() and 0xFF) shl 8) or (b[i + 6].toInt() and 0xFF)
                        val comp = b[i + 7].toInt() and 0xFF
                        // A height of 0 is rejected too, since the code never reads it from
                        // elsewhere.
                        return if (ancho > 0 && alto > 0) InfoJpeg(ancho, alto, comp) else null
                    }
                    // The length includes its own two bytes, so this lands on the next marker.
                    i += largo
                }
            }
        }
        return null
    }
}
