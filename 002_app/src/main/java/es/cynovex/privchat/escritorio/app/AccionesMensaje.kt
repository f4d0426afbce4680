/*
 * Builds the desktop chat's per-message context menu and the dialogs for deleting a message,
 * setting a reminder and forwarding. MenuMensaje decides which entries to show from the message's
 * flags, the group permissions in Permisos and the Notes mode. Simple toggles and reactions call
 * servicios.engine through enFondo, which closes the menu and then runs the call on the I/O
 * dispatcher. Editing, replying, forwarding and the other actions that need more input are passed
 * back to the caller through the on… callbacks. Each composable launches its work in its own
 * remembered coroutine scope, and the dialogs pass alCerrar along so it can be called once the
 * work is done.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource
import es.cynovex.privchat.escritorio.ServiciosEscritorio
import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.agenda_cambiar_fecha
import es.cynovex.privchat.escritorio.app.recursos.agenda_poner_fecha
import es.cynovex.privchat.escritorio.app.recursos.canal_unirse_btn
import es.cynovex.privchat.escritorio.app.recursos.cancel
import es.cynovex.privchat.escritorio.app.recursos.delete_msg_text
import es.cynovex.privchat.escritorio.app.recursos.delete_msg_title
import es.cynovex.privchat.escritorio.app.recursos.eliminar_todos_texto
import es.cynovex.privchat.escritorio.app.recursos.eliminar_todos_titulo
import es.cynovex.privchat.escritorio.app.recursos.forward_none
import es.cynovex.privchat.escritorio.app.recursos.ic_agenda
import es.cynovex.privchat.escritorio.app.recursos.ic_cancelar
import es.cynovex.privchat.escritorio.app.recursos.ic_canal
import es.cynovex.privchat.escritorio.app.recursos.ic_copiar
import es.cynovex.privchat.escritorio.app.recursos.ic_editar
import es.cynovex.privchat.escritorio.app.recursos.ic_eliminar
import es.cynovex.privchat.escritorio.app.recursos.ic_enviar
import es.cynovex.privchat.escritorio.app.recursos.ic_fijar
import es.cynovex.privchat.escritorio.app.recursos.ic_guardar
import es.cynovex.privchat.escritorio.app.recursos.ic_pendiente
import es.cynovex.privchat.escritorio.app.recursos.ic_privado
import es.cynovex.privchat.escritorio.app.recursos.ic_recordatorio
import es.cynovex.privchat.escritorio.app.recursos.ic_red
import es.cynovex.privchat.escritorio.app.recursos.ic_reenviar
import es.cynovex.privchat.escritorio.app.recursos.ic_responder
import es.cynovex.privchat.escritorio.app.recursos.ic_seleccionar
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_usar_desde_mensaje
import es.cynovex.privchat.escritorio.app.recursos.msg_delete
import es.cynovex.privchat.escritorio.app.recursos.msg_desfijar
import es.cynovex.privchat.escritorio.app.recursos.msg_edit
import es.cynovex.privchat.escritorio.app.recursos.msg_eliminar_todos
import es.cynovex.privchat.escritorio.app.recursos.msg_fijar
import es.cynovex.privchat.escritorio.app.recursos.msg_guardar_adjunto
import es.cynovex.privchat.escritorio.app.recursos.msg_pendiente
import es.cynovex.privchat.escritorio.app.recursos.msg_priv
import es.cynovex.privchat.escritorio.app.recursos.msg_quitar_pendiente
import es.cynovex.privchat.escritorio.app.recursos.msg_recordatorio
import es.cynovex.privchat.escritorio.app.recursos.msg_reply
import es.cynovex.privchat.escritorio.app.recursos.msg_select
import es.cynovex.privchat.escritorio.app.recursos.prog_cancelar
import es.cynovex.privchat.escritorio.app.recursos.prog_enviar_ahora
import es.cynovex.privchat.escritorio.app.recursos.rec_1h
import es.cynovex.privchat.escritorio.app.recursos.rec_3h
import es.cynovex.privchat.escritorio.app.recursos.rec_clear
import es.cynovex.privchat.escritorio.app.recursos.rec_custom
import es.cynovex.privchat.escritorio.app.recursos.rec_tomorrow
import es.cynovex.privchat.escritorio.app.recursos.recordatorio_titulo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Acciones por mensaje del chat de escritorio (menú contextual + diálogos).

@Composable
fun MenuMensaje(
    servicios: ServiciosEscritorio,
    m: es.cynovex.privchat.chat.MessageUi,
    chatId: String,
    esGrupo: Boolean,
    grupo: es.cynovex.privchat.chat.GrupoUi?,
    expandido: Boolean,
    alCerrar: () -> Unit,
    onResponder: (es.cynovex.privchat.chat.MessageUi) -> Unit,
    onEditar: (es.cynovex.privchat.chat.MessageUi) -> Unit,
    onReenviar: (es.cynovex.privchat.chat.MessageUi) -> Unit,
    onEliminar: (es.cynovex.privchat.chat.MessageUi, Boolean) -> Unit,
    onRecordatorio: (es.cynovex.privchat.chat.MessageUi) -> Unit,
    onGuardarAdjunto: (es.cynovex.privchat.chat.MessageUi) -> Unit,
    onPrivado: (es.cynovex.privchat.chat.MessageUi) -> Unit = {},
    onSeleccionar: (es.cynovex.privchat.chat.MessageUi) -> Unit = {},
    // Apartado Notas
    esNotas: Boolean = false,
    // "Poner/cambiar fecha" en el menú de Notas
    onFecha: (es.cynovex.privchat.chat.MessageUi) -> Unit = {},
) {
    // The clipboard is read once per composition and is used only by the Copy entry, which puts
    // the whole body on it.
    val portapapeles = androidx.compose.ui.platform.LocalClipboardManager.current
    // This scope is tied to MenuMensaje staying in composition. Jobs started through enFondo are
    // cancelled if the menu's host leaves the composition before they finish.
    val ambito = androidx.compose.runtime.rememberCoroutineScope()
    // Diálogo con SelectionContainer para seleccionar parte del texto de `m.body`.
    var seleccionando by remember { androidx.compose.runtime.mutableStateOf(false) }
    // The selection dialog is declared next to the DropdownMenu rather than inside it. The Select
    // entry further down closes the menu and sets this flag, and the dialog still shows after the
    // menu has gone. Its only button just resets the flag.
    if (seleccionando) {
        AlertDialog(
            onDismissRequest = { seleccionando = false },
            confirmButton = { TextButton(onClick = { seleccionando = false }) { Text(stringResource(Res.string.cancel)) } },
            text = { SelectionContainer { Text(m.body) } },
        )
    }
    // A tombstone is a message deleted remotely or by the other party. It hides reactions,
    // editing, the agenda date entry and delete-for-everyone.
    val esLapida = m.borradoRemoto || m.borradoPorOtro
    // In a direct chat, any message that is not a tombstone can take reactions. In a group,
    // Permisos.puedeReaccionar(grupo) must also allow it.
    val puedoReaccionar = !esLapida && (!esGrupo || Permisos.puedeReaccionar(grupo))
    // Only the user's own text-only messages can be edited: no poll, no attachment and a body with
    // non-blank text. For example, an outgoing photo with a caption fails the attachment check and
    // shows no Edit entry.
    val puedoEditar = m.outgoing && !esLapida && m.encuesta == null &&
        m.body.isNotBlank() && m.attachment == null &&
        (!esGrupo || Permisos.puedeEditar(grupo))
    // Visibility follows expandido alone. Every entry closes the menu through alCerrar, either
    // directly or through enFondo, before or alongside running its action.
    androidx.compose.material3.DropdownMenu(
        expanded = expandido,
        onDismissRequest = alCerrar,
    ) {
        // Reply is shown for every message, tombstones included.
        androidx.compose.material3.DropdownMenuItem(
            text = { Text(stringResource(Res.string.msg_reply)) },
            onClick = { alCerrar(); onResponder(m) },
            leadingIcon = { IconoPc(Res.drawable.ic_responder, stringResource(Res.string.msg_reply)) },
        )
        // This Select entry hands the message to the caller's onSeleccionar. The entry with the
        // same label further down opens the local text-selection dialog instead.
        androidx.compose.material3.DropdownMenuItem(
            text = { Text(stringResource(Res.string.msg_select)) },
            onClick = { alCerrar(); onSeleccionar(m) },
            leadingIcon = { IconoPc(Res.drawable.ic_seleccionar, stringResource(Res.string.msg_select)) },
        )
        // The label follows the current m.fijado, and nuevo is captured at click time, so the
        // engine receives the opposite of what the menu showed. The icon description always uses
        // the "pin" text, even when the label reads "unpin".
        androidx.compose.material3.DropdownMenuItem(
            text = { Text(stringResource(
                if (m.fijado) Res.string.msg_desfijar else Res.string.msg_fijar)) },
            onClick = {
                val nuevo = !m.fijado
                enFondo(alCerrar, ambito) { servicios.engine.setMensajeFijado(m.id, nuevo) }
            },
            leadingIcon = { IconoPc(Res.drawable.ic_fijar, stringResource(Res.string.msg_fijar)) },
        )
        // Marca de pendiente, independiente de fijar.
        androidx.compose.material3.DropdownMenuItem(
            text = { Text(stringResource(
                if (m.pendiente) Res.string.msg_quitar_pendiente else Res.string.msg_pendiente)) },
            onClick = {
                val nuevo = !m.pendiente
                enFondo(alCerrar, ambito) { servicios.engine.setMensajePendiente(m.id, nuevo) }
            },
            leadingIcon = { IconoPc(Res.drawable.ic_pendiente, stringResource(Res.string.msg_pendiente)) },
        )
        // Reminders go to the caller's onRecordatorio and are offered even for tombstones.
        androidx.compose.material3.DropdownMenuItem(
            text = { Text(stringResource(Res.string.msg_recordatorio)) },
            onClick = { alCerrar(); onRecordatorio(m) },
            leadingIcon = { IconoPc(Res.drawable.ic_recordatorio, stringResource(Res.string.msg_recordatorio)) },
        )
        // Fecha de agenda solo en Notas.
        if (esNotas && !esLapida) androidx.compose.material3.DropdownMenuItem(
            text = { Text(stringResource(
                if (m.agenda == null) Res.string.agenda_poner_fecha
                else Res.string.agenda_cambiar_fecha)) },
            onClick = { alCerrar(); onFecha(m) },
            leadingIcon = { IconoPc(Res.drawable.ic_agenda, stringResource(Res.string.agenda_poner_fecha)) },
        )
        // puedoEditar already covers tombstones, polls, attachments and group permission, so there
        // is no other check here.
        if (puedoEditar) androidx.compose.material3.DropdownMenuItem(
            text = { Text(stringResource(Res.string.msg_edit)) },
            onClick = { alCerrar(); onEditar(m) },
            leadingIcon = { IconoPc(Res.drawable.ic_editar, stringResource(Res.string.msg_edit)) },
        )
        // The group is passed only when esGrupo is true, so direct chats are checked with a null
        // group plus m.outgoing. The entry is hidden in Notes and for tombstones. It calls
        // onEliminar with true, which means delete for everyone.
        if (!esNotas && !esLapida && Permisos.puedeEliminarParaTodos(
                if (esGrupo) grupo else null, m.outgoing,
            )) {
            androidx.compose.material3.DropdownMenuItem(
                text = { Text(stringResource(Res.string.msg_eliminar_todos)) },
                onClick = { alCerrar(); onEliminar(m, true) },
                leadingIcon = { IconoPc(Res.drawable.ic_eliminar, stringResource(Res.string.msg_eliminar_todos)) },
            )
        }
        // Reacciones rápidas
        if (puedoReaccionar) {
            // The quick-reaction row is placed directly among the menu items, so it scrolls and is
            // dismissed with the rest of the menu.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                verticalAlignment = androidx.compose.ui.Alignment.Top,
            ) {
                // Each emoji in EMOJIS becomes one clickable glyph, in list order.
                EMOJIS.forEach { e ->
                    TextoEmoji(
                        e,
                        22.sp,
                        Modifier
                            .clickable {
                                // esGrupo picks the engine call: reaccionarEnGrupo for groups,
                                // reaccionar for direct chats. Both are called with the same
                                // chatId and message id.
                                enFondo(alCerrar, ambito) {
                                    if (esGrupo) servicios.engine.reaccionarEnGrupo(chatId, m.id, e)
                                    else servicios.engine.reaccionar(chatId, m.id, e)
                                }
                            }
                            .padding(horizontal = 4.dp),
                    )
                }
            }
        }
        // Copy and Select appear only when the body has non-whitespace text. For a message with
        // only an attachment and a blank body, both are omitted.
        if (m.body.isNotBlank()) {
            androidx.compose.material3.DropdownMenuItem(
                text = { Text("Copiar") },
                onClick = {
                    portapapeles.setText(androidx.compose.ui.text.AnnotatedString(m.body))
                    alCerrar()
                },
                leadingIcon = { IconoPc(Res.drawable.ic_copiar, "Copiar") },
            )
            androidx.compose.material3.DropdownMenuItem(
                text = { Text(stringResource(Res.string.msg_select)) },
                onClick = { alCerrar(); seleccionando = true },
                leadingIcon = { IconoPc(Res.drawable.ic_seleccionar, stringResource(Res.string.msg_select)) },
            )
        }
        // Invitación de canal → unirse.
        if (m.attachment == null && es.cynovex.p2pmsg.protocol.Canal.pareceInvitacion(m.body)) {
            // Joining is offered only for text-only messages whose body passes
            // Canal.pareceInvitacion. The body is trimmed before suscribirse, so leading or
            // trailing whitespace from the message is not passed on.
            androidx.compose.material3.DropdownMenuItem(
                text = { Text(stringResource(Res.string.canal_unirse_btn)) },
                onClick = {
                    enFondo(alCerrar, ambito) {
                        servicios.canales.suscribirse(m.body.trim())
                    }
                },
                leadingIcon = { IconoPc(Res.drawable.ic_canal, stringResource(Res.string.canal_unirse_btn)) },
            )
        }
        // Invitación a malla propia en un DM entrante, detectada por el
        // marcador del cuerpo → el usuario la confirma aquí.
        if (m.attachment == null && !m.outgoing && !esGrupo &&
            m.body.contains("privchat-malla:")
        ) {
            // The contact's name is read from the engine state value at composition time and
            // matched by peerId, because this branch is limited to direct chats. It falls back to
            // an empty string when chatId is not among the contacts.
            val nombre = (servicios.engine.state.value).contacts
                .firstOrNull { it.peerId == chatId }?.name ?: ""
            // The whole message body, not only the marker, is passed to propias.usar together with
            // the chat id.
            androidx.compose.material3.DropdownMenuItem(
                text = {
                    Text(stringResource(
                        Res.string.malla_propia_usar_desde_mensaje, nombre))
                },
                onClick = {
                    alCerrar()
                    enFondo(alCerrar, ambito) { servicios.malla.propias.usar(chatId, m.body) }
                },
                leadingIcon = {
                    IconoPc(Res.drawable.ic_red,
                        stringResource(Res.string.malla_propia_usar_desde_mensaje, nombre))
                },
            )
        }
        // Forwarding is hidden for one-time-view attachments and for attachments still being
        // transferred. With no attachment, both comparisons with true are false, so plain text
        // messages can always be forwarded.
        if (m.attachment?.unaVez != true && m.attachment?.enCurso != true) {
            androidx.compose.material3.DropdownMenuItem(
                text = { Text("Reenviar…") },
                onClick = { alCerrar(); onReenviar(m) },
                leadingIcon = { IconoPc(Res.drawable.ic_reenviar, "Reenviar…") },
            )
        }
        // Private reply needs an incoming group message with a known sender. Messages in direct
        // chats and the user's own messages never show it.
        if (m.remitente != null && esGrupo && !m.outgoing) {
            androidx.compose.material3.DropdownMenuItem(
                text = { Text(stringResource(Res.string.msg_priv)) },
                onClick = { alCerrar(); onPrivado(m) },
                leadingIcon = { IconoPc(Res.drawable.ic_privado, stringResource(Res.string.msg_priv)) },
            )
        }
        // Guardar adjunto
        if (m.attachment?.takeIf { !it.unaVez && !it.enCurso } != null) {
            // Same exclusions as forwarding, but an attachment must be present. A null attachment
            // makes takeIf's receiver null, so the entry is hidden.
            androidx.compose.material3.DropdownMenuItem(
                text = { Text(stringResource(Res.string.msg_guardar_adjunto)) },
                onClick = { alCerrar(); onGuardarAdjunto(m) },
                leadingIcon = { IconoPc(Res.drawable.ic_guardar, stringResource(Res.string.msg_guardar_adjunto)) },
            )
        }
        // Mensaje programado: enviar ahora o cancelar.
        if (m.state == es.cynovex.privchat.chat.MessageState.PROGRAMADO) {
            // Both scheduled-message actions run on the I/O dispatcher through enFondo and use
            // only the message id.
            androidx.compose.material3.DropdownMenuItem(
                text = { Text(stringResource(Res.string.prog_enviar_ahora)) },
                onClick = { enFondo(alCerrar, ambito) { servicios.engine.enviarProgramadoAhora(m.id) } },
                leadingIcon = { IconoPc(Res.drawable.ic_enviar, stringResource(Res.string.prog_enviar_ahora)) },
            )
            androidx.compose.material3.DropdownMenuItem(
                text = { Text(stringResource(Res.string.prog_cancelar)) },
                onClick = { enFondo(alCerrar, ambito) { servicios.engine.cancelarProgramado(m.id) } },
                leadingIcon = { IconoPc(Res.drawable.ic_cancelar, stringResource(Res.string.prog_cancelar)) },
            )
        }
        // Delete-for-me is always the last entry and is shown for every message. It calls
        // onEliminar with false.
        androidx.compose.material3.DropdownMenuItem(
            text = { Text(stringResource(Res.string.msg_delete)) },
            onClick = { alCerrar(); onEliminar(m, false) },
            leadingIcon = { IconoPc(Res.drawable.ic_eliminar, stringResource(Res.string.msg_delete)) },
        )
    }
}

// Confirmación de borrado.
@Composable
fun DialogoEliminar(
    servicios: ServiciosEscritorio,
    m: es.cynovex.privchat.chat.MessageUi,
    chatId: String,
    paraTodos: Boolean,
    alCerrar: () -> Unit,
) {
    // This scope outlives a single click but not the dialog. If the dialog leaves the composition
    // before eliminarMensaje finishes, the deletion job is cancelled.
    val ambito = androidx.compose.runtime.rememberCoroutineScope()
    // Confirming launches eliminarMensaje and passes alCerrar, so the dialog stays open until that
    // function calls alCerrar. Dismissing or cancelling closes the dialog without deleting
    // anything.
    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = {
            TextButton(onClick = {
                ambito.launch {
                    eliminarMensaje(paraTodos, servicios, chatId, m, alCerrar)
                }
            }) {
                // paraTodos chooses between the delete-for-everyone and delete-for-me texts for
                // the button, title and body. The confirm label uses the error colour.
                Text(
                    stringResource(
                        if (paraTodos) Res.string.msg_eliminar_todos else Res.string.msg_delete),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = alCerrar) {
                Text(stringResource(Res.string.cancel))
            }
        },
        title = {
            Text(stringResource(
                if (paraTodos) Res.string.eliminar_todos_titulo else Res.string.delete_msg_title))
        },
        text = {
            Text(stringResource(
                if (paraTodos) Res.string.eliminar_todos_texto else Res.string.delete_msg_text),
                style = MaterialTheme.typography.bodySmall)
        },
    )
}

/**
 * Offers preset reminder times and a custom date picker. Every choice goes through poner, which
 * stores the reminder and then closes the dialog.
 */
@Composable
fun DialogoRecordatorio(
    servicios: ServiciosEscritorio,
    m: es.cynovex.privchat.chat.MessageUi,
    alCerrar: () -> Unit,
) {
    val ambito = androidx.compose.runtime.rememberCoroutineScope()
    // The current time in seconds as a Double, recomputed on each recomposition. For example,
    // 5_000_000 ms gives 5000.0, and the one-hour preset then stores 8600.0.
    val ahora = es.cynovex.p2pmsg.comun.ahoraMs() / 1000.0
    // Switches the dialog between the preset list and the custom picker.
    var conFecha by remember { mutableStateOf(false) }
    if (conFecha) {
        val titulo = stringResource(Res.string.recordatorio_titulo)
        // Remembering the lambda with these keys keeps the callback handed to MomentoDialog the
        // same across recompositions. It is rebuilt only when the scope, the close action, the
        // services or the message change.
        val cuandoCambia = remember(ambito, alCerrar, servicios, m) {
            { epochSeconds: Double -> poner(ambito, alCerrar, servicios, m, epochSeconds) }
        }
        MomentoDialog(
            titulo = titulo,
            cuandoCambia = cuandoCambia,
            alCerrar = alCerrar,
        )
        // The early return keeps the preset AlertDialog from also being shown while the custom
        // picker is open.
        return
    }
    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = {},
        dismissButton = { TextButton(onClick = alCerrar) { Text(stringResource(Res.string.cancel)) } },
        title = { Text(stringResource(Res.string.recordatorio_titulo)) },
        text = {
            Column {
                // 3600 seconds is one hour after ahora. The next preset adds 3 × 3600 = 10800
                // seconds.
                TextButton(onClick = { poner(ambito, alCerrar, servicios, m, ahora + 3600) }) { Text(stringResource(Res.string.rec_1h)) }
                TextButton(onClick = { poner(ambito, alCerrar, servicios, m, ahora + 3 * 3600) }) { Text(stringResource(Res.string.rec_3h)) }
                // manana9() is evaluated at click time, not when the dialog is built.
                TextButton(onClick = { poner(ambito, alCerrar, servicios, m, manana9()) }) { Text(stringResource(Res.string.rec_tomorrow)) }
                // Setting conFecha recomposes this dialog into the MomentoDialog branch. The
                // preset list is never closed on its own.
                TextButton(onClick = { conFecha = true }) { Text(stringResource(Res.string.rec_custom)) }
                // Clear is offered only when a reminder exists. It passes null through poner to
                // remove it.
                if (m.recordatorio != null) {
                    TextButton(onClick = { poner(ambito, alCerrar, servicios, m, null) }) { Text(stringResource(Res.string.rec_clear)) }
                }
            }
        },
    )
}

// Diálogo para reenviar mensajes a un contacto con sesión utilizable.
@Composable
fun DialogoReenviar(
    servicios: ServiciosEscritorio,
    mensajes: List<es.cynovex.privchat.chat.MessageUi>,
    contactos: List<es.cynovex.privchat.chat.ContactUi>,
    alCerrar: () -> Unit,
) {
    val ambito = androidx.compose.runtime.rememberCoroutineScope()
    // A contact can receive forwards only if it has a session and is not expired, blocked, waiting
    // for keys or marked with a broken session.
    val candidatos = contactos.filter {
        !it.caducado && !it.bloqueado && it.tieneSesion && !it.pendienteClaves && !it.sesionRota
    }
    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = alCerrar) {
                Text(stringResource(Res.string.cancel))
            }
        },
        title = { Text("Reenviar a") },
        text = {
            if (candidatos.isEmpty()) {
                Text(stringResource(Res.string.forward_none),
                    style = MaterialTheme.typography.bodySmall)
            } else {
                // The list is capped at 300 dp high and scrolls, so long contact lists do not push
                // the dialog off screen.
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier
                        .heightIn(max = 300.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    for (c in candidatos) {
                        // Each contact button forwards the whole mensajes list to that one
                        // contact. Closing the dialog is left to reenviarMensajes through
                        // alCerrar.
                        TextButton(onClick = {
                            ambito.launch {
                                reenviarMensajes(mensajes, servicios, c, alCerrar)
                            }
                        }) { Text(c.name) }
                    }
                }
            }
        },
    )
    androidx.compose.foundation.layout.Spacer(Modifier.height(0.dp))
}

// Cierra el menú y ejecuta `bloque` en I/O.
private fun enFondo(
    alCerrar: () -> Unit,
    ambito: kotlinx.coroutines.CoroutineScope,
    bloque: () -> Unit,
) {
    // The menu is closed before the job is launched, so it disappears straight away without
    // waiting for bloque.
    alCerrar()
    // bloque is a plain function and not a suspend one, so it runs blocking calls on
    // Dispatchers.IO inside a coroutine of the caller's scope.
    ambito.launch { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { bloque() } }
}

// Guarda (o quita, con null) el recordatorio en I/O y cierra el diálogo al terminar.
private fun poner(
    ambito: CoroutineScope,
    alCerrar: () -> Unit,
    servicios: ServiciosEscritorio,
    m: es.cynovex.privchat.chat.MessageUi,
    cuando: Double?,
) {
    // alCerrar runs only after ponerRecordatorio returns, so the dialog stays up until the
    // reminder is stored or cleared. A null cuando means the reminder is cleared.
    ambito.launch {
        ponerRecordatorio(servicios, m, cuando)
        alCerrar()
    }
}

/**
 * The six quick reactions, shown left to right in this order in the menu's reaction row.
 */
private val EMOJIS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")
