package es.cynovex.p2pmsg.escaner

import java.io.InputStream

/**
 * El PDF como flujo: cada trozo se pide al llegar a él y se suelta al pasar al
 * siguiente, así el documento entero nunca está en memoria.
 */
internal class FlujoPdf(private val trozos: List<Trozo>) : InputStream() {

    private var indice = 0
    private var actual: ByteArray? = null
    private var pos = 0

    private fun asegurar(): Boolean {
        // Looping skips zero-length chunks, so a read with len > 0 never returns 0 while data
        // remains.
        while (actual == null || pos >= actual!!.size) {
            if (indice >= trozos.size) return false
            val t = trozos[indice++]
            val datos = t.datos()
            // A size mismatch would invalidate every xref offset computed in preparar, so it fails
            // with IllegalStateException instead.
            check(datos.size.toLong() == t.largo) { "la página no mide lo anunciado" }
            actual = datos
            pos = 0
        }
        return true
    }

    override fun read(): Int {
        if (!asegurar()) return -1
        return actual!![pos++].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        if (!asegurar()) return -1
        val a = actual!!
        val n = minOf(len, a.size - pos)
        a.copyInto(b, off, pos, pos + n)
        pos += n
        return n
    }

    override fun close() {
        actual = null
        // After close, reads return -1 and no further chunk is requested.
        indice = trozos.size
    }
}
