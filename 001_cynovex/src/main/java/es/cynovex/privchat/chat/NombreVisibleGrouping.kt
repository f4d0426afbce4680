/*
 * Groups contacts by nombreVisible, for example so repeated names can be counted.
 */
package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.storage.SecureStorage

internal class NombreVisibleGrouping(
    private val source: Iterable<SecureStorage.StoredContact>,
) : Grouping<SecureStorage.StoredContact, String> {

    override fun sourceIterator(): Iterator<SecureStorage.StoredContact> = source.iterator()

    /**
     * A null nombreVisible makes this throw, so contacts without one must be filtered out first.
     */
    override fun keyOf(element: SecureStorage.StoredContact): String =
        element.nombreVisible!!
}
