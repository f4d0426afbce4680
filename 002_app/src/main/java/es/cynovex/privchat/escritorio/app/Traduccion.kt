package es.cynovex.privchat.escritorio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import es.cynovex.privchat.chat.ChatState
import es.cynovex.privchat.chat.MessageUi
import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.adjunto_una_vez
import es.cynovex.privchat.escritorio.app.recursos.miembro_sin_nombre
import es.cynovex.privchat.escritorio.app.recursos.vista_adjunto
import es.cynovex.privchat.escritorio.app.recursos.vista_archivo
import es.cynovex.privchat.escritorio.app.recursos.vista_recibiendo
import org.jetbrains.compose.resources.stringResource

/**
 * Traduce el estado para que lo que se VE salga en el idioma de la app.
 *
 * Los nombres de miembro sin nombre (`"Miembro 7abca3f9"`) y las vistas previas de
 * mensajes con adjunto se sustituyen POR LAS CADENAS TRADUCIDAS del `composeResources`;
 * cualquier nombre REAL (que no casa con el marcador) se deja intacto.
 *
 * Un filtro PURO (`traducir`, sin `@Composable`) + un wrapper `@Composable` ([traducido])
 * que resuelve las cadenas y lo aplica.
 */

private val MIEMBRO = Regex("^Miembro ([0-9a-f]{8})$")

/**
 * Función `@Composable` que resuelve las cadenas traducidas con `stringResource` y
 * recalcula el estado traducido SOLO si cambia el estado o un valor resuelto.
 */
@Composable
fun traducido(estado: ChatState): ChatState {
    // Las cadenas con argumento se resuelven con HUECO, que luego se sustituye por el valor real.
    val textos = Textos(
        miembro = stringResource(Res.string.miembro_sin_nombre, HUECO),
        recibiendo = stringResource(Res.string.vista_recibiendo, HUECO),
        adjunto = stringResource(Res.string.vista_adjunto, HUECO),
        archivo = stringResource(Res.string.vista_archivo),
        unaVez = stringResource(Res.string.adjunto_una_vez),
    )
    // Keyed on both the state and the resolved strings, so switching language retranslates even
    // when the state has not changed.
    return remember(estado, textos) { traducir(estado, textos) }
}

// Comodín que ocupa el lugar del argumento en las cadenas traducidas.
private const val HUECO = "\u0000"

/** Traduce el marcador de un NOMBRE de miembro (`"Miembro 7abca3f9"`); el resto tal cual. */
fun nombre(n: String, t: Textos): String {
    // The match must cover the whole name with exactly eight lowercase hex digits; "Miembro
    // 7ABCA3F9" or any extra text is returned unchanged.
    val coincide = MIEMBRO.matchEntire(n) ?: return n
    val corto = coincide.groupValues[1]
    // For "Miembro 7abca3f9" the slot becomes "7abca3f9"; every occurrence of the slot in the
    // translation is replaced.
    return t.miembro.replace(HUECO, corto)
}

/**
 * Vista previa traducida de un mensaje: sin adjunto, su cuerpo; con adjunto, según esté
 * en curso, sea de "una vez", o tenga o no pie.
 */
fun vistaPrevia(m: MessageUi, t: Textos): String {
    val a = m.attachment ?: return m.body
    return when {
        // Order matters: an attachment still arriving shows the receiving text even if it is
        // one-time, and a blank name falls back to the generic file label.
        a.enCurso -> t.recibiendo.replace(HUECO, a.name.ifBlank { t.archivo })
        a.unaVez -> t.unaVez
        // No fallback here, so a blank name leaves the slot empty.
        a.pie.isBlank() -> t.adjunto.replace(HUECO, a.name)
        // Con pie, la vista previa es el propio pie.
        else -> a.pie
    }
}

/**
 * Aplica las traducciones a TODO el estado. Tolerante: un nombre real (o un texto libre)
 * no casa y se queda igual.
 *
 * LA VISTA PREVIA DE CADA CONTACTO/GRUPO se recalcula a partir de SU ÚLTIMO MENSAJE
 * (`vistaPrevia` sobre el `MessageUi` de `conversations`); si no hay mensajes, se queda
 * la vista previa del núcleo.
 */
fun traducir(estado: ChatState, t: Textos): ChatState {
    // A missing conversation or an empty message list keeps the core's preview.
    fun ultima(id: String, antes: String?): String? =
        estado.conversations[id]?.lastOrNull()?.let { vistaPrevia(it, t) } ?: antes

    return estado.copy(
        contacts = estado.contacts.map { c ->
            c.copy(name = nombre(c.name, t), lastMessage = ultima(c.peerId, c.lastMessage))
        },
        conversations = estado.conversations.mapValues { (_, mensajes) ->
            // Cada mensaje es INMUTABLE. Solo se reconstruyen los que tocan una etiqueta
            // traducible (remitente-marcador "Miembro XXXXXXXX" o una mención a miembro);
            // si no, la MISMA instancia (sin copia inútil del resto de campos).
            mensajes.map { m ->
                val tocar = m.remitenteNombre?.let { MIEMBRO.matches(it) } == true ||
                    m.menciones.any { MIEMBRO.matches(it.nombre) }
                // Untouched messages keep their identity, so only messages with a member
                // placeholder become new objects.
                if (!tocar) {
                    m
                } else {
                    m.copy(
                        remitenteNombre = m.remitenteNombre?.let { nombre(it, t) },
                        menciones = m.menciones.map { mn -> mn.copy(nombre = nombre(mn.nombre, t)) },
                    )
                }
            }
        },
        invitations = estado.invitations.map { it.copy(label = nombre(it.label, t)) },
        grupos = estado.grupos.map { g ->
            g.copy(
                adminNombre = g.adminNombre?.let { nombre(it, t) },
                miembros = g.miembros.map { it.copy(nombre = it.nombre?.let { n -> nombre(n, t) }) },
                lastMessage = ultima(g.groupId, g.lastMessage),
            )
        },
        // La nota personal comparte marcadores con los chats normales.
        notas = estado.notas?.let { n ->
            n.copy(lastMessage = ultima(n.peerId, n.lastMessage))
        },
    )
}
