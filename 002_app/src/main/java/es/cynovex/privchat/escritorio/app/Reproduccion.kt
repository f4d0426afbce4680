/*
 * Keeps playback state in Compose snapshot state, so composables that read it recompose on each
 * write.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Estado de reproducción observable por la interfaz Compose. */
object Reproduccion {
    var actual: String? by mutableStateOf(null)
    var sonando by mutableStateOf(false)
    /**
     * Int-specialised holders store these values without boxing.
     */
    var posicionMs by mutableIntStateOf(0)
    var duracionMs by mutableIntStateOf(0)
}
