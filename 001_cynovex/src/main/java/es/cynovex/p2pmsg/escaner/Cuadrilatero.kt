package es.cynovex.p2pmsg.escaner

import kotlin.math.abs
import kotlin.math.atan2

/**
 * Cuadrilátero de esquinas `a`, `b`, `c`, `d` en coordenadas normalizadas `[0,1]²`,
 * con `(0,0)` arriba a la izquierda y el eje `y` hacia abajo.
 */
data class Cuadrilatero(val a: Punto, val b: Punto, val c: Punto, val d: Punto) {

    val esquinas: List<Punto> get() = listOf(a, b, c, d)

    /**
     * Any index other than 0, 1 or 2 replaces d.
     */
    fun con(indice: Int, p: Punto): Cuadrilatero = when (indice) {
        0 -> copy(a = p)
        1 -> copy(b = p)
        2 -> copy(c = p)
        else -> copy(d = p)
    }

    /** Convexo, no degenerado y, lo más importante, en UN ÚNICO sentido de giro. */
    fun convexo(): Boolean {
        val e = esquinas
        var signo = 0
        for (i in 0 until 4) {
            val p = e[i]; val q = e[(i + 1) % 4]; val r = e[(i + 2) % 4]
            // Cross product of edges p→q and q→r; its sign gives the turn direction at corner q.
            val z = (q.x - p.x) * (r.y - q.y) - (q.y - p.y) * (r.x - q.x)
            // Near-zero turn means collinear or repeated corners, so degenerate shapes are
            // rejected.
            if (abs(z) < 1e-9) return false
            val s = if (z > 0) 1 else -1
            // Any corner turning the other way means a self-crossing or concave shape.
            if (signo == 0) signo = s else if (s != signo) return false
        }
        return true
    }

    /** Área por la fórmula del cordón (en valor absoluto). */
    fun area(): Double {
        val e = esquinas
        var s = 0.0
        for (i in 0 until 4) {
            val p = e[i]; val q = e[(i + 1) % 4]
            s += p.x * q.y - q.x * p.y
        }
        return abs(s) / 2.0
    }

    /**
     * Gira el cuadrilátero un cuarto de vuelta y rota el orden de las esquinas
     * para acompañar el giro.
     */
    fun giradoUnCuarto(): Cuadrilatero = Cuadrilatero(gira(d), gira(a), gira(b), gira(c))

    /** Un cuarto de vuelta en (x, y) con y hacia abajo: (x, y) -> (1 - y, x). */
    private fun gira(p: Punto): Punto = Punto(1.0 - p.y, p.x)

    companion object {
        fun marco(margen: Double = 0.06): Cuadrilatero = Cuadrilatero(
            Punto(margen, margen),
            Punto(1.0 - margen, margen),
            Punto(1.0 - margen, 1.0 - margen),
            Punto(margen, 1.0 - margen),
        )

        /** Ordena los 4 puntos por ángulo desde el centro y empieza por la
         *  esquina de menor x + y (superior-izquierda). */
        fun ordenar(puntos: List<Punto>): Cuadrilatero {
            require(puntos.size == 4)
            val cx = puntos.sumOf { it.x } / 4
            val cy = puntos.sumOf { it.y } / 4
            // With y pointing down, ascending atan2 runs clockwise on screen: top-left, top-right,
            // bottom-right, bottom-left, matching marco().
            val giro = puntos.sortedBy { atan2(it.y - cy, it.x - cx) }
            // Example: in marco(), the corner (0.06, 0.06) has the lowest sum, so it becomes a.
            val inicio = giro.indices.minBy { giro[it].x + giro[it].y }
            val o = (0 until 4).map { giro[(inicio + it) % 4] }
            return Cuadrilatero(o[0], o[1], o[2], o[3])
        }
    }
}
