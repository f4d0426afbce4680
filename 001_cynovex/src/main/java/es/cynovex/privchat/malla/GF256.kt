package es.cynovex.privchat.malla

/**
 * Aritmética del cuerpo GF(2⁸) para [ReedSolomon], con el polinomio
 * x⁸ + x⁴ + x³ + x² + 1 (0x11D) y el generador 2. Los elementos son enteros 0..255;
 * la suma es xor.
 */
object GF256 {
    private const val POLINOMIO = 0x11D

    /** exp[i] = 2^i, duplicada para que exp[log a + log b] no necesite módulo. */
    private val exp = IntArray(510)
    /** log[a] para a en 1..255 (log[0] no se usa). */
    private val log = IntArray(256)

    init {
        var x = 1
        for (i in 0 until 255) {
            exp[i] = x
            log[x] = i
            x = x shl 1
            if (x and 0x100 != 0) x = x xor POLINOMIO
        }
        for (i in 255 until 510) exp[i] = exp[i - 255]
    }

    /** Producto de [a] y [b]. */
    fun mul(a: Int, b: Int): Int =
        if (a == 0 || b == 0) 0 else exp[log[a] + log[b]]

    /** Inverso de [a]; 0 no tiene. */
    fun inv(a: Int): Int {
        require(a != 0) { "0 no tiene inverso en GF(2⁸)" }
        return exp[255 - log[a]]
    }

    /** [a] elevado a [n] (n ≥ 0); a⁰ = 1, también para a = 0. */
    fun pow(a: Int, n: Int): Int = when {
        n == 0 -> 1
        a == 0 -> 0
        else -> exp[(log[a] * n) % 255]
    }
}
