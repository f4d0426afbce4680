package es.cynovex.privchat.escritorio.app

import androidx.compose.runtime.DisposableEffectResult
import es.cynovex.privchat.escritorio.GestorMalla

/**
 * Dispose de entrar/salir de la pantalla de mesh: al salir se cierra la descubierta (si no
 * estaba encendida).
 */
class SeccionMallaDisposeEffect(private val malla: GestorMalla) : DisposableEffectResult {
    override fun dispose() {
        malla.pantallaAbierta = false
        // Only disconnects when the mesh is off, so a switched-on mesh keeps running after the
        // screen closes.
        if (!malla.estado.value.encendido) malla.desconectar()
    }
}
