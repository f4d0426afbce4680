/*
 * Sorts groups by the createdAt of their conversation's last message, newest first.
 */
package es.cynovex.privchat.chat

private class GruposPorUltimoMensajeComparator(
    private val conversations: Map<String, List<MessageUi>>,
) : Comparator<GrupoUi> {

    override fun compare(a: GrupoUi, b: GrupoUi): Int {
        val ta = conversations[a.groupId]?.lastOrNull()?.createdAt ?: 0.0
        val tb = conversations[b.groupId]?.lastOrNull()?.createdAt ?: 0.0
        // Comparing b to a gives descending order, and a group with no messages counts as 0.0 and
        // goes last.
        return tb.compareTo(ta)
    }
}
