/*
 * Shows a full-screen donation dialog with two fixed receiving addresses, each with its
 * fingerprint, a copy button and a QR button. PantallaDonar owns two pieces of state: the address
 * last copied, and the (title, address) pair shown in the QR dialog. Each Direccion block only
 * renders and reports clicks through alCopiar and alQr. The lambdas in PantallaDonar write to the
 * clipboard and update that state, and the recomposition then relabels the buttons or opens and
 * closes the QR dialog.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.action_close
import es.cynovex.privchat.escritorio.app.recursos.copied
import es.cynovex.privchat.escritorio.app.recursos.donate_btc_explanation
import es.cynovex.privchat.escritorio.app.recursos.donate_btc_title
import es.cynovex.privchat.escritorio.app.recursos.donate_copy
import es.cynovex.privchat.escritorio.app.recursos.donate_fingerprint
import es.cynovex.privchat.escritorio.app.recursos.donate_fingerprint_check
import es.cynovex.privchat.escritorio.app.recursos.donate_intro
import es.cynovex.privchat.escritorio.app.recursos.donate_qr
import es.cynovex.privchat.escritorio.app.recursos.donate_title
import es.cynovex.privchat.escritorio.app.recursos.donate_verify_explanation
import es.cynovex.privchat.escritorio.app.recursos.donate_verify_title
import es.cynovex.privchat.escritorio.app.recursos.donate_why_no_plain_btc
import es.cynovex.privchat.escritorio.app.recursos.donate_why_no_plain_btc_explanation
import es.cynovex.privchat.escritorio.app.recursos.donate_xmr_explanation
import es.cynovex.privchat.escritorio.app.recursos.donate_xmr_title

import org.jetbrains.compose.resources.stringResource

// Monero
private const val XMR = "45hRduLUQD5Ek4qGgHTuWAZnncwroMET1WsLUDC9AF6DNSt5qMP1Fk7WUsN4EwzJdA1ypfL7TtJQQ8uqutAJWwJy5jzp8Pa"

// Bitcoin
private const val BTC = "sp1qqf2jvtz0k7rsy7f0cka9ejz6e4lmakz6v9zgae02ks0qpck3a6dxzqn73fp9gj6y632q8th2nfv2lv7rua49s5unzjpau3ahp29ssw689vwu9ksy"

// Huellas de las direcciones, para poder verificarlas por otro canal.
private const val HUELLA_XMR = "1D63 68D5 7653 1887"
private const val HUELLA_BTC = "63BB FA03 F806 BC55"

/**
 * Pantalla "Donar": las direcciones de donación con su huella para verificar,
 * copia al portapapeles y QR.
 */
@Composable
fun PantallaDonar(alCerrar: () -> Unit) {
    // null si no se abre el diálogo de QR; en otro caso, el par (título, dirección) a mostrar.
    var qr by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Holds the address most recently put on the clipboard, compared by plain string equality with
    // XMR or BTC. Nothing here resets it to null, so the copied label stays until this screen
    // leaves composition.
    var copiado by remember { mutableStateOf<String?>(null) }
    // Read during composition because a CompositionLocal cannot be read inside the non-composable
    // click lambdas that use it below.
    val portapapeles = LocalClipboardManager.current

    // Turning off the platform default width lets the Surface fill the whole window instead of a
    // narrow dialog box. Back or an outside tap calls alCerrar, so the caller decides when the
    // screen is removed.
    Dialog(onDismissRequest = alCerrar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the title take all leftover width, which pushes the close
                    // button to the row's end.
                    Text(
                        stringResource(Res.string.donate_title),
                        modifier = Modifier.padding(start = 8.dp).weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    TextButton(onClick = alCerrar) { Text(stringResource(Res.string.action_close)) }
                }

                // The header Row sits outside this scrolling Column, so the close button stays
                // visible while the body scrolls. The padding comes after verticalScroll, so it
                // applies inside the scrolled content.
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                ) {
                    Text(stringResource(Res.string.donate_intro), style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(16.dp))

                    // copiada is true only when the last copied address is this one. Copying the
                    // other address therefore turns this button back to the copy prompt.
                    Direccion(
                        titulo = stringResource(Res.string.donate_xmr_title),
                        explicacion = stringResource(Res.string.donate_xmr_explanation),
                        direccion = XMR,
                        huella = HUELLA_XMR,
                        copiada = copiado == XMR,
                        alCopiar = { portapapeles.setText(AnnotatedString(XMR)); copiado = XMR },
                        alQr = { qr = "Monero" to XMR },
                    )

                    Spacer(Modifier.height(16.dp))

                    Direccion(
                        titulo = stringResource(Res.string.donate_btc_title),
                        explicacion = stringResource(Res.string.donate_btc_explanation),
                        direccion = BTC,
                        huella = HUELLA_BTC,
                        copiada = copiado == BTC,
                        alCopiar = { portapapeles.setText(AnnotatedString(BTC)); copiado = BTC },
                        alQr = { qr = "Bitcoin" to BTC },
                    )

                    Spacer(Modifier.height(16.dp))
                    // Separates the two address blocks from the explanatory notes that follow.
                    Divider()
                    Spacer(Modifier.height(12.dp))

                    // Por qué no Bitcoin normal.
                    Text(stringResource(Res.string.donate_why_no_plain_btc), style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        stringResource(Res.string.donate_why_no_plain_btc_explanation),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )

                    Spacer(Modifier.height(12.dp))

                    // Cómo confirmar las direcciones.
                    Text(stringResource(Res.string.donate_verify_title), style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        stringResource(Res.string.donate_verify_explanation),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }

    // The QR dialog is composed only while qr is non-null, and both dismiss paths set it back to
    // null, which removes it. It is built next to the Dialog above, not inside its content.
    qr?.let { (titulo, direccion) ->
        val imagen: ImageBitmap? = remember(direccion) { pintarQr(direccion, 512) }
        // imagen is remembered with the address as key, so pintarQr runs again only when a
        // different address is chosen, not on every recomposition. A null result selects the text
        // branch below.
        AlertDialog(
            onDismissRequest = { qr = null },
            confirmButton = { TextButton(onClick = { qr = null }) { Text(stringResource(Res.string.action_close)) } },
            title = { Text(titulo) },
            text = {
                if (imagen != null) {
                    // The address itself is the content description, so screen readers announce
                    // the same string the QR encodes.
                    Image(
                        bitmap = imagen,
                        contentDescription = direccion,
                        modifier = Modifier.size(260.dp),
                    )
                } else {
                    // When no image is available, the address is still shown and selectable, so
                    // the user can copy it by hand from the dialog.
                    SelectionContainer {
                        Text(direccion, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }
}

/**
 * Emits one address block as loose children with no wrapping layout, so they stack in whatever
 * Column calls it; the caller adds the spacing between blocks. It keeps no state of its own and
 * only forwards clicks to alCopiar and alQr. titulo is reused inside the copy button label.
 */
@Composable
private fun Direccion(
    titulo: String,
    explicacion: String,
    direccion: String,
    huella: String,
    copiada: Boolean,
    alCopiar: () -> Unit,
    alQr: () -> Unit,
) {
    Text(titulo, style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(4.dp))
    Text(
        explicacion,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(8.dp))
    // The address is set in monospace inside a SelectionContainer, so it can be selected and
    // compared character by character.
    SelectionContainer {
        Text(direccion, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(6.dp))
    // Huella de la dirección, para compararla con la recibida por otro canal.
    Text(
        stringResource(Res.string.donate_fingerprint, huella),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelMedium,
    )
    // The fingerprint check note is shown under the fingerprint line in a smaller, muted style.
    Text(
        stringResource(Res.string.donate_fingerprint_check),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The label switches between the copied and copy strings according to copiada, and both
        // are formatted with titulo. It goes back to the copy prompt once the other address is
        // copied.
        TextButton(onClick = alCopiar) {
            Text(
                if (copiada) stringResource(Res.string.copied, titulo)
                else stringResource(Res.string.donate_copy, titulo),
            )
        }
        // Only sets the pending QR pair through alQr; the dialog itself is composed by
        // PantallaDonar.
        TextButton(onClick = alQr) { Text(stringResource(Res.string.donate_qr)) }
    }
}
