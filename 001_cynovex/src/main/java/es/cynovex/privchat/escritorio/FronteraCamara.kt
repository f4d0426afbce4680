package es.cynovex.privchat.escritorio

/**
 * Frontera de acceso a la camara del SO.
 */
interface FronteraCamara {
    /**
     * The result can be null, so callers have to handle null as well as an empty array.
     */
    fun listar(): Array<String>?
    fun abrir(indice: Int): Long
    fun ancho(handle: Long): Int
    fun alto(handle: Long): Int
    fun cuadro(handle: Long, destino: ByteArray): Int
    fun cerrar(handle: Long)
}
