package es.cynovex.privchat.chat

/** Fragmento citado de un mensaje. */
data class CitaUi(
    val id: String,
    val texto: String,
    val mia: Boolean,
    /** true si lo citado es una historia. */
    val historia: Boolean = false,
)
