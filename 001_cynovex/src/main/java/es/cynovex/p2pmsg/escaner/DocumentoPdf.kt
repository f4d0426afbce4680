package es.cynovex.p2pmsg.escaner

import java.io.InputStream

/**
 * PDF formado por trozos cuyos datos se obtienen bajo demanda.
 */
class DocumentoPdf(private val trozos: List<Trozo>) {

    val tamano: Long = trozos.sumOf { it.largo }

    /** Abre un flujo sobre los trozos. */
    fun abrir(): InputStream = FlujoPdf(trozos)

    /** Monta el documento entero en memoria. */
    fun enMemoria(): ByteArray {
        // Above Int.MAX_VALUE, toInt() would wrap and allocate the wrong size.
        require(tamano <= Int.MAX_VALUE) { "demasiado grande para memoria" }
        val salida = ByteArray(tamano.toInt())
        var pos = 0
        trozos.forEach {
            val datos = it.datos()
            // A shorter or longer chunk would misplace later bytes or overflow the buffer.
            check(datos.size.toLong() == it.largo) { "la página no mide lo anunciado" }
            datos.copyInto(salida, pos)
            pos += datos.size
        }
        return salida
    }
}
