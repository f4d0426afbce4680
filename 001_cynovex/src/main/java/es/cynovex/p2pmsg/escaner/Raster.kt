package es.cynovex.p2pmsg.escaner

import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Raster RGB *puro*, codificado en [IntArray] con el mismo orden `0xAARRGGBB` que
 * `Bitmap.getPixels`; toda la lógica (luma/escala/rotación) trabaja sobre el array.
 */
class Raster(val ancho: Int, val alto: Int, val pixeles: IntArray) {

    init {
        require(ancho > 0 && alto > 0 && pixeles.size == ancho * alto) {
            "raster de ${ancho}x$alto con ${pixeles.size} píxeles"
        }
    }

    /** Luma BT.601 (enteros). */
    fun luma(): IntArray = IntArray(pixeles.size) { lumaDe(pixeles[it]) }

    /**
     * Reducción por vecinos medios hasta que el lado mayor quede ≤ [ladoMax]. Promedia cada bloque
     * de origen (siempre ≥1 píxel). Si el lado mayor ya es ≤ [ladoMax] devuelve el mismo raster.
     */
    fun reducida(ladoMax: Int): Raster {
        val lado = maxOf(ancho, alto)
        if (lado <= ladoMax) return this
        val f = ladoMax.toDouble() / lado.toDouble()
        // Example: 4000x3000 with ladoMax 1000 gives f = 0.25, so 1000x750; maxOf keeps a side
        // from rounding to zero.
        val w = maxOf(1, (ancho * f).roundToInt())
        val h = maxOf(1, (alto * f).roundToInt())
        val out = IntArray(w * h)
        for (y in 0 until h) {
            val y0 = y * alto / h
            // Forces at least one source row per block, so n is never zero at the division.
            val y1 = maxOf(y0 + 1, (y + 1) * alto / h)
            for (x in 0 until w) {
                val x0 = x * ancho / w
                val x1 = maxOf(x0 + 1, (x + 1) * ancho / w)
                var r = 0L; var g = 0L; var b = 0L; var n = 0L
                for (yy in y0 until y1) for (xx in x0 until x1) {
                    val p = pixeles[yy * ancho + xx]
                    // Alpha is dropped; argb rebuilds every output pixel as opaque.
                    r += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF; n++
                }
                out[y * w + x] = argb((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
            }
        }
        return Raster(w, h, out)
    }

    /** Gira 90°·[cuartos] en horario. */
    fun girada(cuartos: Int): Raster {
        // Normalises negative and oversized counts: -1 and 7 both become 3.
        val q = ((cuartos % 4) + 4) % 4
        if (q == 0) return this
        val w: Int; val h: Int
        if (q % 2 == 1) { w = alto; h = ancho } else { w = ancho; h = alto }
        val out = IntArray(w * h)
        for (y in 0 until alto) for (x in 0 until ancho) {
            val (nx, ny) = when (q) {
                1 -> (alto - 1 - y) to x                 // 90° horario
                2 -> (ancho - 1 - x) to (alto - 1 - y)   // 180°
                else -> y to (ancho - 1 - x)             // 270° horario
            }
            // Each source pixel lands on a distinct target, so every slot of out is filled.
            out[ny * w + nx] = pixeles[y * ancho + x]
        }
        return Raster(w, h, out)
    }

    companion object {
        fun lumaDe(p: Int): Int {
            val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
            // Weights sum to 256, so shr 8 divides by 256; pure white gives 255.
            return (77 * r + 150 * g + 29 * b) shr 8
        }
        fun argb(r: Int, g: Int, b: Int): Int =
            (0xFF shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)
    }
}
