package es.cynovex.p2pmsg.storage

/**
 * Vista mínima y recorrible sobre las filas de un resultado de consulta.
 */
interface Filas : AutoCloseable {
    fun siguiente(): Boolean
    fun primera(): Boolean
    fun texto(i: Int): String?
    fun bytes(i: Int): ByteArray?
    fun entero(i: Int): Int
    fun largo(i: Int): Long
    fun real(i: Int): Double
    fun esNulo(i: Int): Boolean
    /**
     * Returns the column index that texto, bytes, entero and the other getters take.
     */
    fun columna(nombre: String): Int
}
