/*
 * Mutable lane state that copia duplicates, copying arrays with copyOf and calling copia on pk and
 * cursor.
 */
package es.cynovex.p2pmsg.crypto

/**
 * pk starts as a fresh Reensamblado, while ct, conf and ssPendiente start null.
 */
class CarrilSuyo(
    // 1184: tamaño de la clave pública ML-KEM-768
    var pkEsperada: Int = 1, var pk: Reensamblado? = Reensamblado(RatchetPq.PK_BYTES),
    var ctEpoca: Int = 0, var ct: ByteArray? = null, var conf: ByteArray? = null,
    val cursor: Cursor = Cursor(), var ssPendiente: ByteArray? = null,
    var reflejadas: Int = 0, var parado: Boolean = false
) {
    fun copia(): CarrilSuyo = CarrilSuyo(
        pkEsperada, pk?.copia(), ctEpoca, ct?.copyOf(), conf?.copyOf(),
        cursor.copia(), ssPendiente?.copyOf(), reflejadas, parado
    )
}
