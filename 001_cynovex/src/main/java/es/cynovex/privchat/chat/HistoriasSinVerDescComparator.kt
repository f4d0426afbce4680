/*
 * Puts authors with unseen stories first, because true sorts above false when reversed.
 */
package es.cynovex.privchat.chat

private class HistoriasSinVerDescComparator : Comparator<HistoriasAutorUi> {
    override fun compare(a: HistoriasAutorUi, b: HistoriasAutorUi): Int =
        b.sinVer.compareTo(a.sinVer)
}
