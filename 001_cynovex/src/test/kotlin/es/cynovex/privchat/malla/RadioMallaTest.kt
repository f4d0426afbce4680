package es.cynovex.privchat.malla

import es.cynovex.esperar
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Los dos clientes de radio, contra un nodo con guion: quedan listos y emiten. */
class RadioMallaTest {

    @Test
    fun `un nodo Meshtastic queda listo y difunde por el puerto privado`() {
        val nodo = NodoMeshtasticDePrueba(0x1234)
        val radio = assertIs<ClienteMalla>(RadioMalla.para(nodo))
        nodo.cliente = radio
        assertTrue(radio.arrancar())
        assertTrue(radio.listo && radio.puedeEmitir)
        assertEquals(0x1234, radio.miNodo)

        val id = radio.emitir(byteArrayOf(1, 2, 3), canal = 2)
        val p = nodo.emitidos.single()
        assertEquals(Meshtastic.DIFUSION, p.a)
        assertEquals(2 to id, p.canal to p.id)
        assertEquals(3, p.saltos)
        assertContentEquals(byteArrayOf(1, 2, 3), p.carga)
    }

    /**
     * Un nodo MeshCore con guion, por el cable serie de MeshCore: `'<'` hacia el nodo,
     * `'>'` de vuelta, con el largo en u16 little-endian.
     */
    private class NodoMeshCore : TuboMalla {
        var cliente: RadioMalla? = null
        /** (ranura, datos) de cada CMD_SEND_CHANNEL_DATA. */
        val emitidos = CopyOnWriteArrayList<Pair<Int, ByteArray>>()
        private val deVuelta = CableMeshCore.Desenvolvedor { cliente?.recibir(it) }

        override val red = RadioMalla.Red.MESHCORE
        override val activo = true
        override fun cerrar() = Unit

        override fun enviar(mensaje: ByteArray): Boolean {
            val cable = CableMeshCore.envolver(mensaje)
            check(cable[0] == '<'.code.toByte())
            val largo = (cable[1].toInt() and 0xFF) or ((cable[2].toInt() and 0xFF) shl 8)
            val t = cable.copyOfRange(3, 3 + largo)
            when (t[0].toInt()) {
                1 -> contestar(ByteArray(64).also { r ->
                    r[0] = 5
                    le32(r, 48, 869_525); le32(r, 52, 250_000); r[56] = 11; r[57] = 5
                    "nodo".encodeToByteArray().copyInto(r, 58)
                })
                22 -> contestar(ByteArray(80).also { it[0] = 13; it[3] = 16 })
                31 -> contestar(ByteArray(50).also { it[0] = 18; it[1] = t[1] })
                10 -> contestar(byteArrayOf(10))
                62 -> { emitidos.add((t[1].toInt() and 0xFF) to t.copyOfRange(5, t.size)); contestar(byteArrayOf(0)) }
                else -> contestar(byteArrayOf(0))
            }
            return true
        }

        /** La respuesta llega envuelta y partida en dos trozos, como por el puerto. */
        private fun contestar(r: ByteArray) {
            val cable = byteArrayOf('>'.code.toByte(), r.size.toByte(), (r.size shr 8).toByte()) + r
            deVuelta.recibir(cable.copyOf(2))
            deVuelta.recibir(cable.copyOfRange(2, cable.size))
        }

        private fun le32(b: ByteArray, p: Int, v: Int) {
            for (i in 0 until 4) b[p + i] = (v ushr (8 * i)).toByte()
        }
    }

    @Test
    fun `un nodo MeshCore queda listo y emite por la ranura de PrivChat`() {
        val nodo = NodoMeshCore()
        val radio = assertIs<ClienteMeshCore>(RadioMalla.para(nodo))
        nodo.cliente = radio
        radio.arrancar()
        esperar("listo") { radio.listo }
        assertEquals(869.525, radio.frecuenciaMhz)
        assertEquals(100, radio.limiteDeEmisionPorMil)

        assertTrue(radio.emitir(byteArrayOf(9, 8, 7)) > 0)
        esperar("la trama") { nodo.emitidos.isNotEmpty() }
        val (ranura, datos) = nodo.emitidos.single()
        assertEquals(16 - 8, ranura)
        assertContentEquals(byteArrayOf(9, 8, 7), datos)
        radio.cerrar()
    }
}
