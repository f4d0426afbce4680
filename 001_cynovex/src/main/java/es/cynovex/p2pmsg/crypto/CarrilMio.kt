/*
 * Mutable lane state whose copia copies each ByteArray with copyOf and calls copia on cursor and
 * ct.
 */
package es.cynovex.p2pmsg.crypto

class CarrilMio(
    var epoca: Int = 1, var semilla: ByteArray? = null, var pk: ByteArray? = null,
    val cursor: Cursor = Cursor(), var ct: Reensamblado? = null,
    var confRecibida: ByteArray? = null, var ssPendiente: ByteArray? = null,
    var epocaPendiente: Int = 0, var plegadas: Int = 0, var parado: Boolean = false
) {
    /**
     * Null arrays stay null in the copy, and scalar fields are copied by value.
     */
    fun copia(): CarrilMio = CarrilMio(
        epoca, semilla?.copyOf(), pk?.copyOf(), cursor.copia(), ct?.copia(),
        confRecibida?.copyOf(), ssPendiente?.copyOf(), epocaPendiente, plegadas, parado
    )
}
