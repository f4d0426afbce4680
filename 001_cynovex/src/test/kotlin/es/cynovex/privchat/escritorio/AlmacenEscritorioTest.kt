/*
 * Creates an encrypted desktop profile and checks four failures, each with its own ErrorDeAlmacen:
 * a second open while the profile is open, a second creation after it is closed, and a wrong
 * passphrase. It then checks that reopening with the right phrase gives back the same peerId and
 * the saved setting.
 */
package es.cynovex.privchat.escritorio

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

/** El perfil cifrado del escritorio: se estrena, se reabre, rechaza otra frase y una segunda apertura. */
class AlmacenEscritorioTest {
    @TempDir lateinit var dir: File

    private val frase = "una frase larga de prueba para el perfil"

    @Test
    fun `perfil estrenado, reabierto y protegido`() {
        val perfil = File(dir, "perfil")
        // use closes the store at the end of the block, which is what lets the later abrir
        // succeed.
        val peerId = AlmacenEscritorio.estrenar(perfil, frase.toCharArray()).use { a ->
            a.storage.setSetting("perfil.mi_nombre", "Ana")
            // Mientras está abierto, otra ventana no lo abre.
            assertFailsWith<ErrorDeAlmacen.YaAbiertoEnOtraVentana> { AlmacenEscritorio.abrir(perfil, frase.toCharArray()) }
            a.identity.peerId
        }
        assertFailsWith<ErrorDeAlmacen.YaHayAlmacen> { AlmacenEscritorio.estrenar(perfil, frase.toCharArray()) }
        assertFailsWith<ErrorDeAlmacen.FraseIncorrecta> { AlmacenEscritorio.abrir(perfil, "otra frase larga que no es la suya".toCharArray()) }

        AlmacenEscritorio.abrir(perfil, frase.toCharArray()).use { a ->
            assertEquals(peerId, a.identity.peerId)
            assertEquals("Ana", a.storage.getSetting("perfil.mi_nombre"))
        }
    }
}
