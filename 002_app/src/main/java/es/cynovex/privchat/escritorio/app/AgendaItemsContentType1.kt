/*
 * Turns a content-type function on elements into one on indexes by applying it to the item at that
 * index.
 */
package es.cynovex.privchat.escritorio.app

class AgendaItemsContentType1 : Function1<Int, Any?> {
    private val items: List<Any?>

    private val contentType: Function1<Any?, Any?>

    constructor(contentType: Function1<Any?, Any?>, items: List<Any?>) : super() {
        this.contentType = contentType
        this.items = items
    }

    override fun invoke(p1: Int): Any? {
        // An index outside items throws.
        return contentType(items[p1])
    }
}
