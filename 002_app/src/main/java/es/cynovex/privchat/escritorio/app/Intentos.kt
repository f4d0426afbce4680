package es.cynovex.privchat.escritorio.app

import es.cynovex.privchat.escritorio.AjustesEnClaro

/**
 * Contador de intentos de PIN en el escritorio. Se guarda en los ajustes en claro (sin cifrar).
 *
 * El contador se pone a cero en cuanto entra un PIN correcto. El límite es 10, fijo. Alcanzado, y con
 * la opción activa, se borra el almacén (responsabilidad del llamador).
 */
object Intentos {

    private const val CLAVE_FALLIDOS = "pin_intentos_fallidos"
    private const val CLAVE_BORRAR = "pin_borrar_por_intentos"

    private const val LIMITE = 10

    /**
     * A missing or non-numeric stored value counts as zero failures.
     */
    fun fallidos(): Int =
        AjustesEnClaro.leer(CLAVE_FALLIDOS)?.toIntOrNull() ?: 0

    /**
     * Never negative: 12 stored failures give 0, not -2.
     */
    fun restantes(): Int = (LIMITE - fallidos()).coerceAtLeast(0)

    fun borrarPorIntentos(): Boolean = AjustesEnClaro.leer(CLAVE_BORRAR) == "1"

    fun setBorrarPorIntentos(si: Boolean) {
        AjustesEnClaro.escribir(CLAVE_BORRAR, if (si) "1" else "0")
    }

    /** PIN correcto: la racha se olvida. */
    fun acierto() {
        AjustesEnClaro.escribir(CLAVE_FALLIDOS, "0")
    }

    /**
     * PIN incorrecto: cuenta el fallo y devuelve true si hay que BORRAR EL ALMACÉN (se alcanzó el
     * límite y la opción está activa).
     */
    fun fallo(): Boolean {
        // The new count is saved before the decision, so it is kept even when true is returned.
        // With the option on, every failure from the tenth onward returns true.
        val acumulados = fallidos() + 1
        AjustesEnClaro.escribir(CLAVE_FALLIDOS, acumulados.toString())
        return borrarPorIntentos() && acumulados >= LIMITE
    }
}
