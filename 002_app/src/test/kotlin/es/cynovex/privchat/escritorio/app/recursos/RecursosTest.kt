/*
 * Checks that the generated Res accessors load strings, with their format arguments, and drawables
 * from the classpath. It renders them in an offscreen scene and reads back the texts and the pixel
 * alpha.
 */
package es.cynovex.privchat.escritorio.app.recursos

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import kotlin.test.Test
import kotlin.test.assertEquals

class RecursosTest {

    @Test
    fun `las cadenas y los dibujos se leen del classpath y se pintan`() {
        var textos = emptyList<String>()
        // Sin pantalla: la escena se pinta en memoria, un dibujo de 24x24 junto a otro.
        val imagen = renderComposeScene(48, 24) {
            textos = listOf(
                stringResource(Res.string.action_close),
                stringResource(Res.string.estado_en_cola_intentos, 3),
                stringResource(Res.string.agenda_formato_dia, "lun", 5, "mar"),
                stringResource(Res.string.vista_recibiendo, "nota.ogg"),
            )
            Row {
                Image(painterResource(Res.drawable.ic_enviar), null, Modifier.size(24.dp))
                Image(painterResource(Res.drawable.ic_app), null, Modifier.size(24.dp))
            }
        }
        assertEquals(listOf("Cerrar", "En cola (3 intentos)", "lun 5 mar", "Recibiendo nota.ogg…"), textos)
        // The rendered image becomes a PixelMap so that single pixels can be read.
        val pixeles = imagen.toComposeImageBitmap().toPixelMap()
        // El triángulo de ic_enviar cubre (12,12) y no (2,2); ic_app.png es un cuadrado entero.
        assertEquals(1f, pixeles[12, 12].alpha)
        assertEquals(0f, pixeles[2, 2].alpha)
        // x = 36 lies in the second icon, which spans pixels 24 to 47.
        assertEquals(1f, pixeles[36, 12].alpha)
    }
}
