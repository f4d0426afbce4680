package es.cynovex.privchat.escritorio.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp

import es.cynovex.privchat.chat.AttachmentUi
import es.cynovex.privchat.chat.MessageUi
import es.cynovex.privchat.escritorio.Imagenes
import es.cynovex.privchat.escritorio.ServiciosEscritorio
import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.ic_pausa
import es.cynovex.privchat.escritorio.app.recursos.ic_reproducir

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Un mensaje del chat: remitente, cita, cuerpo, adjunto, las opciones de una encuesta (una pulsación
 * vota con [alVotar]), reacciones y la línea de hora y estado con [opciones].
 */
@Composable
internal fun BurbujaMensaje(
    servicios: ServiciosEscritorio,
    m: MessageUi,
    esGrupo: Boolean,
    esNotas: Boolean,
    alAviso: (String) -> Unit,
    alVotar: (List<Int>) -> Unit,
    opciones: @Composable () -> Unit,
) {
    val colores = MaterialTheme.colorScheme
    Column(
        Modifier.widthIn(max = 520.dp).padding(vertical = 3.dp)
            .background(if (m.outgoing) colores.primaryContainer else colores.surfaceVariant, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        if (esGrupo && !m.outgoing) m.remitenteNombre?.let {
            Text(it, style = MaterialTheme.typography.labelMedium, color = colores.primary)
        }
        m.cita?.let {
            Text("❝ " + it.texto, maxLines = 2, style = MaterialTheme.typography.bodySmall, color = colores.onSurfaceVariant)
        }
        if (m.borradoRemoto || m.borradoPorOtro) {
            Text("Mensaje eliminado", fontStyle = FontStyle.Italic, color = colores.onSurfaceVariant)
        } else {
            m.attachment?.let { Adjunto(servicios, it, alAviso) }
            if (m.attachment == null && m.body.isNotBlank()) Text(m.body)
            m.encuesta?.let { e ->
                val mias = e.opciones.indices.filter { e.opciones[it].mia }
                e.opciones.forEachIndexed { i, o ->
                    val marca = if (e.multiple) (if (o.mia) "☑" else "☐") else if (o.mia) "◉" else "○"
                    Text("$marca ${o.texto} · ${o.votos}", Modifier.clickable(enabled = !e.cerrada) {
                        alVotar(if (!e.multiple) listOf(i) else if (o.mia) mias - i else mias + i)
                    }.padding(vertical = 2.dp))
                }
                Text("${e.votantes} votos" + if (e.cerrada) " · cerrada" else "", style = MaterialTheme.typography.labelSmall, color = colores.onSurfaceVariant)
            }
        }
        if (m.reacciones.isNotEmpty()) {
            Text(m.reacciones.joinToString("  ") { "${it.emoji} ${it.cuantas}" }, style = MaterialTheme.typography.bodySmall)
        }
        m.recordatorio?.let { horaDe(it) }?.let {
            Text("Recordatorio: $it", style = MaterialTheme.typography.labelSmall, color = colores.tertiary)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (m.fijado) IconoFijado("Fijado")
            if (m.pendiente) IconoPendiente("Pendiente")
            Text(m.time + if (m.editado) " · editado" else "", style = MaterialTheme.typography.labelSmall, color = colores.onSurfaceVariant)
            if (m.outgoing && !esNotas) {
                val entrega = m.entrega?.let { (x, y) -> " · $x/$y" } ?: ""
                Text(
                    textoDeEstado(m.state, m.attemptCount, horaDe(m.programadoPara) ?: "") + entrega,
                    style = MaterialTheme.typography.labelSmall, color = colorDeEstado(m.state),
                )
            }
            opciones()
        }
    }
}

/** El adjunto de un mensaje: miniatura si es imagen, reproductor si es nota de voz, y su nombre. */
@Composable
private fun Adjunto(servicios: ServiciosEscritorio, a: AttachmentUi, alAviso: (String) -> Unit) {
    val listo = !a.enCurso && !a.unaVez
    val extension = a.name.substringAfterLast('.', "").lowercase()
    if (listo && extension in Imagenes.EXTENSIONES) {
        var imagen by remember(a.id) { mutableStateOf<ImageBitmap?>(CacheMiniaturas.get(a.id)) }
        LaunchedEffect(a.id) {
            if (imagen == null) {
                imagen = withContext(Dispatchers.IO) {
                    runCatching { decodificarImagenAcotada(leerAdjunto(servicios, a.id), 640) }.getOrNull()
                }?.also { CacheMiniaturas.put(a.id, it) }
            }
        }
        imagen?.let { Image(it, a.name, Modifier.widthIn(max = 320.dp).heightIn(max = 320.dp).padding(bottom = 4.dp)) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (listo && extension == "ogg") {
            val ambito = rememberCoroutineScope()
            val suena = Reproduccion.actual == a.id && Reproduccion.sonando
            IconButton(onClick = { ambito.launch { reproducir(servicios, a.id, alAviso) } }) {
                IconoPc(if (suena) Res.drawable.ic_pausa else Res.drawable.ic_reproducir, if (suena) "Pausar" else "Reproducir")
            }
            if (Reproduccion.actual == a.id) {
                Text(minutos(Reproduccion.posicionMs) + " / " + minutos(Reproduccion.duracionMs), style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.width(8.dp))
            }
        }
        Text(
            if (a.enCurso) "${a.name} (${a.progreso?.let { (x, y) -> "$x/$y" } ?: "…"})" else "${a.name} · ${a.humanSize()}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (a.pie.isNotBlank()) Text(a.pie)
}

/** Reproduce (o pausa, si ya suena) la nota de voz [id], con su posición en [Reproduccion]. */
private suspend fun reproducir(servicios: ServiciosEscritorio, id: String, alAviso: (String) -> Unit) {
    if (Reproduccion.actual == id && Reproduccion.sonando) {
        Altavoz.pausar()
        Reproduccion.sonando = false
        return
    }
    if (Reproduccion.actual != id) {
        val cargada = withContext(Dispatchers.IO) { runCatching { Altavoz.cargar(leerAdjunto(servicios, id)) }.getOrDefault(false) }
        if (!cargada) { alAviso("No se puede reproducir la nota."); return }
        Reproduccion.actual = id
        Reproduccion.duracionMs = Altavoz.duracionMs()
    }
    Altavoz.reanudar()
    Reproduccion.sonando = true
    do {
        delay(200)
        Reproduccion.posicionMs = Altavoz.posicionMs()
    } while (Reproduccion.actual == id && Altavoz.sonando())
    if (Reproduccion.actual == id) Reproduccion.sonando = false
}

/** El contenido entero de un adjunto. */
private fun leerAdjunto(servicios: ServiciosEscritorio, id: String): ByteArray =
    ByteArrayOutputStream().also { servicios.engine.copiarAdjuntoA(id, it) }.toByteArray()

/** Milisegundos como `m:ss`. */
internal fun minutos(ms: Int): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)
