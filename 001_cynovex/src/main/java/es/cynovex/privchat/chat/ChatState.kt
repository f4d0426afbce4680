package es.cynovex.privchat.chat

/**
 * Estado de la pantalla de chats. Es inmutable: cada cambio crea una copia nueva
 * con `copy(...)`.
 */
data class ChatState(
    /** Contactos de los chats privados. Ver [contact] para buscar por peerId. */
    val contacts: List<ContactUi> = emptyList(),
    /** peerId → mensajes. Cada chat privado guarda aquí su propia lista. */
    val conversations: Map<String, List<MessageUi>> = emptyMap(),
    /** Invitaciones. */
    val invitations: List<InvitationUi> = emptyList(),
    /** Salas de grupo. */
    val grupos: List<GrupoUi> = emptyList(),
    /** Chat de notas, si existe; [contact] también lo busca aquí. */
    val notas: ContactUi? = null,
    /** Historias de los contactos, agrupadas por autor. */
    val historias: List<HistoriasAutorUi> = emptyList(),
    /** Mis propias historias publicadas. */
    val misHistorias: List<ClipUi> = emptyList(),
) {
    /**
     * Searches contacts first, so a contact sharing the notes chat's peerId wins; returns null
     * when neither matches.
     */
    fun contact(peerId: String): ContactUi? =
        contacts.firstOrNull { it.peerId == peerId } ?: notas?.takeIf { it.peerId == peerId }

    /**
     * Returns the first group with that id, or null if none.
     */
    fun grupo(groupId: String): GrupoUi? = grupos.firstOrNull { it.groupId == groupId }

    /**
     * A peerId with no entry yields an empty list, never null.
     */
    fun messages(peerId: String): List<MessageUi> = conversations[peerId].orEmpty()
}
