/*
 * Orders stored reel clips by ascending indice, so the lowest index comes first.
 */
package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.storage.SecureStorage

private class MisClipsVivosComparator : Comparator<SecureStorage.ReelGuardado> {
    override fun compare(a: SecureStorage.ReelGuardado, b: SecureStorage.ReelGuardado): Int =
        a.indice.compareTo(b.indice)
}
