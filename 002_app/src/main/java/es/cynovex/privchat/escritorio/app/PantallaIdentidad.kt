/*
 * Shows the user's own identity as one scrolling column and lets them edit it, invite people and
 * verify a contact, all through the chat engine. The public bundle is read on each composition.
 * The name, photo, warning, invitation and verification fields live in remembered state, so they
 * survive recomposition. Photo changes go to the engine first and only then update the local
 * `foto`. The name is kept locally until Guardar sends it. Verification takes two steps: pick a
 * contact in the dropdown, then scan their code with `VisorQr`. Each scan turns the engine's
 * verdict into a message and clears the chosen contact.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import es.cynovex.p2pmsg.protocol.Invitation
import es.cynovex.p2pmsg.protocol.Verification
import es.cynovex.privchat.chat.ChatEngine.VerificationResult
import es.cynovex.privchat.chat.ChatState
import es.cynovex.privchat.escritorio.Imagenes
import es.cynovex.privchat.escritorio.ServiciosEscritorio
import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.copiar
import org.jetbrains.compose.resources.stringResource

/** Lado de los códigos QR, en píxeles y en dp. */
private const val LADO_QR = 240

/**
 * La identidad propia: nombre, foto, huella y el código QR con el que otros me verifican; una
 * invitación para que me añadan; y verificar a un contacto leyendo su código.
 */
@Composable
internal fun PantallaIdentidad(servicios: ServiciosEscritorio, estado: ChatState, modifier: Modifier = Modifier) {
    val engine = servicios.engine
    val yo = engine.identity.publicBundle()
    var nombre by remember { mutableStateOf(engine.miNombre().orEmpty()) }
    var foto by remember { mutableStateOf(engine.miFoto()) }
    var aviso by remember { mutableStateOf<String?>(null) }
    // `remember` has no key, so this image is computed only once while the screen stays in
    // composition. When `pintarQr` yields null, no image is drawn below.
    val qr = remember { pintarQr(Verification.encode(yo), LADO_QR) }
    // La invitación completa, para pegar, y la compacta, que cabe en un QR.
    var invitacion by remember { mutableStateOf<Pair<String, String?>?>(null) }
    var eligiendo by remember { mutableStateOf(false) }
    var verificando by remember { mutableStateOf<String?>(null) }
    var resultado by remember { mutableStateOf<String?>(null) }
    // The user's own entry is left out, so the menu never offers to verify oneself. An empty list
    // disables the chooser button.
    val contactos = estado.contacts.filterNot { it.esPropio }

    Column(
        modifier.verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Tu identidad", style = MaterialTheme.typography.headlineSmall)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Avatar(nombre, engine.peerId, foto, 72.dp)
            TextButton(onClick = {
                SelectorFotos.elegir("Elige tu foto") { bytes ->
                    val jpeg = bytes?.let { Imagenes.paraPerfil(it, 256, 12_000)?.jpeg }
                    // A null `bytes` means nothing was chosen, and everything stays as it was.
                    // Bytes that `paraPerfil` cannot turn into a JPEG only raise the warning.
                    // Otherwise the engine stores the photo before local state mirrors it.
                    if (jpeg != null) { engine.ponerMiFoto(jpeg); foto = jpeg; aviso = null }
                    else if (bytes != null) aviso = "Esa imagen no se puede usar como foto."
                }
            }) { Text("Cambiar foto") }
            // This button only appears while a photo is set. Removal goes to the engine as null.
            if (foto != null) TextButton(onClick = { engine.ponerMiFoto(null); foto = null }) { Text("Quitar foto") }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Typing only edits the local copy and clears any old warning. Nothing reaches the
            // engine until Guardar is pressed.
            OutlinedTextField(nombre, { nombre = it; aviso = null }, label = { Text("Tu nombre") }, singleLine = true)
            // If `ponerMiNombre` throws, its message becomes the warning. A throwable with no
            // message leaves the warning empty.
            TextButton(onClick = {
                runCatching { engine.ponerMiNombre(nombre) }.onFailure { aviso = it.message }
            }) { Text("Guardar") }
        }
        aviso?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Text("Huella", style = MaterialTheme.typography.titleMedium)
        // The fingerprint is wrapped in a selection container so it can be selected and copied.
        SelectionContainer { Text(yo.fingerprint(), fontFamily = FontFamily.Monospace) }
        qr?.let { Image(it, "Tu código de verificación", Modifier.size(LADO_QR.dp)) }
        Text("Tus contactos escanean este código para verificarte.", color = MaterialTheme.colorScheme.onSurfaceVariant)

        Text("Invitación", style = MaterialTheme.typography.titleMedium)
        // The compact form uses the id of the first entry in the engine's invitation list. It only
        // matches the text just created if the engine puts that new invitation first. If encoding
        // fails, `compacta` is null and only the full text is offered.
        Button(onClick = {
            // Sin etiqueta: quien llegue por ella se nombra con el nombre de su perfil.
            val texto = engine.createInvitation("")
            val compacta = engine.state.value.invitations.firstOrNull()?.inviteId?.let { id ->
                runCatching { Invitation.encodeCompacta(id, yo, engine.address) }.getOrNull()
            }
            invitacion = texto to compacta
        }) { Text("Crear una invitación") }
        // `invitacion` stays null until the button is first pressed. After that it holds the pair
        // of full text and optional compact form.
        invitacion?.let { (texto, compacta) ->
            Text("Pásasela a quien quieras añadir; al usarla seréis contactos.")
            SelectionContainer {
                Text(texto, maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { compartirTexto(texto) }) { Text(stringResource(Res.string.copiar)) }
            // The QR is painted during composition from the compact form. It is skipped when there
            // is no compact form or when painting yields null.
            compacta?.let { pintarQr(it, LADO_QR) }?.let { Image(it, "Código QR de la invitación", Modifier.size(LADO_QR.dp)) }
        }

        Text("Verificar un contacto", style = MaterialTheme.typography.titleMedium)
        NivelConfianza.entries.forEach {
            Text("${stringResource(it.etiqueta)}: ${stringResource(it.explicacion)}", style = MaterialTheme.typography.bodySmall)
        }
        Box {
            TextButton(enabled = contactos.isNotEmpty(), onClick = { eligiendo = true }) {
                // This shows the picked contact's name if that contact still exists in `estado`.
                // Otherwise it falls back to the prompt.
                Text(verificando?.let { estado.contact(it)?.name }?.let { "Leer el código de $it" } ?: "Elegir el contacto…")
            }
            DropdownMenu(expanded = eligiendo, onDismissRequest = { eligiendo = false }) {
                contactos.forEach { c ->
                    DropdownMenuItem(text = { Text(c.name) }, onClick = {
                        verificando = c.peerId
                        resultado = null
                        eligiendo = false
                    })
                }
            }
        }
        // The scanner is shown only while a contact is picked. Clearing `verificando` after a scan
        // removes the scanner, so each pick allows one scan.
        verificando?.let { peer ->
            VisorQr { codigo ->
                val nombreDe = estado.contact(peer)?.name.orEmpty()
                // The `when` covers every `VerificationResult` case, so each scan yields exactly
                // one message.
                resultado = when (val r = engine.verifyWithScannedCode(peer, codigo)) {
                    VerificationResult.Coincide -> "$nombreDe queda verificado."
                    is VerificationResult.EsOtroContacto -> "Ese código es de ${r.nombre}, no de $nombreDe."
                    VerificationResult.EsMiPropioCodigo -> "Ese es tu propio código."
                    VerificationResult.NoCoincide -> "El código no coincide: no es $nombreDe."
                    is VerificationResult.CodigoInvalido -> r.motivo ?: "Eso no es un código de verificación."
                }
                // This runs after the message is set. It closes the scanner and resets the chooser
                // label.
                verificando = null
            }
        }
        resultado?.let { Text(it) }
    }
}
