package es.cynovex.privchat.malla

/**
 * Reed–Solomon puro Kotlin sobre GF(2⁸):
 *  - SISTEMÁTICO: los primeros `datos` fragmentos codificados SON los datos
 *    (la matriz se construye como Vandermonde · inv(capa superior)).
 *  - MDS: CUALQUIER `datos` de los `datos+paridad` bloques reconstruyen el
 *    lote.
 */
class ReedSolomon(val datos: Int, val paridad: Int) {
    private val total = datos + paridad
    private val matriz: Array<IntArray> // [total][datos], sistemática

    init {
        // Evaluation points run 1..total, so capping total at 255 keeps them distinct nonzero
        // bytes, which any square Vandermonde submatrix needs to be invertible.
        require(datos in 1..254 && paridad in 1..254 && total <= 255)
        val vander = Array(total) { i -> IntArray(datos) { j -> GF256.pow(i + 1, j) } }
        val cuadrada = Array(datos) { i -> vander[i].copyOf() }
        val inversa = invertir(cuadrada)
        // Right-multiplying by the inverse of the top square turns the first datos rows into the
        // identity while keeping every datos-row subset invertible.
        matriz = Array(total) { i ->
            IntArray(datos) { j -> producto(vander[i], inversa, j) }
        }
    }

    private fun producto(fila: IntArray, m: Array<IntArray>, columna: Int): Int {
        var r = 0
        for (k in fila.indices) r = r xor GF256.mul(fila[k], m[k][columna])
        return r
    }

    /** Inversa por Gauss-Jordan; la matriz la construimos siempre inversible. */
    private fun invertir(a: Array<IntArray>): Array<IntArray> {
        val n = a.size
        val m = Array(n) { i -> IntArray(2 * n).also { a[i].copyInto(it); it[n + i] = 1 } }
        for (col in 0 until n) {
            var piv = col
            while (piv < n && m[piv][col] == 0) piv++
            require(piv < n) { "matriz singular" }
            if (piv != col) { val t = m[piv]; m[piv] = m[col]; m[col] = t }
            val inv = GF256.inv(m[col][col])
            for (j in 0 until 2 * n) m[col][j] = GF256.mul(m[col][j], inv)
            for (f in 0 until n) if (f != col && m[f][col] != 0) {
                val factor = m[f][col]
                // Subtraction in GF(2⁸) is xor, so this clears column col in row f.
                for (j in 0 until 2 * n) m[f][j] = m[f][j] xor GF256.mul(factor, m[col][j])
            }
        }
        return Array(n) { i -> m[i].copyOfRange(n, 2 * n) }
    }

    /** Codifica `datos` bloques (mismo tamaño) → `paridad` bloques de paridad. */
    fun paridad(bloques: List<ByteArray>): List<ByteArray> {
        require(bloques.size == datos)
        val largo = bloques[0].size
        require(bloques.all { it.size == largo })
        return (datos until total).map { fila ->
            val salida = ByteArray(largo)
            for (b in 0 until datos) {
                val coef = matriz[fila][b]
                if (coef == 0) continue
                val bloque = bloques[b]
                for (i in 0 until largo) {
                    // The and 0xFF turns the signed byte into 0..255 before the field multiply.
                    salida[i] = (salida[i].toInt() xor GF256.mul(coef, bloque[i].toInt() and 0xFF)).toByte()
                }
            }
            salida
        }
    }

    /**
     * Reconstruye los bloques de DATOS desde cualquier `datos` presentes
     * (null = perdido). Si coinciden los primeros índices, no toca la matriz.
     */
    fun recuperar(presentes: List<ByteArray?>): List<ByteArray> {
        require(presentes.size == total)
        // Only the first datos present blocks are used; any extra ones are ignored.
        val indices = presentes.indices.filter { presentes[it] != null }.take(datos)
        require(indices.size == datos) { "faltan bloques: hay ${indices.size} de $datos" }
        // Sorted indices all below datos can only be 0..datos-1, so the same arrays are returned,
        // not copies.
        if (indices.all { it < datos }) return indices.map { presentes[it]!! }
        val sub = Array(datos) { i -> matriz[indices[i]].copyOf() }
        val inv = invertir(sub)
        // Every present block is taken to have the length of the first.
        val largo = presentes[indices[0]]!!.size
        return (0 until datos).map { d ->
            val salida = ByteArray(largo)
            for (r in 0 until datos) {
                val coef = inv[d][r]
                if (coef == 0) continue
                val bloque = presentes[indices[r]]!!
                for (i in 0 until largo) {
                    salida[i] = (salida[i].toInt() xor GF256.mul(coef, bloque[i].toInt() and 0xFF)).toByte()
                }
            }
            salida
        }
    }
}
