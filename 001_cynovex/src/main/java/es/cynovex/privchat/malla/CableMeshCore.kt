package es.cynovex.privchat.malla

/**
 * El envoltorio de las tramas de MeshCore por el puerto serie: de la app al nodo
 * `'<'` + largo u16 little-endian + trama; del nodo a la app `'>'` + largo + trama.
 */
object CableMeshCore {
    /** Marca de las tramas que van al nodo. */
    const val HACIA_NODO: Byte = 0x3C
    /** Marca de las tramas que vienen del nodo. */
    const val DESDE_NODO: Byte = 0x3E
    /** La trama más larga que maneja el nodo. */
    const val TRAMA_MAXIMA = 172

    /** Envuelve una trama para mandarla al nodo. */
    fun envolver(trama: ByteArray): ByteArray {
        require(trama.size <= TRAMA_MAXIMA) { "trama de ${trama.size} B: el máximo es $TRAMA_MAXIMA" }
        return byteArrayOf(HACIA_NODO, trama.size.toByte(), (trama.size shr 8).toByte()) + trama
    }

    /** Rehace las tramas del nodo con los bytes tal como llegan, a trozos. */
    class Desenvolvedor(private val alTrama: (ByteArray) -> Unit) {
        private var buf = ByteArray(0)

        fun recibir(trozo: ByteArray) {
            buf += trozo
            while (true) {
                // Lo que haya antes de la marca se descarta.
                val i = buf.indexOf(DESDE_NODO)
                if (i < 0) { buf = ByteArray(0); return }
                if (i > 0) buf = buf.copyOfRange(i, buf.size)
                if (buf.size < 3) return
                val largo = (buf[1].toInt() and 0xFF) or ((buf[2].toInt() and 0xFF) shl 8)
                // Un largo imposible: la marca no era de verdad; se busca la siguiente.
                if (largo > TRAMA_MAXIMA) { buf = buf.copyOfRange(1, buf.size); continue }
                if (buf.size < 3 + largo) return
                val t = buf.copyOfRange(3, 3 + largo)
                buf = buf.copyOfRange(3 + largo, buf.size)
                alTrama(t)
            }
        }
    }
}
