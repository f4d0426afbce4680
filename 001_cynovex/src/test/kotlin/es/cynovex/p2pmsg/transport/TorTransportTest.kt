package es.cynovex.p2pmsg.transport

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.io.TempDir

/** Sin la librería nativa de arti, Tor se declara no disponible y no envía nada. */
class TorTransportTest {
    @TempDir lateinit var dir: File

    @Test
    fun `sin libreria nativa el estado es Unavailable`() {
        val tor = TorTransport(File(dir, "tor_state"), File(dir, "tor_cache"), File(dir, "tor_hsid.bin"))
        // ArtiNative es único por proceso y otra prueba puede haber cargado ya un sustituto: aquí la
        // carga falla como cuando la librería no está.
        tor.arti = object : FronteraArti by ArtiNative {
            override fun load() = runCatching { System.load(File(dir, "libprivchat_arti.so").absolutePath) }.isSuccess
        }
        assertEquals(TorStatus.Unavailable, tor.start())
        assertEquals(TorStatus.Unavailable, tor.status.value)
        assertFalse(tor.send("abcdefghijklmnop.onion", byteArrayOf(1, 2, 3)))
        assertEquals("", tor.myAddress())
    }
}
