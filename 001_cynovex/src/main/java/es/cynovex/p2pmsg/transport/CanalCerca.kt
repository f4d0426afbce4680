package es.cynovex.p2pmsg.transport

/**
 * Un canal con el contacto, sea cual sea el transporte: leer un número exacto
 * de bytes, escribirlos todos, y cerrar.
 */
interface CanalCerca {

    /** Exactamente [n] bytes. */
    fun leerExacto(n: Int): ByteArray

    /**
     * Must write every byte of datos.
     */
    fun escribir(datos: ByteArray)

    fun cerrar()

    /** A quién tienes enfrente. */
    val descripcion: String
}
