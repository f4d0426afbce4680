package es.cynovex.privchat.malla

import es.cynovex.esperar
import es.cynovex.p2pmsg.transport.Cerca
import es.cynovex.privchat.escritorio.abrirTuboMalla
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

/**
 * Dos perfiles por la malla con las radios sustitutas de `stubs/` en un subproceso: cada uno abre
 * su tubo como el programa ([abrirTuboMalla]), su radio queda lista con la región y un sobre pasa
 * de un transporte al otro por la red de radio del sustituto.
 */
@Timeout(60)
class RadiosSustitutasTest {
    private val procesos = mutableListOf<Process>()
    private val transportes = mutableListOf<TransporteMalla>()
    private val claves = Cerca.ClavesDelPar.solo(ByteArray(32) { 7 })

    @TempDir
    lateinit var carpeta: File

    @AfterTest
    fun parar() {
        transportes.forEach { it.parar() }
        procesos.forEach { it.destroy(); it.waitFor(5, TimeUnit.SECONDS) }
    }

    /** Arranca el sustituto y devuelve la dirección de sus dos radios, de las líneas que imprime. */
    private fun sustituto(vararg orden: String): List<String> {
        val p = ProcessBuilder(listOf("python3") + orden).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        procesos += p
        val lineas = p.inputStream.bufferedReader()
        return List(2) { (lineas.readLine() ?: error("el sustituto no arrancó")).substringAfter(" en ").substringBefore(" (") }
    }

    /** Un perfil con el otro por contacto, conectado a su radio como lo hace `GestorMalla`. */
    private fun perfil(direccion: String, yo: String, otro: String, recibidos: MutableList<ByteArray>): TransporteMalla {
        val t = TransporteMalla(yo).apply { encendido = true }
        t.contactos = { listOf(TransporteMalla.Contacto(otro, "radio:$otro", { claves })) }
        t.listen { recibidos.add(it) }
        val caja = arrayOfNulls<RadioMalla>(1)
        checkNotNull(abrirTuboMalla(direccion, { caja[0]?.recibir(it) }, { caja[0] = RadioMalla.para(it) }, {})) {
            "no se abrió $direccion"
        }
        t.conectar(caja[0]!!)
        caja[0]!!.arrancar()
        return t.also { transportes += it }
    }

    /** Ana y Bea en sus radios; un sobre de Ana llega entero a Bea. Devuelve el transporte de Ana. */
    private fun pasaUnSobre(radios: List<String>): TransporteMalla {
        val deBea = CopyOnWriteArrayList<ByteArray>()
        val ana = perfil(radios[0], "ana", "bea", CopyOnWriteArrayList())
        val bea = perfil(radios[1], "bea", "ana", deBea)
        esperar("las radios listas") { ana.nodoPuedeEmitir && bea.nodoPuedeEmitir }
        val sobre = Random(3).nextBytes(700)
        assertTrue(ana.send("radio:bea", sobre))
        esperar("el sobre") { deBea.isNotEmpty() }
        assertContentEquals(sobre, deBea.single())
        return ana
    }

    @Test
    fun `dos perfiles se hablan por nodos Meshtastic por TCP`() {
        val ana = pasaUnSobre(sustituto("stubs/meshtastic/nodos.py", "0", "0"))
        assertEquals(Meshtastic.REGION_EU_868, ana.region)
    }

    @Test
    fun `dos perfiles se hablan por radios MeshCore por cable serie`() {
        val ana = pasaUnSobre(sustituto("stubs/meshcore/radios.py", "$carpeta/a", "$carpeta/b"))
        assertEquals(RadioMalla.Red.MESHCORE, ana.radio?.red)
        assertEquals(869.525, ana.nodoMeshCore?.frecuenciaMhz)
    }
}
