package es.cynovex.privchat.escritorio.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Control de la nota de voz <i>hold-to-talk</i>.
 *
 * Expone estados para la UI (`grabando` / `milisegundos` / `cancelando`) y
 * un contador que consulta `Microfono` cada 100 ms. La grabación corre en
 * [ambito]; al soltar se entrega la nota con el nombre de [nombreNotaDeVoz].
 */
class ControlNotaVoz(
    private val ambito: CoroutineScope,
    /** Recibe la nota ya grabada (nombre, contenido). */
    private val alNota: (nombre: String, contenido: ByteArray) -> Unit,
    /** Avisa al usuario de un fallo o de una nota demasiado corta. */
    private val alAviso: (AvisoNota) -> Unit,
) {
    /** `true` mientras hay una grabación en curso. */
    var grabando by mutableStateOf(false)
        private set

    /** Milisegundos ya grabados, actualizados cada 100 ms. */
    var milisegundos by mutableIntStateOf(0)
        private set

    /** El dedo se desplazó hacia fuera: indicador de "soltar para cancelar" para la UI. */
    var cancelando by mutableStateOf(false)
        private set

    private var contador: Job? = null

    /** Empieza a grabar. No hace nada si ya hay una grabación en curso. */
    fun empezar() {
        if (grabando) return
        ambito.launch {
            if (!Microfono.permiso()) {
                alAviso(AvisoNota.SIN_PERMISO)
                return@launch
            }
            if (!Microfono.empezar()) {
                alAviso(AvisoNota.FALLO)
                return@launch
            }
            // grabando only turns true after the permission check and the microphone start
            // succeed, inside this coroutine.
            grabando = true
            cancelando = false
            milisegundos = 0
            contador = ambito.launch {
                while (isActive) {
                    milisegundos = Microfono.milisegundos()
                    // The cap is 600000 ms, which is 10 minutes. At that point the note is sent as
                    // if the user had let go.
                    if (milisegundos >= 600000) {
                        // soltar() cancels this same job through parar(). The cancel only takes
                        // effect at the next suspension point, so the break is what ends the loop
                        // right away.
                        soltar() // tope alcanzado: se envía la nota al límite
                        break
                    }
                    delay(100)
                }
            }
        }
    }

    /** Suelta: detiene la grabación y envía la nota, salvo que falle o sea demasiado corta. */
    fun soltar() {
        if (!grabando) return
        // State is reset before stopping asynchronously, so a repeated soltar() or cancelar()
        // returns early.
        parar()
        ambito.launch {
            val contenido = withContext(Dispatchers.IO) { Microfono.parar() }
            if (contenido == null || contenido.isEmpty()) {
                alAviso(AvisoNota.FALLO)
            } else if (duracionNotaMs(contenido) < 500) {
                alAviso(AvisoNota.CORTA)
            } else {
                alNota(nombreNotaDeVoz(), contenido)
            }
        }
    }

    /** Cancela la grabación: descarta sin enviar. */
    fun cancelar() {
        if (!grabando) return
        parar()
        ambito.launch(Dispatchers.IO) { Microfono.cancelar() }
    }

    /** Actualiza el indicador de "soltar para cancelar" según el desplazamiento. */
    fun marcarCancelando(valor: Boolean) {
        cancelando = valor
    }

    /**
     * Only resets UI state and the counter; callers stop the microphone themselves.
     */
    private fun parar() {
        contador?.cancel()
        contador = null
        grabando = false
        cancelando = false
    }
}
