package es.cynovex.p2pmsg

/**
 * Registro mínimo de la librería. Cada mensaje pasa por un único [sumidero],
 * que el consumidor puede sustituir para llevar los eventos a su propio registro.
 * El sumidero por defecto es una [SumideroConsola] que solo escribe desde el nivel
 * de aviso hacia arriba.
 */
object Registro {
    /**
     * Declaration order matters: SumideroConsola filters by ordinal, so DEPURACION must stay
     * lowest and ERROR highest.
     */
    enum class Nivel { DEPURACION, INFO, AVISO, ERROR }

    /** Destino de todos los mensajes del registro. */
    fun interface Sumidero {
        fun escribir(nivel: Nivel, tag: String, mensaje: String, error: Throwable?)
    }

    /**
     * Volatile so a sink swapped in from one thread is seen by logging calls on other threads
     * without locking.
     */
    @Volatile
    var sumidero: Sumidero = SumideroConsola(Nivel.AVISO)

    fun d(tag: String, mensaje: String) = sumidero.escribir(Nivel.DEPURACION, tag, mensaje, null)
    fun i(tag: String, mensaje: String) = sumidero.escribir(Nivel.INFO, tag, mensaje, null)
    fun w(tag: String, mensaje: String) = sumidero.escribir(Nivel.AVISO, tag, mensaje, null)
    fun w(tag: String, mensaje: String, error: Throwable?) =
        sumidero.escribir(Nivel.AVISO, tag, mensaje, error)
    fun e(tag: String, mensaje: String) = sumidero.escribir(Nivel.ERROR, tag, mensaje, null)
    fun e(tag: String, mensaje: String, error: Throwable?) =
        sumidero.escribir(Nivel.ERROR, tag, mensaje, error)
}
