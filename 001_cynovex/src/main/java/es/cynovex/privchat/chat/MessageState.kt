/*
 * Lists message delivery states and maps their lowercase string names back to enum values.
 */
package es.cynovex.privchat.chat

enum class MessageState {
    PENDING, SENT_UNCONFIRMED, ACKED, FAILED, PROGRAMADO, PERDIDO, EN_PAQUETE, EN_BUZON, POR_RADIO;
    companion object {
        /**
         * Matching is case-sensitive, so any other string, such as "ACKED", falls back to PENDING.
         */
        fun of(state: String): MessageState = when (state) {
            "acked" -> ACKED; "sent_unconfirmed" -> SENT_UNCONFIRMED
            "failed" -> FAILED; "programado" -> PROGRAMADO; "perdido" -> PERDIDO
            "por_radio" -> POR_RADIO; "en_paquete" -> EN_PAQUETE; "en_buzon" -> EN_BUZON; else -> PENDING
        }
    }
}
