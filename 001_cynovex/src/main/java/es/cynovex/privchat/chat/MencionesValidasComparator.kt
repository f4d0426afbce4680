/*
 * Orders mentions by their start offset in the text, so the earliest comes first.
 */
package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.protocol.TextPayload

private class MencionesValidasComparator : Comparator<TextPayload.Mencion> {
    override fun compare(a: TextPayload.Mencion, b: TextPayload.Mencion): Int =
        a.inicio.compareTo(b.inicio)
}
