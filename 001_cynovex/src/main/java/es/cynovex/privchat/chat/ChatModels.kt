package es.cynovex.privchat.chat

/**
 * Only outgoing messages can be doubtful. Both times are in seconds.
 */
fun MessageUi.entregaEnDuda(ahoraSegundos: Double): Boolean {
    if (!outgoing) return false
    return when (state) {
        MessageState.FAILED -> true
        // Unconfirmed for more than ten minutes counts as doubtful.
        MessageState.PENDING, MessageState.SENT_UNCONFIRMED -> ahoraSegundos - createdAt > 600.0
        else -> false
    }
}
