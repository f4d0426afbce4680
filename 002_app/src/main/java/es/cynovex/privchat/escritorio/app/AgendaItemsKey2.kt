/*
 * Turns a key function on elements into one on indexes by applying key to the item at that
 * position.
 */
package es.cynovex.privchat.escritorio.app

class AgendaItemsKey2 : Function1<Int, Any> {
    private val items: List<Any?>

    private val key: Function1<Any?, Any>

    constructor(key: Function1<Any?, Any>, items: List<Any?>) : super() {
        this.key = key
        this.items = items
    }

    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
