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
import es.cynovex.esperar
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

    @TempDir lateinit var otroDir: File

    /** Ana, en otro perfil, que habla con este por la red en memoria (ninguno arranca Tor). */
    private var ana: ServiciosEscritorio? = null

    @AfterTest
    fun cerrar() {
        ana?.close()
        servicios.close()
    }

    /** Ana hace contacto con este perfil y lo invita a un grupo; da el id del grupo, aún pendiente. */
    private fun invitadoPorAna(): Pair<ServiciosEscritorio, String> {
        val ana = ServiciosEscritorio(AlmacenEscritorio.estrenar(otroDir, "otra frase de prueba bastante larga".toCharArray()))
            .also { this.ana = it }
        val yo = servicios.engine
        ana.engine.start()
        yo.start()
        yo.addContactFromInvitation(ana.engine.createInvitation("Yo"), "Ana")
        esperar { ana.engine.state.value.contact(yo.peerId) != null }
        val g = ana.engine.createGroup("Excursión", listOf(yo.peerId))
        esperar { yo.state.value.grupo(g)?.pendienteAceptar == true }
        return ana to g
    }

    /** ¿Ana ve a este perfil como miembro activo de [g]? */
    private fun ServiciosEscritorio.meVeActivo(g: String) =
        engine.state.value.grupo(g)?.miembros?.any { it.peerId == servicios.engine.peerId && it.estado == "activo" } == true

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

    @Test
    fun `una invitacion a un grupo se acepta desde su chat`() {
        val (ana, g) = invitadoPorAna()
        enElChat(g) {
            onNodeWithText("Aceptar").performClick()
            waitUntil(timeoutMillis = 20_000) { ana.meVeActivo(g) }
        }
    }

    @Test
    fun `una opcion pulsada en la encuesta del chat es un voto que el grupo cuenta`() {
        val (ana, g) = invitadoPorAna()
        servicios.engine.acceptGroupInvitation(g)
        esperar { ana.meVeActivo(g) }
        val encuesta = ana.engine.crearEncuesta(g, "¿Qué día?", listOf("sábado", "domingo"), multiple = false)
        esperar { servicios.engine.state.value.messages(g).any { it.encuesta?.id == encuesta } }
        enElChat(g) {
            onNodeWithText("○ domingo · 0").performClick()
            waitUntil(timeoutMillis = 20_000) {
                ana.engine.state.value.messages(g).any { it.encuesta?.opciones?.map { o -> o.votos } == listOf(0, 1) }
            }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("◉ domingo · 1").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
