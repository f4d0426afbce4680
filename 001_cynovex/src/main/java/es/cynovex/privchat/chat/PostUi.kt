package es.cynovex.privchat.chat

/** Un post de un canal. */
data class PostUi(
    val seq: Int,
    val texto: String,
    val fechaSegundos: Double,
    // Puede llevar media; nulo si no la lleva.
    val tipoMedia: Byte? = null,
    val media: ByteArray? = null,
)
