package es.cynovex.privchat.escritorio.app

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.fondo_garabatos
import es.cynovex.privchat.escritorio.app.recursos.fondo_hojas
import es.cynovex.privchat.escritorio.app.recursos.fondo_lineas
import es.cynovex.privchat.escritorio.app.recursos.fondo_ondas
import es.cynovex.privchat.escritorio.app.recursos.fondo_puntos
import es.cynovex.privchat.escritorio.app.recursos.fondo_rejilla
import org.jetbrains.compose.resources.DrawableResource

/** Fondos de chat: degradados y patrones repetidos, identificados por token. */
internal object FondosChat {

    /**
     * Each name here needs a matching case in brocha(), otherwise it yields no brush.
     */
    val DEGRADADOS = listOf("oceano", "bosque", "ocaso", "lavanda", "arena", "grafito")

    /** Tokens de PATRÓN: un dibujo repetido, no un degradado. */
    val PATRONES: Map<String, DrawableResource> = linkedMapOf(
        "puntos"    to Res.drawable.fondo_puntos,
        "lineas"    to Res.drawable.fondo_lineas,
        "rejilla"   to Res.drawable.fondo_rejilla,
        "ondas"     to Res.drawable.fondo_ondas,
        "hojas"     to Res.drawable.fondo_hojas,
        "garabatos" to Res.drawable.fondo_garabatos,
    )

    /** Todos los tokens conocidos: degradados y patrones. */
    val TOKENS: List<String> = DEGRADADOS + PATRONES.keys

    /** Lado de cada loseta del patrón. */
    val LADO_LOSETA = 96.dp
    /** Opacidad con que se pinta el patrón. */
    const val ALFA_PATRON = 0.11764706f

    /** Degradado atenuado del token, o null si no es un degradado. */
    fun brocha(token: String?): Brush? {
        // The colours are opaque ARGB values whose alpha is replaced below. Null, unknown and
        // pattern tokens all return null here, and patron() resolves the pattern tokens.
        val (claro, oscuro) = when (token) {
            "oceano" -> 0xFF1565C0 to 0xFF00838F
            "bosque" -> 0xFF2E7D32 to 0xFF1B5E20
            "ocaso" -> 0xFFEF6C00 to 0xFF880E4F
            "lavanda" -> 0xFF6A1B9A to 0xFF283593
            "arena" -> 0xFFBCAAA4 to 0xFF8D6E63
            "grafito" -> 0xFF546E7A to 0xFF263238
            else -> return null
        }
        // The light colour sits at the top at 20% opacity and the dark one at the bottom at 30%,
        // so the gradient stays faint.
        return Brush.verticalGradient(listOf(Color(claro).copy(alpha = 0.20f), Color(oscuro).copy(alpha = 0.30f)))
    }

    /** Qué dibujo es el token, o null si es un degradado (o nada). */
    fun patron(token: String?): DrawableResource? = token?.let { PATRONES[it] }

    /** La clave bajo la que se guarda el fondo de un chat. */
    fun clave(chatId: String) = "fondo:$chatId"
}
