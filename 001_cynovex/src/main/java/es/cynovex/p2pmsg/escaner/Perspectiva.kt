package es.cynovex.p2pmsg.escaner

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Endereza la zona de un cuadrilátero a un rectángulo. Homografía con
 * interpolación bilineal.
 */
object Perspectiva {
    /**
     * The corners must be in order: top-left, top-right, bottom-right, bottom-left. They map to
     * (0,0), (w,0), (w,h), (0,h).
     */
    fun enderezar(origen: Raster, q: Cuadrilatero, ladoLargo: Int): Raster {
        // El cuadrilátero llega normalizado (0..1); trabajamos en píxeles.
        val w0 = origen.ancho.toDouble()
        val h0 = origen.alto.toDouble()
        val px = q.esquinas.map { Punto(it.x * w0, it.y * h0) }

        // Tamaño destino a partir de los lados del cuadrilátero.
        fun dist(a: Punto, b: Punto) = Math.hypot(a.x - b.x, a.y - b.y)
        val superior = dist(px[0], px[1])
        val inferior = dist(px[3], px[2])
        val izquierdo = dist(px[0], px[3])
        val derecho = dist(px[1], px[2])
        var ancho = max(superior, inferior)
        var alto = max(izquierdo, derecho)
        // The output is never enlarged. For example, sides of 3000x2000 with ladoLargo 1500 give a
        // scale of 0.5 and an output of 1500x1000, while a 1000x800 quad stays as it is.
        val escala = min(1.0, ladoLargo / max(ancho, alto))
        ancho = max(1.0, ancho * escala)
        alto = max(1.0, alto * escala)

        // Si el destino es mucho más pequeño que el cuadrilátero, se muestrea de
        // una copia reducida del original.
        val w = ancho.roundToInt()
        val h = alto.roundToInt()
        // Cuánto se encoge el lado horizontal más largo.
        val reduccion = max(superior, inferior) / w
        val base = when {
            // The argument is the long side divided by reduccion/1.5. For example, reduccion 4
            // gives 0.375 of the long side, which leaves about 1.5 source pixels per output pixel
            // for the bilinear sample.
            reduccion > 2.0 -> origen.reducida((max(origen.ancho, origen.alto) / (reduccion / 1.5)).toInt())
            else -> origen
        }
        // These factors move the pixel corners into base coordinates, which may be the reduced
        // copy.
        val fx = base.ancho / w0
        val fy = base.alto / h0

        // Homografía destino → origen (hacia atrás: para cada píxel destino,
        // muestreamos el origen). Se resuelve el sistema 8x8 directamente.
        val dst = listOf(Punto(0.0, 0.0), Punto(w.toDouble(), 0.0),
            Punto(w.toDouble(), h.toDouble()), Punto(0.0, h.toDouble()))
        val src = px.map { Punto(it.x * fx, it.y * fy) }
        // The mapping runs from destination to source, so every output pixel gets exactly one
        // sample and none is left empty.
        val h3 = homografia(dst, src)

        val out = IntArray(w * h)
        val bw = base.ancho
        val bh = base.alto
        val px0 = base.pixeles
        for (y in 0 until h) {
            // Sampling happens at pixel centres: +0.5 on the way in and -0.5 on the way out.
            val yc = y + 0.5
            for (x in 0 until w) {
                val xc = x + 0.5
                val den = h3[6] * xc + h3[7] * yc + h3[8]
                val sx = (h3[0] * xc + h3[1] * yc + h3[2]) / den - 0.5
                val sy = (h3[3] * xc + h3[4] * yc + h3[5]) / den - 0.5
                out[y * w + x] = muestra(px0, bw, bh, sx, sy)
            }
        }
        return Raster(w, h, out)
    }

    private fun muestra(p: IntArray, w: Int, h: Int, x: Double, y: Double): Int {
        val x0 = kotlin.math.floor(x).toInt(); val y0 = kotlin.math.floor(y).toInt()
        val ax = x - x0; val ay = y - y0
        fun s(ix: Int, iy: Int) =
            p[iy.coerceIn(0, h - 1) * w + ix.coerceIn(0, w - 1)]
        val c00 = s(x0, y0); val c10 = s(x0 + 1, y0)
        val c01 = s(x0, y0 + 1); val c11 = s(x0 + 1, y0 + 1)
        fun canal(shift: Int): Int {
            val v00 = (c00 shr shift) and 0xFF; val v10 = (c10 shr shift) and 0xFF
            val v01 = (c01 shr shift) and 0xFF; val v11 = (c11 shr shift) and 0xFF
            val v0 = v00 + (v10 - v00) * ax; val v1 = v01 + (v11 - v01) * ax
            return (v0 + (v1 - v0) * ay).roundToInt()
        }
        // Only the channels at bits 16, 8 and 0 are interpolated.
        return Raster.argb(canal(16), canal(8), canal(0))
    }

    /** Resuelve la homografía que lleva 4 puntos de [de] a [a] (9 coefs, h[8]=1). */
    internal fun homografia(de: List<Punto>, a: List<Punto>): DoubleArray {
        val mat = Array(8) { DoubleArray(9) }
        for (i in 0..3) {
            val x = de[i].x; val y = de[i].y; val u = a[i].x; val v = a[i].y
            // Each point pair gives two linear equations in the eight unknowns, with h[8] fixed at
            // 1. Column 8 is the right-hand side.
            mat[2 * i] = doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -u * x, -u * y, u)
            mat[2 * i + 1] = doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -v * x, -v * y, v)
        }
        // Eliminación gaussiana con pivote parcial.
        for (col in 0..7) {
            var piv = col
            for (r in col + 1..7) if (abs(mat[r][col]) > abs(mat[piv][col])) piv = r
            val t = mat[col]; mat[col] = mat[piv]; mat[piv] = t
            val d = mat[col][col]
            // Three collinear corners or repeated points make the system singular, and require
            // throws IllegalArgumentException.
            require(abs(d) > 1e-12) { "cuadrilátero degenerado" }
            for (k in col..8) mat[col][k] /= d
            for (r in 0..7) if (r != col) {
                val f = mat[r][col]
                if (f != 0.0) for (k in col..8) mat[r][k] -= f * mat[col][k]
            }
        }
        // After the Gauss-Jordan reduction, column 8 holds h[0..7].
        return DoubleArray(9) { if (it < 8) mat[it][8] else 1.0 }
    }
}
