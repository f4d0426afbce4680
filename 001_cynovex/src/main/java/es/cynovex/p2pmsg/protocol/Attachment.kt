/*
 * Joins numbered fragments in index order into one attachment, or returns null if any index is
 * missing.
 */
package es.cynovex.p2pmsg.protocol

fun reassembleAttachment(fragments: List<Pair<Int, ByteArray>>, totalFragments: Int): ByteArray? {
    if (fragments.size < totalFragments) return null
    // For a duplicate index, the fragment listed last wins.
    val byIndex = fragments.toMap()
    val ordered = (0 until totalFragments).map { byIndex[it] ?: return null }
    return ordered.fold(byteArrayOf()) { acc, f -> acc + f }
}
