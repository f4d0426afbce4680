package es.cynovex.privchat.escritorio.app

/** Una duración del modo en persona, en [minutos]. */
internal enum class DuracionEnPersona(val minutos: Int) {
    /**
     * Minute values must stay distinct, because de returns the first match.
     */
    CUARTO(15), HORA(60), CUATRO_HORAS(240);

    companion object {
        /** Busca la duración por sus minutos; un valor desconocido cae a 1 hora. */
        fun de(minutos: Int) = entries.firstOrNull { it.minutos == minutos } ?: HORA
    }
}
