/*
 * Shows the user's own mesh for one chat contact, or a form to create one when the contact has
 * none. DialogoMallaPropia re-reads servicios.malla.mallaPropiaCon every five seconds and chooses
 * between the two private dialogs from the result. The creation form calls propias.crear, assigns
 * the new mesh to the contact and sends its link over engine.sendText. The existing-mesh view lets
 * the user resend the link, copy it or leave the mesh. Every notice goes out through alAviso, and
 * closing is always left to the caller's alCerrar.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import es.cynovex.privchat.chat.ContactUi
import es.cynovex.privchat.escritorio.GestorMalla
import es.cynovex.privchat.escritorio.ServiciosEscritorio
import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.cancelar
import es.cynovex.privchat.escritorio.app.recursos.cerrar
import es.cynovex.privchat.escritorio.app.recursos.copiar
import es.cynovex.privchat.escritorio.app.recursos.crear_malla_boton
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_actual
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_aparte
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_aparte_canal
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_aparte_texto
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_copiado
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_dejada
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_dejar
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_mensaje
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_nodo_pendiente
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_nombre
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_privada
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_privada_canal
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_privada_texto
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_reenviado
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_reenviar
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_sin_sitio
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_texto
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_titulo
import es.cynovex.privchat.escritorio.app.recursos.malla_propia_usada
import es.cynovex.privchat.malla.MallaPropia

import kotlinx.coroutines.delay

import org.jetbrains.compose.resources.stringResource

/**
 * "Tu malla con [Contacto]": la malla propia hecha para ese contacto:
 * crearla, compartir su enlace por el chat con el contacto, copiarlo,
 * dejarla (aviso al nodo) y ver cuántos la usaron.
 */
@Composable
fun DialogoMallaPropia(
    servicios: ServiciosEscritorio,
    contacto: ContactUi,
    alAviso: (String) -> Unit,
    alCerrar: () -> Unit,
) {
    // Tic de repintado (5 s): vuelve a consultar la malla propia del contacto.
    var tic by remember { mutableIntStateOf(0) }
    // The effect is keyed on the peer id, so a different contact restarts the timer. tic itself is
    // not reset.
    val peerId = contacto.peerId
    // The loop has no exit of its own. It stops only when the effect is cancelled, either because
    // the dialog leaves composition or because peerId changes.
    LaunchedEffect(peerId) {
        while (true) { delay(5_000); tic++ }
    }
    // The lookup is remembered under the peer id and tic, so each tick reruns it. For example,
    // when tic goes from 0 to 1 after five seconds, the key changes and mallaPropiaCon is asked
    // again. If the mesh is gone by then, the dialog switches to the creation form. runCatching
    // turns any thrown lookup error into null, which also shows the creation form.
    val actual = contacto.peerId.let {
        androidx.compose.runtime.remember(it, tic) {
            runCatching { servicios.malla.mallaPropiaCon(contacto.peerId) }.getOrNull()
        }
    }
    if (actual != null) {
        // The first component is the mesh as displayed (cont) and the second is this contact's
        // entry in it (info).
        val (cont, info) = actual
        MallaPropiaActual(servicios, contacto, cont, info, alAviso, alCerrar)
    } else {
        CrearMallaPropia(servicios, contacto, alAviso, alCerrar)
    }
}

/**
 * Dialog for a mesh already tied to the contact. It is recomposed with fresh cont and info
 * whenever the parent's five-second lookup returns new values.
 */
@Composable
private fun MallaPropiaActual(
    servicios: ServiciosEscritorio,
    contacto: ContactUi,
    cont: GestorMalla.PropiaEnPantalla,
    info: GestorMalla.ContactoEnPropia,
    alAviso: (String) -> Unit,
    alCerrar: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    // stringResource can only run during composition, while the link is read inside click
    // handlers. So the message is resolved with a literal "%ENLACE%" marker, and the marker is
    // swapped for cont.malla.enlace() at click time.
    val textoMensaje = stringResource(Res.string.malla_propia_mensaje, "%ENLACE%")
    val textoReenviado = stringResource(Res.string.malla_propia_reenviado, contacto.name)
    val textoCopiado = stringResource(Res.string.malla_propia_copiado)
    val textoDejada = stringResource(Res.string.malla_propia_dejada, contacto.name)
    val textoPendiente = stringResource(Res.string.malla_propia_nodo_pendiente)
    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = { TextButton(onClick = alCerrar) { Text(stringResource(Res.string.cerrar)) } },
        title = { Text(stringResource(Res.string.malla_propia_titulo)) },
        text = {
            Column {
                Text(
                    stringResource(Res.string.malla_propia_actual, cont.malla.nombre),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A separate ("aparte") mesh shows a fixed channel line, while a private one shows
                // a line that includes cont.indice.
                Text(
                    text = if (cont.malla.aparte) stringResource(Res.string.malla_propia_aparte_canal)
                    else stringResource(Res.string.malla_propia_privada_canal, cont.indice),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                // Usage details for this contact come from info. Fixed gaps above and below
                // separate them from the header and the buttons.
                UsoMallaPropiaPc(info)
                Spacer(Modifier.height(8.dp))
                // Reenvía al contacto el mensaje con el enlace de la malla.
                TextButton(onClick = {
                    runCatching {
                        // A failed send shows its error and keeps the dialog open; only a
                        // delivered send shows the forwarded notice and closes it.
                        servicios.engine.sendText(
                            contacto.peerId,
                            textoMensaje.replace("%ENLACE%", cont.malla.enlace()),
                        )
                    }.onSuccess {
                        // Only reached when sendText returns without throwing. The success notice
                        // is shown before the dialog is closed.
                        alAviso(textoReenviado)
                        alCerrar()
                    }.onFailure { alAviso(it.message ?: it.toString()) }
                }) { Text(stringResource(Res.string.malla_propia_reenviar)) }
                // Copying keeps the dialog open, unlike the resend and leave buttons. The link is
                // read again at click time.
                TextButton(onClick = {
                    clipboard.setText(AnnotatedString(cont.malla.enlace()))
                    alAviso(textoCopiado)
                }) { Text(stringResource(Res.string.copiar)) }
                // The dialog shows the "left" notice and closes right after the request is made,
                // whatever the callback reports. If the callback gets enNodo false, it adds a
                // separate pending notice for the node.
                TextButton(onClick = {
                    servicios.malla.dejarMallaPropia(contacto.peerId) { enNodo ->
                        if (!enNodo) alAviso(textoPendiente)
                    }
                    alAviso(textoDejada)
                    alCerrar()
                }) { Text(stringResource(Res.string.malla_propia_dejar)) }
            }
        },
    )
}

/**
 * Creation form shown when the contact has no mesh of its own. The name and the kind are kept only
 * while this form stays in composition.
 */
@Composable
private fun CrearMallaPropia(
    servicios: ServiciosEscritorio,
    contacto: ContactUi,
    alAviso: (String) -> Unit,
    alCerrar: () -> Unit,
) {
    // Starts empty, which keeps the create button disabled until some non-blank text is typed.
    var nombre by remember { mutableStateOf("") }
    // false selects the private kind and true the separate ("aparte") kind. The default is
    // private.
    var aparte by remember { mutableStateOf(false) }
    val textoMensaje = stringResource(Res.string.malla_propia_mensaje, "%ENLACE%")
    // Resolved with two markers: "%MALLA%" is replaced by the created mesh's name after a
    // successful send. The contact's name is filled in right away.
    val textoUsada = stringResource(Res.string.malla_propia_usada, "%MALLA%", contacto.name)
    val textoSinSitio = stringResource(Res.string.malla_propia_sin_sitio)
    val textoPendiente = stringResource(Res.string.malla_propia_nodo_pendiente)
    // The confirm button is enabled only for a non-blank name, so crear never receives an empty or
    // all-whitespace name from here. A null result from crear leads to the no-room notice.
    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = {
            TextButton(
                enabled = nombre.isNotBlank(),
                onClick = {
                    val creada = servicios.malla.propias.crear(nombre, aparte) { enNodo ->
                        if (!enNodo) alAviso(textoPendiente)
                    }
                    if (creada == null) {
                        // When crear returns null, nothing is assigned or sent. The dialog still
                        // closes through the alCerrar call that follows the if/else.
                        alAviso(textoSinSitio)
                    } else {
                        // The first component of the result is the key passed to asignarAlCrear,
                        // and the second is the mesh whose link and name are used below.
                        val (_, malla) = creada
                        // Queda asignada a este contacto y su enlace se le
                        // envía por el chat.
                        servicios.malla.propias.asignarAlCrear(contacto.peerId, creada.first)
                        // The mesh is already created and assigned before this send, so a failed
                        // send keeps it, shows the error instead, and the link can be forwarded
                        // again from the mesh dialog.
                        runCatching {
                            // The marker replacement works the same way as in the existing-mesh
                            // dialog. If the send fails, the exception message is shown, or the
                            // exception's text when it has no message.
                            servicios.engine.sendText(contacto.peerId, textoMensaje.replace("%ENLACE%", malla.enlace()))
                        }.onSuccess {
                            alAviso(textoUsada.replace("%MALLA%", malla.nombre))
                        }.onFailure { alAviso(it.message ?: it.toString()) }
                    }
                    alCerrar()
                },
            ) { Text(stringResource(Res.string.crear_malla_boton)) }
        },
        dismissButton = { TextButton(onClick = alCerrar) { Text(stringResource(Res.string.cancelar)) } },
        title = { Text(stringResource(Res.string.malla_propia_titulo)) },
        text = {
            Column {
                Text(
                    stringResource(Res.string.malla_propia_texto),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(10.dp))
                // The limit counts UTF-8 bytes, not characters. For example, "ñ" takes two bytes,
                // so a name of accented letters reaches MallaPropia.NOMBRE_MAX in half as many
                // characters. An edit that would exceed the limit is dropped whole, pasted text
                // included.
                OutlinedTextField(
                    value = nombre,
                    onValueChange = { if (it.encodeToByteArray().size <= MallaPropia.NOMBRE_MAX) nombre = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(Res.string.malla_propia_nombre)) },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                // Builds the two choices in a fixed order, private (false) first and separate
                // (true) second.
                for (esAparte in listOf(false, true)) {
                    // The whole row is clickable, so tapping its texts selects the kind just as
                    // the radio button does.
                    Row(
                        Modifier.fillMaxWidth().clickable { aparte = esAparte }.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selection is derived only from the shared aparte state, so exactly one
                        // of the two buttons is ever marked.
                        RadioButton(selected = aparte == esAparte, onClick = { aparte = esAparte })
                        Column {
                            Text(
                                stringResource(
                                    if (esAparte) Res.string.malla_propia_aparte else Res.string.malla_propia_privada
                                ),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Each choice has a short explanation under its title, picked by the
                            // same flag as the title.
                            Text(
                                stringResource(
                                    if (esAparte) Res.string.malla_propia_aparte_texto else Res.string.malla_propia_privada_texto
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        },
    )
}
