package es.cynovex.privchat.chat

/** Mención dentro de un mensaje. */
data class MencionUi(
    val peerId: String,
    val nombre: String,
    val inicio: Int,
    val fin: Int,
    val soyYo: Boolean = false,
    val esTodos: Boolean = false,
)
