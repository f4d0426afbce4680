/*
 * Draws the desktop app's icons from compose resource drawables through one composable that sets
 * their size and tint. The other composables pick a drawable and pass the caller's description,
 * modifier and colour through. IconoPc defaults to 20 dp and the theme's onSurfaceVariant colour.
 * The pin and timer indicators shrink to 14 dp and default to the primary colour.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.ic_fijado
import es.cynovex.privchat.escritorio.app.recursos.ic_mas
import es.cynovex.privchat.escritorio.app.recursos.ic_temporizador

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Iconos uniformes de la app de escritorio: mismo tamaño y mismo estilo, vía drawables de recursos.
 */
@Composable
fun IconoPc(
    recurso: DrawableResource,
    descripcion: String,
    modifier: Modifier = Modifier,
    tamano: Dp = 20.dp,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // The fixed size is chained onto the caller's modifier instead of replacing it, so the
    // caller's padding or alignment still applies, and the drawable is painted in the tint colour.
    Icon(
        painter = painterResource(recurso),
        contentDescription = descripcion,
        modifier = modifier.size(tamano),
        tint = color,
    )
}

/**
 * Only this wrapper leaves tamano unset, so the options icon keeps IconoPc's 20 dp default. color
 * is passed by name because tamano sits before it in IconoPc's parameter list.
 */
@Composable
fun IconoOpciones(
    descripcion: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) = IconoPc(Res.drawable.ic_mas, descripcion, modifier, color = color)

/** Indicador de fijado: pin pequeño, en color primario por defecto. */
@Composable
fun IconoFijado(
    descripcion: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
) = IconoPc(Res.drawable.ic_fijado, descripcion, modifier, tamano = 14.dp, color = color)

/** Indicador de pendiente: temporizador pequeño. */
@Composable
fun IconoPendiente(
    descripcion: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
) = IconoPc(Res.drawable.ic_temporizador, descripcion, modifier, tamano = 14.dp, color = color)
