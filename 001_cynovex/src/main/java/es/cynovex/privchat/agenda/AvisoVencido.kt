package es.cynovex.privchat.agenda

/**
 * Un aviso que acaba de vencer, sea de la agenda ([deAgenda]) o no.
 * [ocurrencia] indica qué ocurrencia concreta ha sonado.
 */
data class AvisoVencido(
    val msgId: String,
    val chatId: String,
    val texto: String,
    /** true = de la agenda. */
    val deAgenda: Boolean,
    val tocaba: Double,
    /** Qué ocurrencia ha sonado, o null si no se indica. */
    val ocurrencia: Fecha? = null,
)
