/*
 * Paints the chat area's background from a token and offers a dialog for choosing that token. For
 * a given token, a tile pattern from FondosChat takes precedence: it is drawn once into a bitmap
 * and repeated as a shader brush. Without a pattern, FondosChat's brush is used, and with neither
 * the background is left unpainted. DialogoFondo lays the tokens out as swatches, three per row,
 * built the same way. It also adds a separate button for no background, reports the choice through
 * alElegir, and marks the current token with ic_marca.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.cerrar
import es.cynovex.privchat.escritorio.app.recursos.fondo_none
import es.cynovex.privchat.escritorio.app.recursos.fondo_titulo_dialogo
import es.cynovex.privchat.escritorio.app.recursos.ic_marca
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** Fondo del área de chat según el token: loseta repetida, brocha, o nada si el token no
 *  tiene fondo. */
@Composable
fun Modifier.fondoDeChat(token: String?): Modifier {
    // The pattern lookup runs first, so a token that has both a pattern and a brush is drawn with
    // the tiled pattern.
    val patron = FondosChat.patron(token)
    if (patron != null) return background(brochaPatron(patron))
    // When neither lookup yields anything, the receiver is returned unchanged, so no background
    // modifier is added.
    val brocha = FondosChat.brocha(token) ?: return this
    return background(brocha)
}

/** La loseta dibujada una vez al tamaño de una celda, teñida a `onSurface`, y repetida
 *  como `ShaderBrush`. */
@Composable
private fun brochaPatron(patron: DrawableResource): Brush {
    val imagen = painterResource(patron)
    val densidad = LocalDensity.current
    val direccion = LocalLayoutDirection.current
    val color = MaterialTheme.colorScheme.onSurface
    // Se rehace si cambia la imagen, el color del tema o la densidad.
    return androidx.compose.runtime.remember(imagen, color, densidad) {
        // The tile side is converted from dp to whole pixels; for example, 24.dp at density 2.0
        // gives a 48×48 cell. coerceAtLeast(1) keeps the bitmap at least one pixel wide even if
        // rounding yields zero.
        val celda = with(densidad) { FondosChat.LADO_LOSETA.roundToPx() }.coerceAtLeast(1)
        val lienzo = androidx.compose.ui.graphics.ImageBitmap(celda, celda)
        // The painter is rendered offscreen into the bitmap, scaled to the cell and tinted with
        // onSurface at ALFA_PATRON alpha. This happens once per change of the remember keys, not
        // on every draw of the background.
        CanvasDrawScope().draw(
            density = densidad,
            layoutDirection = direccion,
            canvas = androidx.compose.ui.graphics.Canvas(lienzo),
            size = androidx.compose.ui.geometry.Size(celda.toFloat(), celda.toFloat()),
        ) {
            // `draw` es una extensión de DrawScope declarada dentro de Painter.
            with(imagen) { draw(size, alpha = FondosChat.ALFA_PATRON, colorFilter = ColorFilter.tint(color)) }
        }
        // Repeating on both axes lets the single cell fill whatever area the background covers,
        // whatever its size.
        ShaderBrush(ImageShader(lienzo, TileMode.Repeated, TileMode.Repeated))
    }
}

/** Diálogo para elegir el fondo del chat; elegir null quita el fondo. */
@Composable
fun DialogoFondo(actual: String?, alCerrar: () -> Unit, alElegir: (String?) -> Unit) {
    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = alCerrar) { Text(stringResource(Res.string.cerrar)) }
        },
        title = { Text(stringResource(Res.string.fondo_titulo_dialogo)) },
        text = {
            Column {
                // chunked(3) splits the tokens into rows of at most three; seven tokens give rows
                // of 3, 3 and 1. The spacer is added only between rows, never above the first.
                FondosChat.TOKENS.chunked(3).forEachIndexed { indice, fila ->
                    if (indice > 0) Spacer(Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Each click lambda is remembered per alElegir and token, so recomposition
                        // reuses the same callback instance for each swatch.
                        fila.forEach { token ->
                            Muestra(
                                token = token,
                                activa = token == actual,
                                alPulsar = remember(alElegir, token) { { alElegir(token) } },
                            )
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                // The "none" option sits outside the grid and reports null, which removes the
                // background.
                TextButton(onClick = remember(alElegir) { { alElegir(null) } }) {
                    Text(stringResource(Res.string.fondo_none))
                    // The marker appears beside the label only when no background is currently
                    // chosen.
                    if (actual == null) {
                        Spacer(Modifier.width(8.dp))
                        IconoPc(Res.drawable.ic_marca, stringResource(Res.string.fondo_none), Modifier.size(16.dp))
                    }
                }
            }
        },
    )
}

/** Muestra pulsable de un fondo; la activa lleva la marca encima. */
@Composable
private fun Muestra(token: String, activa: Boolean, alPulsar: () -> Unit) {
    val patron = FondosChat.patron(token)
    // This uses the same precedence as fondoDeChat: the tiled pattern, then the plain brush. If a
    // token has neither, the function returns before drawing anything, so that token gets no
    // swatch in the grid.
    val brocha = patron?.let { brochaPatron(it) } ?: FondosChat.brocha(token) ?: return
    // The theme background is painted first so a translucent brush is seen over a solid base. The
    // active swatch gets a 2.dp primary border instead of the 1.dp outline.
    Box(
        modifier = Modifier.size(64.dp)
            // Fondo opaco debajo de la brocha.
            .background(MaterialTheme.colorScheme.background, RoundedCornerShape(12.dp))
            .background(brocha, RoundedCornerShape(12.dp))
            .border(
                if (activa) 2.dp else 1.dp,
                if (activa) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                RoundedCornerShape(12.dp),
            )
            .clickable(onClick = alPulsar),
        contentAlignment = Alignment.Center,
    ) {
        // The marker uses the token itself as its content description.
        if (activa) {
            IconoPc(
                recurso = Res.drawable.ic_marca,
                descripcion = token,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
