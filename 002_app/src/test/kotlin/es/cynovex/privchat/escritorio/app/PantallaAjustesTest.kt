/*
 * Drives PantallaAjustes over a fresh profile in a temporary folder. One test starts the
 * Meshtastic stub as a child process, types its address into the last text field and waits for the
 * ready status with its region. The other adds a contact, flips the last switch and checks that
 * malla now talks to that peer by radio. After each test the services are closed and any stub
 * process is killed.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.privchat.escritorio.AlmacenEscritorio
import es.cynovex.privchat.escritorio.ServiciosEscritorio
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertTrue
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

/** La sección de la radio de malla de los ajustes, con el nodo Meshtastic sustituto de `stubs/`. */
@OptIn(ExperimentalTestApi::class)
@Timeout(60)
class PantallaAjustesTest {
    @TempDir lateinit var dir: File

    private var nodo: Process? = null

    /**
     * Lazy because JUnit fills dir only after the instance is built. The profile is created on
     * first use.
     */
    private val servicios by lazy {
        ServiciosEscritorio(AlmacenEscritorio.estrenar(dir, "una frase de prueba bastante larga".toCharArray()))
    }

    @AfterTest
    fun cerrar() {
        servicios.close()
        nodo?.destroy()
    }

    @Test
    fun `el nodo escrito se conecta y queda listo con su región`() {
        // The stub's stderr goes to the test output, and its stdout is read for the address.
        val p = ProcessBuilder("python3", "stubs/meshtastic/nodos.py", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        nodo = p
        // Blocks until the stub prints its first line, then keeps the text after " en " as the
        // address to connect to.
        val direccion = p.inputStream.bufferedReader().readLine().substringAfter(" en ")
        runComposeUiTest {
            setContent { TemaPrivChat { PantallaAjustes(servicios) } }
            onAllNodes(hasSetTextAction()).onLast().performScrollTo().performTextInput(direccion)
            onNodeWithText("Conectar").performScrollTo().performClick()
            waitUntil(timeoutMillis = 20_000) {
                onAllNodesWithText("listo, región EU_868", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun `el interruptor de un contacto hace que se le hable por radio`() {
        val otro = IdentityKeyPair.generate()
        servicios.ajustes.upsertContact(otro.peerId, "Bea", "bea.onion", otro.publicBundle())
        servicios.engine.refresh()
        runComposeUiTest {
            setContent { TemaPrivChat { PantallaAjustes(servicios) } }
            onNodeWithText("Por radio con").performScrollTo()
            // The contact's switch is taken to be the last toggleable node on the screen.
            onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
            waitForIdle()
        }
        assertTrue(servicios.malla.porRadioCon(otro.peerId))
    }
}
