/*
 * Fills a fixed-size array in big-endian order and advances a single write position. Every put
 * checks the remaining space before it writes anything.
 */
package es.cynovex.p2pmsg.comun

/**
 * Escritor de bytes big-endian de capacidad fija, al estilo del ByteBuffer de java.nio:
 * escribe por posición y devuelve el array entero con [array]. Un desborde lanza
 * `IllegalStateException` con mensaje.
 */
class EscritorBytes(capacidad: Int) {
    private val datos = ByteArray(capacidad)
    private var posicion = 0

    /**
     * Because this runs first, an overflow throws with the position and the contents unchanged.
     */
    private fun exigir(n: Int) {
        check(datos.size - posicion >= n) {
            "desborde: se escriben $n bytes y caben ${datos.size - posicion}"
        }
    }

    fun put(b: Byte): EscritorBytes { exigir(1); datos[posicion++] = b; return this }
    fun put(bytes: ByteArray): EscritorBytes = put(bytes, 0, bytes.size)
    fun put(bytes: ByteArray, desde: Int, longitud: Int): EscritorBytes {
        exigir(longitud)
        bytes.copyInto(datos, posicion, desde, desde + longitud); posicion += longitud
        return this
    }

    fun putShort(v: Short): EscritorBytes {
        exigir(2)
        val i = v.toInt()
        datos[posicion] = (i ushr 8).toByte(); datos[posicion + 1] = i.toByte(); posicion += 2
        return this
    }

    fun putInt(v: Int): EscritorBytes {
        exigir(4)
        // Most significant byte first, so 0x01020304 becomes 01 02 03 04.
        for (i in 0 until 4) datos[posicion + i] = (v ushr (24 - 8 * i)).toByte()
        posicion += 4
        return this
    }

    fun putLong(v: Long): EscritorBytes {
        exigir(8)
        for (i in 0 until 8) datos[posicion + i] = (v ushr (56 - 8 * i)).toByte()
        posicion += 8
        return this
    }

    fun posicion(): Int = posicion
    fun position(): Int = posicion
    fun remaining(): Int = datos.size - posicion
    /**
     * Returns the backing array itself at full capacity, including any unwritten zero bytes.
     */
    fun array(): ByteArray = datos
}
