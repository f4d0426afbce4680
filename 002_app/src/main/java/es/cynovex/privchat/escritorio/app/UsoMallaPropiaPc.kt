package es.cynovex.privchat.escritorio.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import es.cynovex.privchat.escritorio.GestorMalla
import es.cynovex.privchat.malla.MallasPropias

/**
 * Cómo va el contacto con su malla propia ([GestorMalla.ContactoEnPropia.uso]): una línea en el
 * color de su estado, de la que la usa (primario) a la que no responde (error).
 */
@Composable
fun UsoMallaPropiaPc(info: GestorMalla.ContactoEnPropia) {
    val colores = MaterialTheme.colorScheme
    val (texto, color) = when (info.uso) {
        MallasPropias.Uso.LA_USA -> "${info.nombre} ya la usa." to colores.primary
        MallasPropias.Uso.SIN_NOTICIAS -> "Aún no se sabe si ${info.nombre} la usa." to colores.onSurfaceVariant
        MallasPropias.Uso.SIN_RESPUESTA -> "${info.nombre} no responde por esta malla." to colores.error
        MallasPropias.Uso.POR_LA_DE_TODOS ->
            "${info.nombre} no responde por esta malla, pero se le oye por la de todos." to colores.tertiary
    }
    Text(texto, style = MaterialTheme.typography.bodySmall, color = color)
}
