package es.cynovex.p2pmsg.protocol

/** Espera entre reintentos de un mensaje pendiente: exponencial con techo. */
object RetryPolicy {
    private const val BASE_S = 5.0
    private const val TECHO_S = 3600.0

    /** Segundos hasta el siguiente intento tras [attemptCount] intentos: 5, 10, 20… hasta una hora. */
    fun nextBackoff(attemptCount: Int): Double =
        minOf(TECHO_S, BASE_S * Math.pow(2.0, attemptCount.coerceIn(0, 20).toDouble()))
}
