package es.cynovex.privchat.malla

import es.cynovex.esperar
import es.cynovex.p2pmsg.transport.Cerca
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Un sobre de ida por la malla entre dos nodos con guion, y el tope de aire por hora. */
class TransporteMallaTest {
    private val claves = Cerca.ClavesDelPar.solo(ByteArray(32) { 5 })

    private class Extremo(peerId: String, numero: Long, preajuste: Int) {
        val nodo = NodoMeshtasticDePrueba(numero, preajuste)
        val radio = ClienteMalla(nodo).also { nodo.cliente = it }
        val transporte = TransporteMalla(peerId).apply { encendido = true }
        val recibidos = CopyOnWriteArrayList<ByteArray>()

        fun arrancar() {
            transporte.listen { recibidos.add(it) }
            transporte.conectar(radio)
            radio.arrancar()
        }
    }

    @Test
    fun `un sobre va troceado y se rehace al otro lado`() {
        val ana = Extremo("ana", 1, preajuste = 0)
        val bea = Extremo("bea", 2, preajuste = 0)
        ana.nodo.vecinos.add(bea.nodo)
        ana.transporte.contactos = { listOf(TransporteMalla.Contacto("bea", "radio:bea", { claves })) }
        bea.transporte.contactos = { listOf(TransporteMalla.Contacto("ana", "radio:ana", { claves })) }
        ana.arrancar(); bea.arrancar()

        val sobre = Random(2).nextBytes(1000)
        assertTrue(ana.transporte.send("radio:bea", sobre))
        esperar("el sobre") { bea.recibidos.isNotEmpty() }
        assertContentEquals(sobre, bea.recibidos.single())

        // Lo emitido queda anotado contra el tope de cortesía de EU_868: 10 % de la hora.
        val tramas = ana.nodo.emitidos
        val (usado, tope) = ana.transporte.aire()
        assertEquals(360_000.0, tope)
        assertEquals(tramas.sumOf { TiempoDeAire.msDeTrama(it.carga.size, ana.radio.modem()) }, usado, 0.001)
    }

    @Test
    fun `al llegar al tope de aire de la hora deja de emitir`() {
        // SF12 a 125 kHz: cada trama llena pasa más de 13 s en el aire.
        val ana = Extremo("ana", 1, preajuste = 1)
        ana.transporte.contactos = { listOf(TransporteMalla.Contacto("bea", "radio:bea", { claves })) }
        ana.arrancar()

        assertTrue(ana.transporte.send("radio:bea", ByteArray(6000)))
        val emitidas = ana.nodo.emitidos
        val msTrama = { TiempoDeAire.msDeTrama(emitidas.first().carga.size, ana.radio.modem()) }
        esperar("el tope") { emitidas.isNotEmpty() && ana.transporte.aire().let { (u, t) -> u + msTrama() > t } }
        val cuantas = emitidas.size
        Thread.sleep(500)
        assertEquals(cuantas, emitidas.size)
        assertEquals((360_000.0 / msTrama()).toInt(), cuantas)
        assertTrue(cuantas < TramaMalla.trocear(ByteArray(6000), ByteArray(8)).total)
        ana.transporte.parar()
    }
}
