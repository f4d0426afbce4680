/*
 * Bundles loose agenda items, tags, a chat-name lookup that may return null, a pin flag and three
 * callbacks for checkboxes, tags and emptying.
 */
package es.cynovex.privchat.escritorio.app

import es.cynovex.privchat.agenda.VistaAgenda

class AgendaDeNotas(
    val acciones: AccionesAgenda,
    val sueltos: List<VistaAgenda.Suelto>,
    val etiquetas: List<String>,
    val nombreDeChat: (String) -> String?,
    val conPin: Boolean,
    val onCasilla: (String, Int) -> Unit,
    val onEtiqueta: (Int, String) -> Unit,
    val onVaciar: (Boolean) -> Unit,
)
