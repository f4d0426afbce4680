package es.cynovex.privchat.chat

/** Clip de un reel: posición + pie + ventana. */
data class ClipUi(
    val id: String,
    val reelId: String,
    val indice: Int,
    val publicadoEn: Long,
    val caducaEn: Long,
    val pie: String,
    val visto: Boolean,
    val propio: Boolean,
    val autorPeerId: String,
    val hora: String,
    val entrega: Pair<Int, Int>? = null,
    val reacciones: List<ReaccionHistoriaUi> = emptyList(),
    val respuestas: Int = 0,
)
