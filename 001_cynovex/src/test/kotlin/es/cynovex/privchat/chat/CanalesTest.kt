/*
 * Checks a channel end to end between two Canales instances, each with its own directory and
 * encrypted database, joined by an in-memory TransporteCanales whose fetches all go to the
 * author's servir. The author creates a channel and publishes to it. The reader subscribes from
 * the encoded invitation and polls with sondear, whose count is expected to cover only what is new
 * since the last poll. A second test checks that an own channel keeps only its newest 512 posts.
 */
package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.comun.aHex
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.protocol.Canal
import es.cynovex.p2pmsg.storage.AlmacenJdbc
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.transport.TransporteCanales
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

/** Un canal propio publica y un suscriptor, con su propio almacén, lo sondea y lee sus posts. */
class CanalesTest {
    @TempDir lateinit var dir: File

    /** Servicios de canal en memoria: cada petición va a [Canales.servir] del autor, como hace el manejador de Tor. */
    private class ServiciosEnMemoria : TransporteCanales {
        lateinit var autor: Canales
        /**
         * A 32-byte seed gives 64 hex characters and the first 56 are kept as the onion name, so
         * the same seed always maps to the same address.
         */
        override fun addChannelService(seed: ByteArray) = seed.aHex().take(56) + ".onion"
        override fun removeChannelService(onion: String) = true
        /**
         * Every fetch goes to autor whatever the onion, so autor must be set before the reader
         * polls, or the lateinit access throws.
         */
        override fun channelFetch(onion: String, request: ByteArray) = autor.servir(onion, request)
    }

    private fun canales(nombre: String, red: ServiciosEnMemoria) = Canales(File(dir, "$nombre-canales"),
        SecureStorage(AlmacenJdbc.abrir(File(dir, "$nombre.db").absolutePath, "clave $nombre".toCharArray())),
        red, CryptoPrimitives.randomBytes(32))

    @Test
    fun `un canal creado publica y el suscriptor recoge sus posts`() {
        val red = ServiciosEnMemoria()
        // The reader polls through this same red, so its requests reach this author.
        val autor = canales("autor", red).also { red.autor = it }
        val lector = canales("lector", red)
        val canalId = autor.crearCanal("Noticias", "del barrio")
        autor.publicar(canalId, "primera")
        autor.publicar(canalId, "segunda")
        val id = lector.suscribirse(Canal.encodeInvitacion(autor.invitacionDe(canalId)!!))
        assertEquals(canalId, id)
        // The first poll, with two posts published, is expected to count three. The next poll,
        // after one new post, counts one, so a repeated poll does not count old items again.
        assertEquals(3, lector.sondear(canalId))
        val suscrito = lector.state.value.suscrito(canalId)!!
        assertEquals("Noticias", suscrito.nombreOficial)
        assertEquals(listOf("primera", "segunda"), suscrito.posts.map { it.texto })
        autor.publicar(canalId, "tercera")
        assertEquals(1, lector.sondear(canalId))
        assertEquals(listOf("primera", "segunda", "tercera"), lector.state.value.suscrito(canalId)!!.posts.map { it.texto })
    }

    @Test
    fun `un canal propio con mas de 512 posts muestra los ultimos`() {
        val autor = canales("autor", ServiciosEnMemoria())
        val canalId = autor.crearCanal("Diario", "")
        // Posts are numbered 0 to 513. With 514 published and 512 kept, "post 0" and "post 1" drop
        // out and "post 513" is last.
        repeat(514) { autor.publicar(canalId, "post $it") }
        val posts = autor.state.value.propio(canalId)!!.publicaciones
        assertEquals(512, posts.size)
        assertEquals("post 513", posts.last().texto)
    }
}
