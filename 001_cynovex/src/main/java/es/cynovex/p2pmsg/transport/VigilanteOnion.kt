package es.cynovex.p2pmsg.transport

/**
 * EL VIGILANTE DEL ONION
 *
 * Lleva la cuenta de las sondas fallidas del onion y decide qué hacer tras
 * cada una: nada, reiniciar o reiniciar de cero. No reinicia por sí mismo;
 * quien lo usa actúa según la respuesta.
 */
class VigilanteOnion {
    /** Fallos seguidos antes de pedir un reinicio. */
    val fallosParaReiniciar: Int get() = FALLOS_PARA_REINICIAR

    enum class Accion {
        /** Sin acción: todo bien, o un fallo que aún no pide nada. */
        NADA,
        /** Pedir un reinicio. */
        REINICIAR,
        /** Los reinicios no han bastado: reiniciar de cero. */
        REINICIAR_DE_CERO
    }

    private var fallosSeguidos = 0

    /** Reinicios pedidos sin un éxito de por medio. Un éxito los pone a cero. */
    private var reiniciosSinExito = 0

    /** Cuántos fallos seguidos lleva el onion. */
    val fallos: Int get() = fallosSeguidos

    /**
     * Registra el resultado de una sonda y devuelve la acción a tomar.
     */
    fun tras(ok: Boolean): Accion {
        // Un éxito pone los contadores a cero.
        if (ok) {
            reiniciosSinExito = 0
            fallosSeguidos = 0
            return Accion.NADA
        }
        fallosSeguidos += 1
        if (fallosSeguidos < FALLOS_PARA_REINICIAR) return Accion.NADA
        // Restarting the count means each restart needs a fresh run of failures. With both
        // constants at 2, unbroken failures 2 and 4 return REINICIAR, then REINICIAR_DE_CERO.
        fallosSeguidos = 0
        reiniciosSinExito += 1
        // Tras varios reinicios sin éxito se pasa a reiniciar de cero.
        if (reiniciosSinExito >= REINICIOS_ANTES_DE_CERO) {
            // Cleared so the ladder starts over after a from-scratch restart. Otherwise every
            // later restart would be from scratch.
            reiniciosSinExito = 0
            return Accion.REINICIAR_DE_CERO
        }
        return Accion.REINICIAR
    }

    private companion object {
        const val FALLOS_PARA_REINICIAR = 2
        const val REINICIOS_ANTES_DE_CERO = 2
    }
}
