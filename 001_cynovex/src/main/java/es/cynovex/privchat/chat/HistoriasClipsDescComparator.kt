package es.cynovex.privchat.chat

private class HistoriasClipsDescComparator(
    private val previous: Comparator<HistoriasAutorUi>,
) : Comparator<HistoriasAutorUi> {

    override fun compare(a: HistoriasAutorUi, b: HistoriasAutorUi): Int {
        // The wrapped comparator decides first. Clip recency only breaks its ties.
        val porVer = previous.compare(a, b)
        if (porVer != 0) return porVer
        // Ties go to the author with the most recently published clip.
        val maxB = b.clips.maxOf { it.publicadoEn }
        val maxA = a.clips.maxOf { it.publicadoEn }
        return maxB.compareTo(maxA)
    }
}
