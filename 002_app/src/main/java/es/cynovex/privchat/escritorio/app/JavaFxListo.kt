package es.cynovex.privchat.escritorio.app

import es.cynovex.p2pmsg.Registro
import javafx.application.Platform

/**
 * true si el toolkit de JavaFX está en marcha. La primera lectura lo arranca (una sola vez); sin
 * pantalla o sin sus nativas da false.
 */
val javaFxListo: Boolean by lazy {
    try {
        Platform.startup {}
        true
    } catch (_: IllegalStateException) {
        true // ya estaba arrancado
    } catch (t: Throwable) {
        Registro.w("JavaFx", "No arranca JavaFX", t)
        false
    }
}
