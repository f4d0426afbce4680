package es.cynovex.privchat.escritorio.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import es.cynovex.privchat.chat.CanalesState
import es.cynovex.privchat.chat.PostUi
import es.cynovex.privchat.escritorio.ServiciosEscritorio
import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.ic_enviar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Un canal abierto ([abierto] es [Abierto.CanalMio] o [Abierto.CanalAjeno]): sus publicaciones, de
 * la más antigua a la más nueva, con su texto y su foto si la llevan. Abrir uno suscrito lo marca
 * leído; uno propio tiene abajo la barra para publicar.
 */
@Composable
internal fun PantallaCanal(servicios: ServiciosEscritorio, canales: CanalesState, abierto: Abierto, modifier: Modifier = Modifier) {
    val propio = (abierto as? Abierto.CanalMio)?.let { canales.propio(it.canalId) }
    val suscrito = (abierto as? Abierto.CanalAjeno)?.let { canales.suscrito(it.canalId) }
    val canalId = propio?.canalId ?: suscrito?.canalId ?: return
    val posts = propio?.publicaciones ?: suscrito?.posts.orEmpty()
    val ambito = rememberCoroutineScope()
    var texto by remember(canalId) { mutableStateOf("") }

    LaunchedEffect(canalId, posts.size) {
        if (suscrito != null) withContext(Dispatchers.IO) { runCatching { servicios.canales.marcarLeido(canalId) } }
    }

    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            val nombre = propio?.nombre ?: suscrito?.nombre.orEmpty()
            Avatar(nombre, canalId, propio?.foto ?: suscrito?.foto)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(nombre, style = MaterialTheme.typography.titleMedium)
                Text(propio?.descripcion ?: suscrito?.descripcion.orEmpty(), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        HorizontalDivider()
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp)) {
            items(posts, key = { it.seq }) { Post(it) }
        }
        if (propio != null) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(texto, { texto = it }, Modifier.weight(1f), placeholder = { Text("Escribe una publicación") }, maxLines = 6)
                IconButton(enabled = texto.isNotBlank(), onClick = {
                    val t = texto
                    texto = ""
                    ambito.launch {
                        runCatching { withContext(Dispatchers.IO) { servicios.canales.publicar(canalId, t) } }
                            .onFailure { if (texto.isEmpty()) texto = t }
                    }
                }) { IconoPc(Res.drawable.ic_enviar, "Publicar", color = MaterialTheme.colorScheme.primary) }
            }
        }
    }
}

/** Una publicación: la foto (tipo de media 1), el texto y la hora. */
@Composable
private fun Post(p: PostUi) {
    val colores = MaterialTheme.colorScheme
    Column(
        Modifier.widthIn(max = 560.dp).padding(vertical = 3.dp)
            .background(colores.surfaceVariant, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        val foto = remember(p.seq, p.media) { p.media?.takeIf { p.tipoMedia == 1.toByte() }?.let { decodificarImagenAcotada(it, 640) } }
        foto?.let { Image(it, p.texto, Modifier.widthIn(max = 320.dp).heightIn(max = 320.dp).padding(bottom = 4.dp)) }
        if (p.texto.isNotBlank()) Text(p.texto)
        horaDe(p.fechaSegundos)?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = colores.onSurfaceVariant) }
    }
}
