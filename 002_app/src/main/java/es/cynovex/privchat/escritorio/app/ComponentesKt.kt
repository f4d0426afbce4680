package es.cynovex.privchat.escritorio.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.cynovex.privchat.chat.MessageState
import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.estado_en_buzon
import es.cynovex.privchat.escritorio.app.recursos.estado_en_cola
import es.cynovex.privchat.escritorio.app.recursos.estado_en_cola_intentos
import es.cynovex.privchat.escritorio.app.recursos.estado_en_paquete
import es.cynovex.privchat.escritorio.app.recursos.estado_entregado
import es.cynovex.privchat.escritorio.app.recursos.estado_fallido
import es.cynovex.privchat.escritorio.app.recursos.estado_perdido
import es.cynovex.privchat.escritorio.app.recursos.estado_por_radio
import es.cynovex.privchat.escritorio.app.recursos.estado_programado
import es.cynovex.privchat.escritorio.app.recursos.estado_sin_confirmar
import es.cynovex.privchat.escritorio.app.recursos.fecha_ayer
import es.cynovex.privchat.escritorio.app.recursos.fecha_hoy
import es.cynovex.privchat.escritorio.app.recursos.mensajes_nuevos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.stringResource

@Composable
fun Avatar(nombre: String, id: String, foto: ByteArray? = null, tamano: Dp = 40.dp) {
    // Clave de reconstrucción = (tamaño, código) de la foto: el .hashCode() de un ByteArray NO incluye
    // su contenido (es identidad), así que por sí solo no detecta una foto cambiada; el
    // tamaño + código sí.
    val firmaFoto = remember(foto) { foto?.let { it.size to it.contentHashCode() } }
    // Keyed on the photo's signature, so a new photo drops the old bitmap at once and shows the
    // placeholder until the new one decodes.
    var imagen by remember(firmaFoto) { mutableStateOf<ImageBitmap?>(null) }
    // Decodificar es CPU real → fuera del hilo de UI, solo cuando cambia la foto; mientras no esté
    // lista → placeholder.
    LaunchedEffect(firmaFoto) {
        // If decoding returns null, the placeholder stays. A different array with the same size
        // and content hash does not restart this effect.
        imagen = if (foto == null) null
                 else withContext(Dispatchers.Default) { aImagen(foto) }
    }
    // A local copy lets the delegated state smart-cast to non-null for Image.
    val img = imagen
    if (img != null) {
        Image(
            bitmap = img,
            contentDescription = null,
            modifier = Modifier.size(tamano).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        // The placeholder background depends only on id, so renaming a contact keeps its colour.
        Box(
            modifier = Modifier.size(tamano).clip(CircleShape).background(colorDeAvatar(id)),
            contentAlignment = Alignment.Center,
        ) {
            // The initial scales with the avatar, for example 40.dp gives 16.8sp.
            Text(inicialDe(nombre), color = Color.White, fontSize = (tamano.value * 0.42f).sp)
        }
    }
}

// Inicial para el placeholder del avatar. Los emojis fuera del BMP se codifican como DOS chars (par
// sustituto: high+low); tomar solo el primero dejaría un surrogate colgante, así que se toma el par completo.
private fun inicialDe(nombre: String): String {
    // `~` es solo un prefijo del alias, NO el nombre → se quita y se pinta la inicial real.
    // Si tras quitarlo no queda nada → "?" (nunca vacío).
    val limpio = nombre.trim().trimStart('~').trim()
    if (limpio.isEmpty()) return "?"
    val ini =
        if (limpio[0].isHighSurrogate() && limpio.length > 1 && limpio[1].isLowSurrogate()) {
            limpio.substring(0, 2)
        } else {
            limpio.substring(0, 1)
        }
    // uppercase() on a String can lengthen it, for example "ß" becomes "SS", so the result may be
    // longer than the slice.
    return ini.uppercase()
}

// Decodifica los bytes a un ImageBitmap pintable.
private fun aImagen(bytes: ByteArray): ImageBitmap? = decodificarImagen(bytes)

@Composable
fun SeparadorFecha(texto: String) {
    Box(
        modifier =
            Modifier.fillMaxWidth().padding(vertical = 10.dp), // centrado, no a la izquierda
        contentAlignment = Alignment.Center,
    ) {
        Text(
            texto,
            modifier =
                Modifier.clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
fun SeparadorNuevos() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        Text(
            stringResource(Res.string.mensajes_nuevos),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center,
        )
    }
}

/** Texto de la línea de estado del mensaje. `intentos` solo importa en PENDING. */
@Composable
fun textoDeEstado(estado: MessageState, intentos: Int, cuando: String): String = when (estado) {
    // No else branch here, so adding a MessageState breaks compilation until it gets a text.
    // `cuando` is only read for PROGRAMADO.
    MessageState.ACKED -> stringResource(Res.string.estado_entregado)
    MessageState.SENT_UNCONFIRMED -> stringResource(Res.string.estado_sin_confirmar)
    MessageState.FAILED -> stringResource(Res.string.estado_fallido)
    MessageState.PERDIDO -> stringResource(Res.string.estado_perdido)
    MessageState.EN_PAQUETE -> stringResource(Res.string.estado_en_paquete)
    MessageState.EN_BUZON -> stringResource(Res.string.estado_en_buzon)
    MessageState.POR_RADIO -> stringResource(Res.string.estado_por_radio)
    MessageState.PROGRAMADO -> stringResource(Res.string.estado_programado, cuando)
    // PENDING: con intentos previos se muestra su número.
    MessageState.PENDING ->
        if (intentos > 0) stringResource(Res.string.estado_en_cola_intentos, intentos)
        else stringResource(Res.string.estado_en_cola)
}

@Composable
fun colorDeEstado(estado: MessageState) = when (estado) {
    // Unlike textoDeEstado, this has an else. PENDING, SENT_UNCONFIRMED, PROGRAMADO and any new
    // state silently get onSurfaceVariant.
    MessageState.ACKED -> MaterialTheme.colorScheme.primary
    MessageState.FAILED, MessageState.PERDIDO -> MaterialTheme.colorScheme.error
    MessageState.EN_PAQUETE, MessageState.EN_BUZON, MessageState.POR_RADIO -> MaterialTheme.colorScheme.tertiary
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

/** Etiqueta de un día: "hoy", "ayer" o la fecha formateada. */
@Composable
fun etiquetaDeDia(segundos: Double): String {
    // Today and yesterday are read when this composes, so the label only moves past midnight on
    // recomposition.
    val dia = diaDe(segundos)
    return when (dia) {
    // Compared by equality with the computed day; today is checked before yesterday.
    diaDeHoy() -> stringResource(Res.string.fecha_hoy)
    diaDeAyer() -> stringResource(Res.string.fecha_ayer)
    else -> formatearDia(dia)
    }
}
