package es.cynovex.p2pmsg.comun

/**
 * Lector secuencial sobre la ventana `[desde, desde + longitud)` de un array,
 * con nombres como los de `ByteBuffer`. Comparte el array con quien lo creó
 * en lugar de copiarlo.
 */
class LectorBytes(
    private val datos: ByteArray,
    desde: Int = 0,
    longitud: Int = datos.size - desde,
) {
    /**
     * `limite` is an absolute index into `datos`, not a length.
     */
    private val limite = desde + longitud

    init {
        require(desde >= 0 && longitud >= 0 && limite <= datos.size) {
            "ventana [$desde, $limite) fuera de un array de ${datos.size}"
        }
    }

    /** Fin de la ventana. */
    fun getLimite(): Int = limite

    /**
     * It starts at `desde`, an absolute index into the shared array.
     */
    var posicion = desde
        private set

    fun remaining(): Int = limite - posicion
    fun hasRemaining(): Boolean = posicion < limite

    private fun exigir(n: Int) {
        // The check comes before any read, so after `FaltanBytes` the position is unchanged.
        if (remaining() < n) throw FaltanBytes("se piden $n bytes y quedan ${remaining()}")
    }

    /** Un byte, con signo. */
    fun get(): Byte {
        exigir(1)
        return datos[posicion++]
    }

    /** Lee justo [destino].size bytes en [destino], que entrega relleno. */
    fun get(destino: ByteArray): ByteArray {
        exigir(destino.size)
        // It fills `destino` from index 0, exactly `destino.size` bytes.
        datos.copyInto(destino, 0, posicion, posicion + destino.size)
        posicion += destino.size
        return destino
    }

    /** Lee los [n] bytes siguientes a un array nuevo. */
    fun bytes(n: Int): ByteArray {
        // A negative `n` is rejected here, before `ByteArray(n)` is built.
        require(n >= 0) { "no se pueden leer $n bytes" }
        return get(ByteArray(n))
    }

    fun getShort(): Short {
        exigir(2)
        // Example: bytes FF FE give 0xFFFE, which `toShort()` turns into -2.
        val v = ((datos[posicion].toInt() and 0xff) shl 8) or (datos[posicion + 1].toInt() and 0xff)
        posicion += 2
        return v.toShort()
    }

    fun getInt(): Int {
        exigir(4)
        var v = 0
        // Without `and 0xff`, a byte such as 0x80 would sign-extend and set every higher bit.
        for (i in 0 until 4) v = (v shl 8) or (datos[posicion + i].toInt() and 0xff)
        posicion += 4
        return v
    }

    fun getLong(): Long {
        exigir(8)
        var v = 0L
        // The mask is applied after `toLong()`, so negative bytes do not fill the high 32 bits.
        for (i in 0 until 8) v = (v shl 8) or (datos[posicion + i].toLong() and 0xff)
        posicion += 8
        return v
    }

    /** Formas de propiedad de [getShort], [getInt] y [getLong]: cada lectura avanza. */
    val short: Short @JvmName("leerShort") get() = getShort()
    val int: Int @JvmName("leerInt") get() = getInt()
    val long: Long @JvmName("leerLong") get() = getLong()

    /** Se salta [n] bytes. */
    fun saltar(n: Int) {
        require(n >= 0)
        // `n` 0 always succeeds and does not move the position.
        exigir(n)
        posicion += n
    }

    /** Sitúa la lectura en una posición dentro de `[0, limite]`. */
    fun posicion(nueva: Int) {
        // `nueva` equal to `limite` leaves nothing to read.
        require(nueva in 0..limite) { "posicion $nueva fuera de [0, $limite]" }
        posicion = nueva
    }

    /** Nombres de `ByteBuffer` para [posicion]. */
    fun position(): Int = posicion
    fun position(nueva: Int) = posicion(nueva)
}
