package es.cynovex.p2pmsg.escaner

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Motor de localización de documentos: Canny + Hough + agrupación de rectas
 * en cuadriláteros, en Kotlin puro.
 *
 * ═══════════════════════════════════════════════════════════════════════════
 * Pipeline
 * ═══════════════════════════════════════════════════════════════════════════
 *   1. Reducir a ≤320 px de lado largo.
 *   2. Suavizado gaussiano 5×5 separable.
 *   3. Canny: gradiente Sobel, supresión no-máxima y doble umbral con
 *      histéresis por pila.
 *   4. Transformada de Hough sobre los píxeles de borde. Cada píxel vota por
 *      las rectas (ρ, θ) con ángulo próximo al de su gradiente.
 *   5. Picos locales del acumulador = rectas candidatas.
 *   6. Se agrupan las rectas en parejas casi paralelas y se prueban todas las
 *      combinaciones de 2 parejas con direcciones que difieren ≥50°; cada
 *      combinación da 4 cortes → un cuadrilátero.
 *   7. Cada cuadrilátero convexo se puntúa por área + 2 × apoyo medio de sus
 *      lados sobre borde real de imagen; se descartan los de área pequeña,
 *      los que tienen un lado con poco apoyo y los de polaridad inconstante.
 *      Ganador = mayor puntuación.
 */
internal object Bordes {

    /** Lado largo máximo de la imagen de trabajo. */
    const val LADO_TRABAJO = 320
    private const val AREA_MINIMA = 0.2
    private const val APOYO_MINIMO = 0.55

    /**
     * Pixel coordinates, with y pointing down. The line is x·c + y·s = rho.
     */
    class Recta(val theta: Int, val rho: Double, val votos: Int) {
        val c = cos(theta * PI / 180)
        val s = sin(theta * PI / 180)
    }

    fun detectar(r: Raster): Cuadrilatero? {
        val p = r.reducida(LADO_TRABAJO)
        return detectarLuma(p.luma(), p.ancho, p.alto)
    }

    /** Punto de entrada sin depender de [Raster]. */
    fun detectarLuma(luma: IntArray, ancho: Int, alto: Int): Cuadrilatero? {
        require(luma.size == ancho * alto)
        var l = luma
        var w = ancho
        var h = alto
        // Block averaging only runs above 480 px (1.5 × 320). paso rounds up, so 1000 px gives
        // paso 4 and 250 px. Leftover columns and rows beyond nw·paso and nh·paso are dropped.
        if (maxOf(w, h) > LADO_TRABAJO * 1.5) {
            // Submuestreo por media de bloques.
            val paso = (maxOf(w, h) + LADO_TRABAJO - 1) / LADO_TRABAJO
            val nw = w / paso
            val nh = h / paso
            val reducida = IntArray(nw * nh)
            for (i in reducida.indices) {
                val x = (i % nw) * paso
                val y = (i / nw) * paso
                var s = 0
                for (yy in y until y + paso) for (xx in x until x + paso) s += l[yy * w + xx]
                reducida[i] = s / (paso * paso)
            }
            l = reducida
            w = nw
            h = nh
        }
        if (w < 32 || h < 32) return null

        val suave = desenfocar(l, w, h)
        val bordes = canny(suave, w, h) ?: return null
        val rectas = hough(bordes, w, h)
        if (rectas.size < 4) return null
        return mejorCuadrilatero(rectas, bordes, suave, w, h)
    }

    // ── 2. Suavizado gaussiano 5×5 separable ─────────────────────────────────

    private fun desenfocar(l: IntArray, ancho: Int, alto: Int): IntArray {
        val k = intArrayOf(1, 4, 6, 4, 1) // suma 16
        val tmp = IntArray(ancho * alto)
        for (y in 0 until alto) {
            for (x in 0 until ancho) {
                var s = 0
                for (i in -2..2) {
                    val xx = (x + i).coerceIn(0, ancho - 1)
                    s += k[i + 2] * l[y * ancho + xx]
                }
                tmp[y * ancho + x] = s
            }
        }
        val out = IntArray(ancho * alto)
        for (y in 0 until alto) {
            for (x in 0 until ancho) {
                var s = 0
                for (i in -2..2) {
                    val yy = (y + i).coerceIn(0, alto - 1)
                    s += k[i + 2] * tmp[yy * ancho + x]
                }
                // Each pass multiplies by 16, so dividing by 256 brings the value back to the
                // input range.
                out[y * ancho + x] = s / 256 // 16×16
            }
        }
        return out
    }

    // ── 3. Canny ─────────────────────────────────────────────────────────────

    /**
     * Mapa de bordes ya adelgazados (supresión no-máxima e histéresis): para
     * cada píxel, el ángulo del gradiente en grados (0..179) o -1 si no es
     * borde, y el número de píxeles de borde. Hough vota a partir del ángulo.
     */
    class MapaBordes(val angulo: IntArray, val n: Int)

    private fun canny(l: IntArray, ancho: Int, alto: Int): MapaBordes? {
        val mag = FloatArray(ancho * alto)
        val ang = FloatArray(ancho * alto)
        for (y in 1 until alto - 1) {
            for (x in 1 until ancho - 1) {
                val i = y * ancho + x
                val gx = (l[i - ancho + 1] + 2 * l[i + 1] + l[i + ancho + 1]) -
                    (l[i - ancho - 1] + 2 * l[i - 1] + l[i + ancho - 1])
                val gy = (l[i + ancho - 1] + 2 * l[i + ancho] + l[i + ancho + 1]) -
                    (l[i - ancho - 1] + 2 * l[i - ancho] + l[i - ancho + 1])
                mag[i] = hypot(gx.toFloat(), gy.toFloat())
                ang[i] = atan2(gy.toFloat(), gx.toFloat())
            }
        }
        // Umbrales adaptativos: el alto es el percentil 75 de las magnitudes
        // mayores que 8 cuando éstas cubren más de un cuarto de la imagen, con
        // un mínimo de 48; el bajo es la mitad del alto.
        val ordenados = mag.filter { it > 8f }.sorted()
        /**
         * Fewer than 50 pixels with gradient above 8 means the image is nearly flat, and no edge
         * map is built.
         */
        if (ordenados.size < 50) return null
        val p75 = ordenados[(ordenados.size * 0.75).toInt().coerceAtMost(ordenados.size - 1)]
        /**
         * If the strong magnitudes cover a quarter of the image or less, p75 is ignored and the
         * high threshold is the fixed 48.
         */
        val umbralAlto = maxOf(48f, if (ordenados.size > ancho * alto / 4) p75 else 0f)
        val umbralBajo = umbralAlto * 0.5f

        // Supresión no-máxima sobre el borde de 1 px anulado, para poder usar
        // x±1 / y±1 sin comprobar límites.
        val fino = FloatArray(ancho * alto)
        for (y in 1 until alto - 1) {
            for (x in 1 until ancho - 1) {
                val i = y * ancho + x
                val m = mag[i]
                // Pixels below the low threshold can never become edges, so they are skipped here.
                if (m < umbralBajo) continue
                var a = ang[i] * 180f / PI.toFloat()
                if (a < 0) a += 180f
                val (dx, dy) = when {
                    a < 22.5f || a >= 157.5f -> 1 to 0
                    a < 67.5f -> 1 to 1
                    a < 112.5f -> 0 to 1
                    else -> -1 to 1
                }
                // Ties are kept with >=, so a flat ridge can stay 2 px wide.
                if (m >= mag[i + dy * ancho + dx] && m >= mag[i - dy * ancho - dx]) fino[i] = m
            }
        }

        // Histéresis por pila: sembrar por fuertes, seguir por débiles.
        val angulo = IntArray(ancho * alto) { -1 } // -1 = no borde; 0..179 = ángulo
        /**
         * Every pixel is pushed at most once, because marcar runs only while angulo is -1. A stack
         * the size of the image therefore cannot overflow.
         */
        val pila = IntArray(ancho * alto)
        var tope = 0
        var n = 0
        fun marcar(i: Int) {
            var a = (ang[i] * 180.0 / PI).roundToInt()
            if (a < 0) a += 180
            // Rounding can give 180 (for example 179.6), which folds back to 0.
            angulo[i] = a % 180
            n++
            pila[tope++] = i
        }
        for (i in fino.indices) {
            if (fino[i] >= umbralAlto && angulo[i] < 0) {
                marcar(i)
                while (tope > 0) {
                    val j = pila[--tope]
                    val jx = j % ancho
                    val jy = j / ancho
                    for (dy in -1..1) for (dx in -1..1) {
                        val x = jx + dx; val y = jy + dy
                        // The outer 1 px ring has zero magnitude and is never visited.
                        if (x <= 0 || y <= 0 || x >= ancho - 1 || y >= alto - 1) continue
                        val k = y * ancho + x
                        if (angulo[k] < 0 && fino[k] >= umbralBajo) marcar(k)
                    }
                }
            }
        }
        return if (n < 40) null else MapaBordes(angulo, n)
    }

    // ── 4-5. Hough y picos ───────────────────────────────────────────────────

    /**
     * Cada píxel vota solo por las rectas cuyo ángulo está a ±12° del de su
     * gradiente, no por los 180.
     */
    private fun hough(m: MapaBordes, ancho: Int, alto: Int): List<Recta> {
        // |x·cos θ + y·sin θ| ≤ hypot(x, y) < diag, so ρ + diag always falls within 0..2·diag. For
        // 320×240, diag is 401 and nRho is 803.
        val diag = sqrt((ancho * ancho + alto * alto).toDouble()).toInt() + 1
        val nRho = 2 * diag + 1
        val acc = IntArray(180 * nRho)
        val cosT = DoubleArray(180) { cos(it * PI / 180) }
        val sinT = DoubleArray(180) { sin(it * PI / 180) }

        for (y in 0 until alto) {
            for (x in 0 until ancho) {
                val a = m.angulo[y * ancho + x]
                if (a < 0) continue
                for (d in -12..12) { // ángulo del gradiente ± tolerancia
                    // Wraps the angle into 0..179. For example, a = 5 and d = −12 give 173.
                    val t = ((a + d) % 180 + 180) % 180
                    val rho = (x * cosT[t] + y * sinT[t]).roundToInt() + diag
                    acc[t * nRho + rho]++
                }
            }
        }
        // Umbral de votos: al menos 1/8 del lado menor, con un mínimo de 15.
        val minVotos = maxOf(15, minOf(ancho, alto) / 8)
        val candidatos = mutableListOf<Recta>()
        for (t in 0 until 180) for (r in 0 until nRho) {
            val v = acc[t * nRho + r]
            if (v < minVotos) continue
            // Supresión no-máxima 9×9 (en empate gana la primera en orden θ, ρ).
            var esPico = true
            loop@ for (dt in -4..4) for (dr in -4..4) {
                if (dt == 0 && dr == 0) continue
                val tt = t + dt
                var rr = r + dr
                // θ y θ+180 describen la misma recta → (t+180, ρ) ≡ (t, -ρ).
                val t2 = when {
                    tt < 0 -> {
                        // A row index r stands for ρ = r − diag, so 2·diag − r is the index of −ρ.
                        // This lets the 9×9 window wrap across θ = 0/180 onto the same physical
                        // line.
                        rr = 2 * diag - rr; tt + 180
                    }
                    tt >= 180 -> {
                        rr = 2 * diag - rr; tt - 180
                    }
                    else -> tt
                }
                if (rr !in 0 until nRho) continue
                val o = acc[t2 * nRho + rr]
                if (o > v || (o == v && (dt < 0 || (dt == 0 && dr < 0)))) {
                    esPico = false; break@loop
                }
            }
            if (esPico) candidatos += Recta(t, (r - diag).toDouble(), v)
        }
        // Keeping at most 30 lines limits the pairs to 435 and bounds the quadratic search below.
        return candidatos.sortedByDescending { it.votos }.take(30)
    }

    // ── 6-7. Agrupar rectas en cuadriláteros y puntuarlos ────────────────────

    private fun mejorCuadrilatero(
        rectas: List<Recta>,
        m: MapaBordes,
        l: IntArray,
        ancho: Int,
        alto: Int,
    ): Cuadrilatero? {
        // Mapa de bordes "gordo" (dilatado 3×3) para que un lado detectado con
        // un píxel de error no se cuente como no-borde.
        val gordo = BooleanArray(ancho * alto)
        for (y in 0 until alto) for (x in 0 until ancho) {
            if (m.angulo[y * ancho + x] < 0) continue
            for (dy in -1..1) for (dx in -1..1) {
                val xx = x + dx; val yy = y + dy
                if (xx in 0 until ancho && yy in 0 until alto) gordo[yy * ancho + xx] = true
            }
        }

        // Parejas de rectas casi paralelas (≤25°). Se exige una separación
        // mínima de 1/4 del lado menor para no emparejar dos rectas del mismo
        // borde.
        class Pareja(val p: Recta, val q: Recta, val angulo: Double)
        val parejas = mutableListOf<Pareja>()
        for (i in rectas.indices) for (j in i + 1 until rectas.size) {
            val a = rectas[i]; val b = rectas[j]
            val dif = difAngulo(a.theta, b.theta)
            if (dif > 25) continue
            // Separación: distancia entre las rectas ajustando θ de b al de a.
            val sep = abs(a.rho - if (abs(a.theta - b.theta) > 90) -b.rho else b.rho)
            if (sep < minOf(ancho, alto) * 0.25) continue
            parejas += Pareja(a, b, a.theta.toDouble())
        }

        var mejor: Cuadrilatero? = null
        var mejorPuntos = 0.0

        for (i in parejas.indices) for (j in i + 1 until parejas.size) {
            val u = parejas[i]; val v = parejas[j]
            // Only the first line of each pair is compared. The ≤25° spread within a pair is
            // tolerated.
            if (difAngulo(u.p.theta, v.p.theta) < 50) continue // no casi-ortogonal
            // Consecutive corners share one line (u.p, then v.q, then u.q, then v.p), so this
            // order walks around the quadrilateral.
            val esquinas = listOf(corte(u.p, v.p), corte(u.p, v.q), corte(u.q, v.q), corte(u.q, v.p))
            if (esquinas.any { it == null }) continue
            val fuera = esquinas.any {
                // Corners may lie up to 8% outside the frame, so a document that is partly cut off
                // can still be found.
                it!!.x < -0.08 * ancho || it.x > 1.08 * ancho || it.y < -0.08 * alto || it.y > 1.08 * alto
            }
            if (fuera) continue
            // Coordinates are divided by width and height, so the area is a fraction of the frame,
            // and AREA_MINIMA means 20% of it.
            val q = Cuadrilatero.ordenar(esquinas.map { Punto(it!!.x / ancho, it.y / alto) })
            if (!q.convexo()) continue
            val area = q.area()
            if (area < AREA_MINIMA) continue

            // Apoyo: fracción de cada lado sobre borde real de la imagen.
            val apoyos = (0..3).map { k ->
                apoyo(q.esquinas[k], q.esquinas[(k + 1) % 4], gordo, ancho, alto)
            }
            if (apoyos.any { it < APOYO_MINIMO }) continue
            if (!polaridadConstante(q, l, ancho, alto)) continue

            // Area is at most 1 and the average support lies in 0.55..1, so support can weigh up
            // to twice as much as area.
            val puntos = area + 2 * apoyos.average()
            // The comparison is strict, so the first candidate wins a tie.
            if (puntos > mejorPuntos) {
                mejorPuntos = puntos
                mejor = q
            }
        }
        // Encoge un 2% hacia el centro y limita las esquinas a [0, 1].
        return mejor?.let { recortar(it) }
    }

    private fun recortar(q: Cuadrilatero): Cuadrilatero {
        val cx = q.esquinas.sumOf { it.x } / 4
        val cy = q.esquinas.sumOf { it.y } / 4
        return Cuadrilatero(
            encoger(cx, cy, q.a), encoger(cx, cy, q.b),
            encoger(cx, cy, q.c), encoger(cx, cy, q.d),
        )
    }

    private fun encoger(cx: Double, cy: Double, p: Punto) =
        Punto(cx + (p.x - cx) * 0.98, cy + (p.y - cy) * 0.98).clampToUnit()

    private fun Punto.clampToUnit() = Punto(x.coerceIn(0.0, 1.0), y.coerceIn(0.0, 1.0))

    /**
     * The result is the smallest difference modulo 180, so 10 and 170 give 20.
     */
    private fun difAngulo(a: Int, b: Int): Int {
        val d = abs(a - b) % 180
        return minOf(d, 180 - d)
    }

    private class PixelPoint(val x: Double, val y: Double)

    /** Corte de dos rectas en coordenadas de píxel (x horizontal). */
    private fun corte(a: Recta, b: Recta): PixelPoint? {
        /**
         * det = sin(θb − θa), so it is zero for parallel lines. The two lines below solve x·c +
         * y·s = ρ for both lines at once by Cramer's rule.
         */
        val det = a.c * b.s - a.s * b.c
        if (abs(det) < 1e-6) return null
        return PixelPoint(
            (a.rho * b.s - b.rho * a.s) / det,
            (a.c * b.rho - b.c * a.rho) / det,
        )
    }

    /** Fracción del segmento interior (8%..92%) que cae sobre borde de imagen. */
    private fun apoyo(p: Punto, q: Punto, gordo: BooleanArray, ancho: Int, alto: Int): Double {
        val x0 = p.x * ancho; val y0 = p.y * alto
        val x1 = q.x * ancho; val y1 = q.y * alto
        val largo = hypot(x1 - x0, y1 - y0)
        // At least 8 steps, otherwise about one sample per pixel of length.
        val n = maxOf(8, largo.toInt())
        var dentro = 0
        var si = 0
        for (i in 0..n) {
            val t = i.toDouble() / n
            if (t < 0.08 || t > 0.92) continue
            val x = (x0 + (x1 - x0) * t).roundToInt()
            val y = (y0 + (y1 - y0) * t).roundToInt()
            if (x in 0 until ancho && y in 0 until alto) {
                dentro++
                if (gordo[y * ancho + x]) si++
            }
        }
        // n counts every sample, including the 8% trimmed at each end. If fewer than half of the n
        // lie inside the image, the side scores 0 and fails APOYO_MINIMO.
        if (dentro < n / 2) return 0.0
        return si.toDouble() / dentro
    }

    /**
     * Un borde real es un cambio de material y es consistente a lo largo de
     * toda su longitud: dentro siempre más claro, o fuera siempre más claro.
     * Se exigen al menos 3 lados con muestras suficientes, y en cada uno al
     * menos el 60% de las muestras con la polaridad dominante.
     */
    private fun polaridadConstante(q: Cuadrilatero, l: IntArray, ancho: Int, alto: Int): Boolean {
        val e = q.esquinas.map { PixelPoint(it.x * ancho, it.y * alto) }
        val cx = e.sumOf { it.x } / 4
        val cy = e.sumOf { it.y } / 4
        val porLado = (0..3).map { k ->
            val p = e[k]; val r = e[(k + 1) % 4]
            val largo = hypot(r.x - p.x, r.y - p.y)
            // Normal hacia dentro.
            var nx = -(r.y - p.y) / largo
            var ny = (r.x - p.x) / largo
            val mx = (p.x + r.x) / 2; val my = (p.y + r.y) / 2
            // The normal is flipped to point toward the centroid, which lies inside because only
            // convex quadrilaterals get here.
            if ((cx - mx) * nx + (cy - my) * ny < 0) { nx = -nx; ny = -ny }
            var claros = 0; var oscuros = 0; var total = 0
            val n = maxOf(8, largo.toInt() / 2)
            for (i in 0..n) {
                val t = 0.1 + 0.8 * i / n
                val x = p.x + (r.x - p.x) * t
                val y = p.y + (r.y - p.y) * t
                // Luma is sampled 3 px either side of the line. Points outside the image are
                // skipped and do not count toward total.
                val dentro = lumaEn(ancho, alto, l, x + nx * 3, y + ny * 3) ?: continue
                val fuera = lumaEn(ancho, alto, l, x - nx * 3, y - ny * 3) ?: continue
                total++
                if (dentro - fuera > 8) claros++
                else if (fuera - dentro > 8) oscuros++
            }
            Triple(claros, oscuros, total)
        }
        // Sides with fewer than 6 usable samples are left out of the vote.
        val validos = porLado.filter { it.third >= 6 }
        if (validos.size < 3) return false
        // Todos los bordes reales deben apuntar al mismo lado.
        val masClara = validos.sumOf { it.first } >= validos.sumOf { it.second }
        return validos.all { (if (masClara) it.first else it.second) >= it.third * 0.6 }
    }

    private fun lumaEn(ancho: Int, alto: Int, l: IntArray, x: Double, y: Double): Int? {
        val xi = x.roundToInt(); val yi = y.roundToInt()
        if (xi !in 0 until ancho || yi !in 0 until alto) return null
        return l[yi * ancho + xi]
    }
}
