package es.cynovex.p2pmsg.crypto

/**
 * Clave en custodia de un mensaje saltado: el par (clave de cabecera, índice) + clave del
 * mensaje. [epoca] es la época en vigor al guardarse.
 */
data class SkippedKey(
    val headerKey: ByteArray,
    val n: Int,
    val messageKey: ByteArray,
    /** Clave del Sealed Sender que acompaña a la del mensaje; opcional. */
    val sobreKey: ByteArray? = null,
    val epoca: Int = 0,
)
