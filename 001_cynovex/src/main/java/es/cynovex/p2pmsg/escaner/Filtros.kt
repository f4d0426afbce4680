package es.cynovex.p2pmsg.escaner

import kotlin.math.roundToInt

/**
 * Transformaciones de píxel. Todas reciben un [Raster] y devuelven otro del mismo
 * tamaño.
 */
object Filtros {

    fun aplicar(r: Raster, filtro: FiltroEscaner): Raster = when (filtro) {
        FiltroEscaner.COLOR -> color(r)
        FiltroEscaner.GRISES -> grises(r)
        FiltroEscaner.DOCUMENTO -> documento(r)
    }

    /**
     * Color con estirado de histograma por canal (recortando el 1% de abajo y el
     * 0,5% de arriba).
     */
    fun color(r: Raster): Raster {
        val rr = IntArray(256)
        val gg = IntArray(256)
        val bb = IntArray(256)
        for (p in r.pixeles) {
            rr[(p shr 16) and 0xFF]++
            gg[(p shr 8) and 0xFF]++
            bb[p and 0xFF]++
        }
        val tr = tabla(rr, r.pixeles.size)
        val tg = tabla(gg, r.pixeles.size)
        val tb = tabla(bb, r.pixeles.size)
        val out = IntArray(r.pixeles.size) { i ->
            val v = r.pixeles[i]
            Raster.argb(
                tr[(v shr 16) and 0xFF],
                tg[(v shr 8) and 0xFF],
                tb[v and 0xFF],
            )
        }
        return Raster(r.ancho, r.alto, out)
    }

    /** Escala de grises con el mismo estirado de histograma aplicado al brillo. */
    fun grises(r: Raster): Raster {
        val l = r.luma()
        val h = IntArray(256)
        for (v in l) h[v]++
        val t = tabla(h, l.size)
        val out = IntArray(l.size) { i ->
            val v = t[l[i]]
            Raster.argb(v, v, v)
        }
        return Raster(r.ancho, r.alto, out)
    }

    /**
     * Binarización adaptativa sobre la imagen integral del brillo. La integral lleva
     * una fila y una columna de relleno arriba y a la izquierda, así la suma de
     * cualquier ventana son cuatro accesos sin casos especiales en los bordes.
     */
    fun documento(r: Raster): Raster {
        val w = r.ancho
        val h = r.alto
        val l = r.luma()
        val integral = LongArray((w + 1) * (h + 1))
        for (y in 0 until h) {
            var fila = 0L
            for (x in 0 until w) {
                fila += l[y * w + x]
                // Each cell holds the cell above plus the running sum of this row, which is the
                // sum of the whole rectangle above and to the left.
                integral[(y + 1) * (w + 1) + (x + 1)] = integral[y * (w + 1) + (x + 1)] + fila
            }
        }

        // Radio de vecindad: una fracción del lado mayor, con un mínimo de 8.
        val radio = maxOf(8, maxOf(w, h) / 24)

        // El blanco del papel se toma del percentil 90 del brillo; lo que no llegue a
        // la mitad de ese blanco es tinta, sea cual sea su vecindad.
        val hist = IntArray(256)
        for (v in l) hist[v]++
        var acum = 0
        var papel = 255
        for (i in 0..255) {
            acum += hist[i]
            if (acum >= l.size * 9 / 10) {
                papel = i
                break
            }
        }
        val siempreNegro = papel / 2

        val out = IntArray(w * h)
        for (y in 0 until h) {
            val y0 = maxOf(0, y - radio)
            val y1 = minOf(h, y + radio + 1)
            for (x in 0 until w) {
                val x0 = maxOf(0, x - radio)
                val x1 = minOf(w, x + radio + 1)
                // The window is clipped at the edges, so n is the real pixel count. It is a Long
                // because `l * n * 100` can exceed Int range with large radii.
                val n = (x1 - x0).toLong() * (y1 - y0)
                val suma = integral[y1 * (w + 1) + x1] - integral[y0 * (w + 1) + x1] -
                    integral[y1 * (w + 1) + x0] + integral[y0 * (w + 1) + x0]
                // Integer form of "luma below 85% of the window mean", with no division. With a
                // mean of 200, anything under 170 is ink.
                val negro = l[y * w + x] < siempreNegro || l[y * w + x] * n * 100 < suma * (100 - 15)
                out[y * w + x] = if (negro) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
        }
        return Raster(w, h, out)
    }

    /**
     * Tabla de mapeo que estira lo central del histograma ignorando el 1% de abajo y
     * el 0,5% de arriba. Si lo que queda es demasiado estrecho, no toca nada.
     */
    private fun tabla(hist: IntArray, total: Int): IntArray {
        // bajo is the first level whose cumulative count exceeds 1% of pixels. alto is the first
        // level reaching 99.5%.
        val bajoN = total / 100
        val altoN = total - total / 200
        var acum = 0
        var bajo = 0
        var alto = 255
        for (i in 0..255) {
            acum += hist[i]
            if (acum > bajoN) {
                bajo = i
                break
            }
        }
        acum = 0
        for (i in 0..255) {
            acum += hist[i]
            if (acum >= altoN) {
                alto = i
                break
            }
        }
        // A nearly uniform channel, such as a blank page, would otherwise be stretched to full
        // range and its noise amplified.
        if (alto - bajo < 32) return IntArray(256) { it }
        // With bajo 20 and alto 220, level 120 maps to 100·255/200 = 127.5, rounded to 128. Values
        // outside the range clamp to 0 or 255.
        return IntArray(256) { i ->
            (((i - bajo) * 255.0) / (alto - bajo)).roundToInt().coerceIn(0, 255)
        }
    }
}
