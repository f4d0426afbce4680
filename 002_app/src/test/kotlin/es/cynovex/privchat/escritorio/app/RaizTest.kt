/*
 * Drives the Raiz root screen end to end over a profile folder inside the temporary directory. Two
 * tests paint an ImageComposeScene by hand, stepping its clock and reading texts from the
 * semantics tree. They check the first-run profile screen and the simulated demo profile. The
 * other two use runComposeUiTest: one opens an existing profile without the native library, the
 * other browses and publishes in channels. Profiles are created with estrenar and reopened with
 * abrir, so closing the scene must release the store.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import es.cynovex.privchat.escritorio.AlmacenEscritorio
import es.cynovex.privchat.escritorio.Frase
import es.cynovex.privchat.escritorio.Preferencias
import es.cynovex.privchat.escritorio.ServiciosEscritorio
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class RaizTest {

    @TempDir
    lateinit var dir: File

    /** Los textos que la escena enseña ahora, los escritos en campos incluidos. */
    private fun ImageComposeScene.textos(): List<String> =
        semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }.flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }

    /** Pinta la escena cada 100 ms hasta que [hasta] se cumple o pasa el plazo; da los últimos textos. */
    private fun ImageComposeScene.pintarHasta(segundos: Int, hasta: (List<String>) -> Boolean): List<String> {
        // Frame time in nanoseconds. Each pass adds 100 ms, matching the real sleep, so the
        // scene's clock moves forward with wall time.
        var reloj = 0L
        // segundos * 10 passes of 100 ms, so pintarHasta(10) tries at most 100 frames, about ten
        // seconds.
        repeat(segundos * 10) {
            reloj += 100_000_000L
            render(reloj)
            val t = textos()
            if (hasta(t)) return t
            Thread.sleep(100)
        }
        // On timeout the last texts are still returned, so the caller's assertion can print them.
        return textos()
    }

    @Test
    fun `en una carpeta nueva pide crear el perfil con una frase propuesta y no toca nada`() {
        // The subfolder perfil is not created beforehand, so Raiz sees a folder with no profile.
        val escena = ImageComposeScene(1440, 900, Density(1f)) { Raiz(dir = File(dir, "perfil")) }
        val textos = escena.pintarHasta(10) { "Crea tu perfil" in it }
        escena.close()
        assertTrue("Crea tu perfil" in textos, "$textos")
        // La frase propuesta: trece palabras de la lista, ya escritas en el campo.
        val propuesta = textos.single { it.split(" ").size == 13 }
        assertTrue(propuesta.split(" ").all { it in Frase.LISTA })
        // Showing the create screen must not write the profile, so existe is still false after the
        // scene closes.
        assertFalse(AlmacenEscritorio.existe(File(dir, "perfil")))
    }

    @Test
    fun `simulando abre el perfil, siembra la demo, enseña la lista y al cerrar suelta el perfil`() {
        val perfil = File(dir, "perfil")
        val escena = ImageComposeScene(1440, 900, Density(1f)) {
            Raiz(dir = perfil, simulando = true, idiomaApp = "es")
        }
        val contactos = listOf("Marta", "Pablo", "Lucía", "Andrés")
        // Allows up to 120 seconds for the four demo contacts to appear.
        val textos = escena.pintarHasta(120) { t -> contactos.all { it in t } }
        assertTrue(contactos.all { it in textos }, "$textos")
        assertTrue("Te mando el documento esta tarde." in textos, "$textos")
        // Cerrar la ventana cierra los servicios y el almacén: el perfil se vuelve a abrir, con
        // la frase fija.
        escena.close()
        // Reopening with the demo phrase only works once the scene has released the store. use
        // closes it again, and the four seeded contacts must be there.
        AlmacenEscritorio.abrir(perfil, "abeja rio nube ancla musgo".toCharArray()).use { a ->
            assertEquals(4, a.storage.listContacts().size)
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `sin la librería nativa el perfil abierto arranca sus servicios igual`() {
        val perfil = File(dir, "perfil")
        val frase = "una frase de prueba bastante larga"
        // Prepares a profile whose preferences mark the presentation seen and the conditions
        // accepted, then closes it so Raiz can open it. The UI then only asks for the phrase.
        AlmacenEscritorio.estrenar(perfil, frase.toCharArray()).use { a ->
            Preferencias(a.storage).apply { presentacionVista = true; condicionesAceptadas = true }
        }
        runComposeUiTest {
            setContent { Raiz(dir = perfil, nativa = false) }
            onNode(hasSetTextAction()).performTextInput(frase)
            onNodeWithText("Abrir").performClick()
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Ajustes").fetchSemanticsNodes().isNotEmpty() }
            // Ajustes may match more than one node, so the first one is clicked.
            onAllNodesWithText("Ajustes")[0].performClick()
            // Parado es el estado de Tor mientras los servicios no han arrancado.
            waitUntil(timeoutMillis = 20_000) {
                // Passes once some Tor status is shown and it is no longer parado, meaning the
                // services started without the native library.
                onAllNodesWithText("Tor: ", substring = true).fetchSemanticsNodes().isNotEmpty() &&
                    onAllNodesWithText("Tor: parado", substring = true).fetchSemanticsNodes().isEmpty()
            }
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `un canal de la lista se abre en sus publicaciones, el suscrito queda leído y el propio publica`() {
        val perfil = File(dir, "perfil")
        // Seeds an own channel with one post and an outside one with three posts. The services are
        // then closed so Raiz can open the same profile.
        ServiciosEscritorio(AlmacenEscritorio.estrenar(perfil, "abeja rio nube ancla musgo".toCharArray())).use {
            it.canales.seedDemo("Mi canal", "mío", listOf("primer aviso"), "Canal del barrio", "ajeno",
                listOf("hay mercado", "se corta el agua", "vuelve el agua"))
        }
        runComposeUiTest {
            setContent { Raiz(dir = perfil, simulando = true, idiomaApp = "es") }
            waitUntil(timeoutMillis = 60_000) { onAllNodesWithText("Canales").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Canales").performClick()
            // Dos de las tres lecturas siguen sin leer.
            onNodeWithText("2").assertExists()
            onNodeWithText("Canal del barrio").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("se corta el agua").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("hay mercado").assertExists()
            // Opening the outside channel marks its posts read, so the unread badge 2 disappears.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("2").fetchSemanticsNodes().isEmpty() }
            onNodeWithText("Mi canal").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("primer aviso").fetchSemanticsNodes().isNotEmpty() }
            onNode(hasSetTextAction()).performTextInput("segundo aviso")
            onNodeWithContentDescription("Publicar").performClick()
            // La publicación y, en la lista, la última línea del canal.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("segundo aviso").fetchSemanticsNodes().size == 2 }
        }
    }
}
