package es.cynovex.p2pmsg.comun

/**
 * Codificaciones byte a byte: hex, ISO-8859-1, la comparación en tiempo constante
 * y el paso de hex a decimal.
 */

/** Alfabeto del hex en minúscula. */
private const val HEX = "0123456789abcdef"

/** Hex en minúscula (2 caracteres por byte, sin separadores). */
fun ByteArray.aHex(): String {
    val sb = StringBuilder(size * 2)
    for (b in this) {
        val v = b.toInt() and 0xFF
        // High nibble first, so 0xAB becomes "ab".
        sb.append(HEX[v ushr 4]).append(HEX[v and 15])
    }
    return sb.toString()
}

/** Forma de función de [ByteArray.aHex]. */
@JvmName("aHexDe")
fun aHex(bytes: ByteArray): String = bytes.aHex()

/** Parsea hex de cualquier capitalización. Falla en caracteres o longitud inválidos. */
fun String.deHex(): ByteArray {
    // Odd length is rejected up front. Characters are then checked one by one in valorHex.
    require(length % 2 == 0) { "hex de longitud impar" }
    return ByteArray(length / 2) { i ->
        val alto = valorHex(this[2 * i])
        val bajo = valorHex(this[2 * i + 1])
        ((alto shl 4) or bajo).toByte()
    }
}

private fun valorHex(c: Char): Int = when (c) {
    in '0'..'9' -> c - '0'
    in 'a'..'f' -> c - 'a' + 10
    in 'A'..'F' -> c - 'A' + 10
    else -> throw IllegalArgumentException("no es hex: '$c'")
}

/**
 * Codificación ISO-8859-1 byte a byte: cada char Latin-1 pasa a su byte y el resto a `?`;
 * un par sustituto cuenta como un único `?`.
 */
fun latin1(texto: String): ByteArray {
    val out = ArrayList<Byte>(texto.length)
    var i = 0
    while (i < texto.length) {
        val c = texto[i]
        // Only a well-formed pair becomes a single '?'. A lone surrogate falls through and, being
        // above 0xFF, also becomes '?'.
        if (c.isHighSurrogate() && i + 1 < texto.length && texto[i + 1].isLowSurrogate()) {
            out.add('?'.code.toByte())
            i += 2
            continue
        }
        out.add(if (c.code < 0x100) c.code.toByte() else '?'.code.toByte())
        i++
    }
    return out.toByteArray()
}

/** Forma de extensión de [latin1]. */
@JvmName("latin1De")
fun String.latin1(): ByteArray = latin1(this)

/** Inverso de [latin1]: cada byte pasa al char de su mismo valor sin signo. */
fun deLatin1(bytes: ByteArray): String =
    CharArray(bytes.size) { (bytes[it].toInt() and 0xFF).toChar() }.concatToString()

/**
 * Comparación de igualdad en tiempo constante de dos arrays de la misma longitud: no se
 * corta al primer byte distinto, para que el tiempo no delate el punto de discrepancia.
 */
fun igualesTiempoConstante(a: ByteArray, b: ByteArray): Boolean {
    // A length mismatch returns early. Only the content comparison runs in constant time.
    if (a.size != b.size) return false
    var acc = 0
    // The OR of XORs stays zero only if every byte pair matches, and the loop always visits every
    // index.
    for (i in a.indices) acc = acc or (a[i].toInt() xor b[i].toInt())
    return acc == 0
}

/** Forma de extensión de [igualesTiempoConstante]. */
@JvmName("igualesTiempoConstanteCon")
fun ByteArray.igualesTiempoConstante(otro: ByteArray): Boolean = igualesTiempoConstante(this, otro)

/**
 * Convierte un número escrito en hex big-endian a su representación decimal: divide el número
 * entre 10 una vez por cifra, con arrastre de resto byte a byte, y recoge los restos en orden
 * inverso.
 */
fun decimalDeHex(hex: String): String {
    require(hex.isNotEmpty() && hex.length % 2 == 0) { "hex vacio o de longitud impar" }
    // Leading zero bytes are stripped, so "0000" gives "0" and the loop ends when the quotient
    // reaches zero.
    var num = hex.deHex().dropWhile { it == 0.toByte() }.toByteArray()
    if (num.isEmpty()) return "0"
    val digitos = StringBuilder()
    while (num.isNotEmpty()) {
        var resto = 0
        val cociente = ByteArray(num.size)
        for (i in num.indices) {
            // Since resto < 10, actual is at most 2559 and actual / 10 fits in a byte. For
            // example, "0100" (256) yields remainders 6, 5 and 2, which reverse to "256".
            val actual = (resto shl 8) or (num[i].toInt() and 0xFF)
            cociente[i] = (actual / 10).toByte()
            resto = actual % 10
        }
        digitos.append('0' + resto)
        num = cociente.dropWhile { it == 0.toByte() }.toByteArray()
    }
    return digitos.reverse().toString()
}
