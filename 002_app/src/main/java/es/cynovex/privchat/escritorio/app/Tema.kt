/*
 * Builds a dark and a light Material 3 color scheme from private tone constants, and TemaPrivChat
 * applies one of them to its content. colorDeAvatar separately maps an id to one of six fixed
 * tones by hashing its characters.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Tonos del lado oscuro.
private val Ink = Color(0xFF0B0E11)
private val InkElevated = Color(0xFF14181D)
/**
 * The dark scheme uses this for surfaceVariant, surfaceContainerHigh and surfaceContainerHighest,
 * so those three look the same.
 */
private val InkHigh = Color(0xFF1C222A)
private val Outline = Color(0xFF2B333D)
/**
 * This is the dark primary accent. Ink, the background tone, is its on-color and also the on-color
 * for secondary and error.
 */
private val Mint = Color(0xFF5EE3A1)
private val MintDeep = Color(0xFF0E3D2A)
private val MintSoft = Color(0xFFB6F5D6)
private val Alert = Color(0xFFFF6B6B)
private val AlertContainer = Color(0xFF3A1214)
private val TextPrimary = Color(0xFFE8EDF2)
private val TextMuted = Color(0xFF97A3B0)
// Papel (claro).
private val Paper = Color(0xFFF5F7FA)
/**
 * Pure white is the light surfaceContainer and the on-color for primary, secondary and error.
 */
private val PaperElevated = Color(0xFFFFFFFF)
private val PaperHigh = Color(0xFFE7ECF1)
private val OutlineLight = Color(0xFFC9D2DB)
private val MintDark = Color(0xFF0F7A52)
private val MintPale = Color(0xFFD3F3E3)
private val MintInk = Color(0xFF0A4A31)
private val AlertDark = Color(0xFFB3261E)
private val AlertPale = Color(0xFFFCE4E2)
private val TextOnPaper = Color(0xFF14181D)
private val TextMutedOnPaper = Color(0xFF5B6773)

// Esquema de OSCURO.
private val Oscuro = darkColorScheme(
    primary = Mint, onPrimary = Ink, primaryContainer = MintDeep, onPrimaryContainer = MintSoft,
    secondary = MintSoft, onSecondary = Ink,
    background = Ink, onBackground = TextPrimary,
    surface = Ink, onSurface = TextPrimary, surfaceVariant = InkHigh, onSurfaceVariant = TextMuted,
    error = Alert, onError = Ink, errorContainer = AlertContainer, onErrorContainer = Alert,
    outline = Outline, outlineVariant = Outline,
    surfaceContainer = InkElevated, surfaceContainerHigh = InkHigh, surfaceContainerHighest = InkHigh,
)

// Esquema de CLARO (Papel).
private val Claro = lightColorScheme(
    primary = MintDark, onPrimary = PaperElevated, primaryContainer = MintPale, onPrimaryContainer = MintInk,
    secondary = MintDark, onSecondary = PaperElevated,
    background = Paper, onBackground = TextOnPaper,
    surface = Paper, onSurface = TextOnPaper, surfaceVariant = PaperHigh, onSurfaceVariant = TextMutedOnPaper,
    error = AlertDark, onError = PaperElevated, errorContainer = AlertPale, onErrorContainer = AlertDark,
    outline = OutlineLight, outlineVariant = OutlineLight,
    surfaceContainer = PaperElevated, surfaceContainerHigh = PaperHigh, surfaceContainerHighest = PaperHigh,
)

@Composable
fun TemaPrivChat(oscuro: Boolean = true, contenido: @Composable () -> Unit) {
    // The flag only chooses between two schemes built once when the file loads; by default it
    // picks the dark one.
    MaterialTheme(colorScheme = if (oscuro) Oscuro else Claro, content = contenido)
}

/** Color estable de avatar a partir de un id: el mismo id da siempre el mismo tono de la paleta. */
fun colorDeAvatar(id: String): Color {
    val paleta = listOf(
        Color(0xFF4C7DD4), Color(0xFF8A6BD1), Color(0xFFD16BA5),
        Color(0xFFD99A3C), Color(0xFF3FA9A0), Color(0xFF7A9E3F),
    )
    var h = 0
    // This is the same polynomial as String.hashCode, and Int overflow wraps, so h can be
    // negative. For "ab", h is 97 and then 97*31+98 = 3105.
    for (c in id) h = h * 31 + c.code
    // Kotlin % keeps the sign of the dividend, so the second add-and-mod moves negatives into
    // 0..5. For example, -7 gives -1 and then 5, 3105 gives 3, and an empty id gives 0.
    return paleta[((h % paleta.size) + paleta.size) % paleta.size]
}
