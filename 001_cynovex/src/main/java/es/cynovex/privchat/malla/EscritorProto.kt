package es.cynovex.privchat.malla

import java.io.ByteArrayOutputStream

/**
 * Escritor del formato de cable de protobuf, campo a campo y en el orden en que
 * se llama. Los escalares a cero (o falsos) no se escriben, como en proto3;
 * [uint32Siempre] escribe también el cero.
 */
class EscritorProto {
    private val salida = ByteArrayOutputStream()

    /** Entero sin signo como varint; el cero se omite. */
    fun uint32(campo: Int, valor: Long) {
        if (valor != 0L) uint32Siempre(campo, valor)
    }

    /** Entero sin signo como varint, aunque sea cero. */
    fun uint32Siempre(campo: Int, valor: Int) = uint32Siempre(campo, valor.toLong() and 0xFFFFFFFFL)

    private fun uint32Siempre(campo: Int, valor: Long) {
        etiqueta(campo, 0)
        varint(valor)
    }

    /** Entero con signo: un negativo va con la extensión de signo, en diez bytes. */
    fun int32(campo: Int, valor: Int) {
        if (valor == 0) return
        etiqueta(campo, 0)
        varint(valor.toLong())
    }

    /** Cuatro bytes little-endian; el cero se omite. */
    fun fixed32(campo: Int, valor: Long) {
        if (valor == 0L) return
        etiqueta(campo, 5)
        for (i in 0 until 4) salida.write((valor ushr (8 * i)).toInt() and 0xFF)
    }

    /** Booleano como varint 1; el falso se omite. */
    fun bool(campo: Int, valor: Boolean) {
        if (valor) uint32Siempre(campo, 1L)
    }

    /** Bytes con su largo delante. */
    fun bytes(campo: Int, valor: ByteArray) {
        etiqueta(campo, 2)
        varint(valor.size.toLong())
        salida.write(valor)
    }

    /** Texto en UTF-8 con su largo delante. */
    fun texto(campo: Int, valor: String) = bytes(campo, valor.encodeToByteArray())

    /** Un mensaje anidado, ya codificado. */
    fun mensaje(campo: Int, codificado: ByteArray) = bytes(campo, codificado)

    /** Copia tal cual los bytes [desde]..[hasta] de [origen] (un campo ya codificado). */
    fun crudo(origen: ByteArray, desde: Int, hasta: Int) {
        salida.write(origen, desde, hasta - desde)
    }

    /** Lo escrito hasta ahora. */
    fun resultado(): ByteArray = salida.toByteArray()

    private fun etiqueta(campo: Int, tipo: Int) = varint(((campo.toLong() shl 3) or tipo.toLong()))

    private fun varint(valor: Long) {
        var v = valor
        while (v and 0x7FL.inv() != 0L) {
            salida.write(((v and 0x7F) or 0x80).toInt())
            v = v ushr 7
        }
        salida.write(v.toInt())
    }
}
