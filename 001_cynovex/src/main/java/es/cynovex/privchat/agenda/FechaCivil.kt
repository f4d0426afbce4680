package es.cynovex.privchat.agenda

// -----------------------------------------------------------------------------------------------------
// Fecha y hora civil, sin zona horaria.
//
// Todo en días y segundos desde 1970.
// -----------------------------------------------------------------------------------------------------

/** División redondeada hacia abajo, que es lo que `/` no hace con los negativos. */
fun Long.floorDiv(b: Long): Long {
    val q = this / b
    // Subtracts one only when there is a remainder and the signs differ. For example, -1 floorDiv
    // 86400 gives -1, not 0.
    return if (this % b == 0L || (this < 0) == (b < 0)) q else q - 1
}

/**
 * The result takes the sign of b: -1 floorMod 86400 is 86399.
 */
fun Long.floorMod(b: Long): Long = this - floorDiv(b) * b

internal fun cifras(n: Int, ancho: Int): String = n.toString().padStart(ancho, '0')

/** Parsea `texto[desde, hasta)` como número, o devuelve null si hay algo que no sea dígito. */
internal fun numero(texto: String, desde: Int, hasta: Int): Int? {
    var n = 0
    for (i in desde until hasta) {
        val c = texto[i]
        if (c !in '0'..'9') return null
        n = n * 10 + (c - '0')
    }
    return n
}
