/*
 * Orders messages by ascending createdAt, so the oldest come first.
 */
package es.cynovex.privchat.chat

private class ConEntrantesAMediasComparator : Comparator<MessageUi> {
    override fun compare(a: MessageUi, b: MessageUi): Int = a.createdAt.compareTo(b.createdAt)
}
