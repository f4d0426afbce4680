package es.cynovex.privchat.escritorio.app

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import es.cynovex.privchat.escritorio.AlmacenEscritorio
import es.cynovex.privchat.escritorio.ServiciosEscritorio
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import org.junit.jupiter.api.io.TempDir

/** La pantalla del chat sobre un perfil de demostración sembrado, sin arrancar la red. */
@OptIn(ExperimentalTestApi::class)
class PantallaChatTest {
    @TempDir lateinit var dir: File

    private val servicios by lazy {
        ServiciosEscritorio(AlmacenEscritorio.estrenar(dir, "una frase de prueba bastante larga".toCharArray()))
            .also { sembrarDemo(it, "es") }
    }

    @AfterTest
    fun cerrar() = servicios.close()

    /** Abre [chatId] en la pantalla del chat, con el estado del motor como lo pasa la raíz. */
    private fun enElChat(chatId: String, prueba: ComposeUiTest.() -> Unit) = runComposeUiTest {
        setContent {
            val estado by servicios.engine.state.collectAsState()
            TemaPrivChat { PantallaChat(servicios, traducido(estado), chatId) }
        }
        prueba()
    }

    @Test
    fun `el chat del contacto principal de la demo muestra sus mensajes`() {
        val marta = servicios.engine.state.value.contacts.first { it.name == contactoPrincipalDemo("es") }
        enElChat(marta.peerId) {
            onNodeWithText("¿Llegaste bien?").assertExists()
            onNodeWithText("Por eso te pedí que la instalaras.").assertExists()
        }
    }

    @Test
    fun `un texto escrito y enviado en el chat llega al estado del motor`() {
        // El chat de notas: los contactos de la demo no tienen sesión con la que cifrar.
        val notas = servicios.engine.peerId
        enElChat(notas) {
            onNode(hasSetTextAction()).performTextInput("comprar pan")
            onNodeWithContentDescription("Enviar").performClick()
            waitUntil(timeoutMillis = 10_000) { servicios.engine.state.value.messages(notas).any { it.body == "comprar pan" } }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("comprar pan").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
