package es.cynovex.p2pmsg.storage

/**
 * Cifrado de bytes con una clave ligada a un alias, que puede destruirse.
 */
interface Sellado {
    /** Cifra [claro] con la clave [alias] y devuelve el sellado. */
    fun sellar(alias: String, claro: ByteArray): ByteArray

    /** Inversa de [sellar]. */
    fun abrir(alias: String, sellado: ByteArray): ByteArray

    /** Indica si aún existe la clave [alias]. */
    fun existe(alias: String): Boolean

    /** Elimina la clave [alias]. */
    fun destruir(alias: String)
}
