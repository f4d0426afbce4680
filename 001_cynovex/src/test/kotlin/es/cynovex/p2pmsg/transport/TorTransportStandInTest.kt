/*
 * Runs TorTransport against the native library placed under the build folder and loaded through
 * ArtiNative. Every profile points at one shared folder through the privchat.arti.dir system
 * property, so profiles in one test can reach each other. It checks an Online start with a
 * v3-shaped onion kept across restarts, the self-test and reachability, and delivery of an
 * envelope between two profiles. It also checks a refused send to an unknown onion and a channel
 * service that answers until it is removed.
 */
package es.cynovex.p2pmsg.transport

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * [TorTransport] sobre el sustituto de la librería de Tor (`stubs/arti`, que la compilación deja en
 * `<build>/nativo`), cargado por [ArtiNative] como la librería real.
 */
class TorTransportStandInTest {
    @TempDir lateinit var dir: File

    /**
     * Each transport created is recorded here so it can be stopped after the test, whatever the
     * outcome.
     */
    private val arrancados = mutableListOf<TorTransport>()

    @AfterTest
    fun parar() {
        arrancados.forEach { it.stop() }
        // Clears the shared folder setting so it does not carry over to other tests in the same
        // JVM.
        System.clearProperty("privchat.arti.dir")
    }

    /** Un perfil con su carpeta; todos los nodos de la prueba se encuentran en `dir/red`. */
    private fun perfil(nombre: String): TorTransport {
        // The build folder is the parent of the folder the test classes were loaded from, where
        // nativo sits.
        val build = File(javaClass.protectionDomain.codeSource.location.toURI()).parentFile
        ArtiNative.setRuta(File(build, "nativo/libprivchat_arti.so").absolutePath)
        System.setProperty("privchat.arti.dir", File(dir, "red").absolutePath)
        val p = File(dir, nombre).apply { mkdirs() }
        // Each profile gets its own state, cache and hidden-service id file inside its own folder
        // under dir.
        return TorTransport(File(p, "tor_state"), File(p, "tor_cache"), File(p, "tor_hsid.bin"))
            .also { arrancados += it }
    }

    @Test
    fun `arranca Online con un onion v3 estable y pasa la autoprueba`() {
        val tor = perfil("a")
        val estado = tor.start()
        val onion = (estado as TorStatus.Online).onionAddress
        // A v3 address is 56 characters of lowercase base32, a-z and 2-7, followed by .onion.
        assertTrue(Regex("[a-z2-7]{56}\\.onion").matches(onion), onion)
        assertTrue(tor.selfTest(10_000))
        assertTrue(tor.alcanzable.value)
        // La semilla guardada da el mismo .onion al volver a arrancar.
        tor.stop()
        // After a stop, the next start reports exactly the same Online address.
        assertEquals(TorStatus.Online(onion), tor.start())
    }

    @Test
    fun `un sobre llega de un perfil a otro y un onion desconocido no se alcanza`() {
        val a = perfil("a")
        val b = perfil("b")
        a.start()
        b.start()
        val llegados = LinkedBlockingQueue<ByteArray>()
        a.listen { llegados.put(it) }
        val sobre = ByteArray(3000) { it.toByte() }
        // a's listener puts each envelope it receives into the queue, which the next line waits on
        // for up to 10 seconds.
        assertTrue(b.send(a.myAddress(), sobre))
        assertContentEquals(sobre, llegados.poll(10, TimeUnit.SECONDS))
        // An address of the right v3 shape that no profile serves cannot be reached, so send
        // returns false.
        assertFalse(b.send("a".repeat(56) + ".onion", sobre))
    }

    @Test
    fun `un canal responde a la consulta hasta que se retira`() {
        val a = perfil("a")
        val b = perfil("b")
        a.start()
        b.start()
        // The handler echoes the onion and the request, so the reply shows which service answered
        // which request.
        a.manejadorCanales = { onion, peticion -> onion.encodeToByteArray() + peticion }
        // Registering a service with a 32-byte key returns its onion address, which b then
        // queries.
        val canal = a.addChannelService(ByteArray(32) { 7 })!!
        assertContentEquals(canal.encodeToByteArray() + byteArrayOf(1, 2), b.channelFetch(canal, byteArrayOf(1, 2)))
        assertTrue(a.removeChannelService(canal))
        // Once the service is removed, the same query returns null instead of a reply.
        assertNull(b.channelFetch(canal, byteArrayOf(1, 2)))
    }
}
