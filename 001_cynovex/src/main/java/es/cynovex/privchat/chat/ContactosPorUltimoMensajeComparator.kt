/*
 * Sorts contacts by the createdAt of their conversation's last message, newest first.
 */
package es.cynovex.privchat.chat

private class ContactosPorUltimoMensajeComparator(
    private val conversations: Map<String, List<MessageUi>>,
) : Comparator<ContactUi> {

    override fun compare(a: ContactUi, b: ContactUi): Int {
        val ta = conversations[a.peerId]?.lastOrNull()?.createdAt ?: 0.0
        val tb = conversations[b.peerId]?.lastOrNull()?.createdAt ?: 0.0
        // Comparing b to a gives descending order, and a contact with no messages counts as 0.0
        // and goes last.
        return tb.compareTo(ta)
    }
}
