package es.cynovex.privchat.malla

/**
 * Lector del formato de cable de protobuf. [siguiente] lee la etiqueta del
 * próximo campo ([campo] y [tipo]); después se lee su valor con el método de su
 * tipo o se salta con [saltar]. Un mensaje mal formado lanza
 * IllegalArgumentException.
 */
class LectorProto(private val datos: ByteArray) {
    /** Donde sigue la lectura: justo tras lo último leído. */
    var posicion = 0
        private set
    /** Número del campo leído por [siguiente]. */
    var campo = 0
        private set
    /** Tipo de cable del campo: 0 varint, 1 64 bits, 2 con largo, 5 32 bits. */
    var tipo = 0
        private set

    /** Lee la etiqueta del campo siguiente; false al final del mensaje. */
    fun siguiente(): Boolean {
        if (posicion >= datos.size) return false
        val etiqueta = varint()
        campo = (etiqueta ushr 3).toInt()
        tipo = (etiqueta and 7).toInt()
        require(campo > 0) { "protobuf: campo 0" }
        return true
    }

    /** Un varint de hasta 64 bits. */
    fun varint(): Long {
        var r = 0L
        var desplazamiento = 0
        while (true) {
            require(posicion < datos.size && desplazamiento < 64) { "protobuf: varint cortado" }
            val b = datos[posicion++].toInt() and 0xFF
            r = r or ((b and 0x7F).toLong() shl desplazamiento)
            if (b and 0x80 == 0) return r
            desplazamiento += 7
        }
    }

    /** Cuatro bytes little-endian, sin signo. */
    fun fixed32(): Long {
        require(posicion + 4 <= datos.size) { "protobuf: fixed32 cortado" }
        var r = 0L
        for (i in 0 until 4) r = r or ((datos[posicion + i].toLong() and 0xFF) shl (8 * i))
        posicion += 4
        return r
    }

    /** Un float de 32 bits. */
    fun float_(): Float = java.lang.Float.intBitsToFloat(fixed32().toInt())

    /** Bytes con su largo delante. */
    fun bytes(): ByteArray {
        val largo = varint()
        require(largo >= 0 && largo <= datos.size - posicion) { "protobuf: largo $largo fuera del mensaje" }
        val r = datos.copyOfRange(posicion, posicion + largo.toInt())
        posicion += largo.toInt()
        return r
    }

    /** Texto UTF-8 con su largo delante. */
    fun texto(): String = bytes().decodeToString()

    /** Salta el valor del campo leído por [siguiente], sea del tipo que sea. */
    fun saltar() {
        when (tipo) {
            0 -> varint()
            1 -> avanzar(8)
            2 -> bytes()
            5 -> avanzar(4)
            else -> throw IllegalArgumentException("protobuf: tipo de cable $tipo")
        }
    }

    private fun avanzar(n: Int) {
        require(posicion + n <= datos.size) { "protobuf: campo cortado" }
        posicion += n
    }
}
