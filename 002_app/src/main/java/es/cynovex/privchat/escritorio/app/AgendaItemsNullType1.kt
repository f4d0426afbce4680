/*
 * A content-type function that ignores its argument and returns null for every element.
 */
package es.cynovex.privchat.escritorio.app

object AgendaItemsNullType1 : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
