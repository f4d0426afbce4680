/*
 * Draws one agenda row for a lazy list. It takes the element at the given index from items and
 * decides from seccion whether the row shows its time. It also gives FilaDeAgenda callbacks that
 * store that row in the shared editando or borrando state.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import es.cynovex.privchat.agenda.VistaAgenda

/**
 * El contenido de cada fila de un `items(...)` de la agenda: la [FilaDeAgenda] del elemento en la
 * posición pedida. Se llama desde el `itemContent` de `LazyListScope.items`, con su [LazyItemScope].
 */
class AgendaItemsContent2 {
    private val items: List<Any?>

    private val seccion: VistaAgenda.Seccion

    private val nombreDeChat: Function1<String, String?>

    private val agenda: AccionesAgenda

    private val editando: MutableState<VistaAgenda.Fila?>

    private val borrando: MutableState<VistaAgenda.Fila?>

    constructor(
        items: List<Any?>,
        seccion: VistaAgenda.Seccion,
        nombreDeChat: Function1<String, String?>,
        agenda: AccionesAgenda,
        editando: MutableState<VistaAgenda.Fila?>,
        borrando: MutableState<VistaAgenda.Fila?>,
    ) {
        this.items = items
        this.seccion = seccion
        this.nombreDeChat = nombreDeChat
        this.agenda = agenda
        this.editando = editando
        this.borrando = borrando
    }

    @Composable
    operator fun invoke(LazyItem: LazyItemScope, index: Int) {
        // Every element of items must be a VistaAgenda.Fila, or this cast throws.
        val fila = items.get(index) as VistaAgenda.Fila
        // The time is hidden only in the HOY and MANANA sections. For example, seccion HOY gives
        // conHora false, and any other section gives true.
        var conHora = !setOf<Any>(
            VistaAgenda.Seccion.HOY,
            VistaAgenda.Seccion.MANANA
        ).contains(seccion)
        // remember keyed on fila keeps the same two lambdas across recompositions until the row
        // changes.
        FilaDeAgenda(
            fila,
            conHora,
            nombreDeChat,
            agenda,
            remember(fila) { { editando.value = fila } },
            remember(fila) { { borrando.value = fila } }
        )
    }
}
