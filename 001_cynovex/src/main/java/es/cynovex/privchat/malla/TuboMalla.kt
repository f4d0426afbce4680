package es.cynovex.privchat.malla

/**
 * Lo que la malla necesita de un tubo con el mundo exterior: poder decir algo
 * y saber si sigue abierto.
 *
 * Lo cumple [TuboTcp].
 */
interface TuboMalla {
    /**
     * Implementations on another network override this.
     */
    val red: RadioMalla.Red get() = RadioMalla.Red.MESHTASTIC
    /** Manda un paquete de malla; devuelve si se pudo escribir. */
    fun enviar(mensaje: ByteArray): Boolean
    fun cerrar()

    /** Si el tubo sigue abierto. */
    val activo: Boolean
}
