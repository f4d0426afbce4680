/*
 * Shows the first-run introduction in a scrolling, centred column: the app icon, a title, one
 * bullet for each entry of PUNTOS and an acceptance checkbox. The Start button stays disabled
 * until the box is ticked. Pressing it writes both the acceptance flag and the seen flag to
 * Preferencias, then calls alTerminar, which the caller uses to leave this screen.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.cynovex.privchat.escritorio.Preferencias
import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.ic_app
import org.jetbrains.compose.resources.painterResource

/** Lo que cuenta la presentación, punto por punto. */
private val PUNTOS = listOf(
    "Los mensajes van cifrados de extremo a extremo y viajan por Tor, por el enlace cercano o por radio, sin servidores en medio.",
    "No hay cuenta ni número de teléfono: tu identidad es una clave que vive solo en este equipo.",
    "Añades a alguien con su invitación, y lo verificas leyendo su código QR.",
    "El perfil está cifrado con tu frase. Si la pierdes, nadie puede recuperarlo.",
)

/**
 * La presentación del primer arranque: qué es PrivChat y la aceptación de sus condiciones, que
 * quedan apuntadas en [preferencias] junto con que ya se vio.
 */
@Composable
internal fun PantallaPresentacion(preferencias: Preferencias, alTerminar: () -> Unit) {
    // Starts from the stored acceptance, so a user who accepted but never pressed Start finds the
    // box already ticked. Until Start is pressed, ticking or unticking only changes this local
    // state and saves nothing.
    var acepto by remember { mutableStateOf(preferencias.condicionesAceptadas) }
    // verticalScroll comes before padding, so the 48 dp margin is part of the scrolled content
    // instead of a fixed frame around it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Image(painterResource(Res.drawable.ic_app), null, Modifier.size(96.dp))
        Text("Bienvenido a PrivChat", style = MaterialTheme.typography.headlineMedium)
        // Caps the text block at 640 dp so the lines do not stretch across a wide window. The
        // outer column's horizontal alignment still centres the block.
        Column(Modifier.widthIn(max = 640.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PUNTOS.forEach { Text("•  $it", style = MaterialTheme.typography.bodyLarge) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(acepto, onCheckedChange = { acepto = it })
                Text("Entiendo que mis datos solo están en este equipo y que uso PrivChat bajo mi responsabilidad.")
            }
        }
        // Both flags are set before alTerminar runs, so the caller already reads them. The root
        // screen skips this introduction only when both flags are true.
        Button(enabled = acepto, onClick = {
            preferencias.condicionesAceptadas = true
            preferencias.presentacionVista = true
            alTerminar()
        }) { Text("Empezar") }
    }
}
