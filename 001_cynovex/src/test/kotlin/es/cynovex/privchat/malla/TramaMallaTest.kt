package es.cynovex.privchat.malla

import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Troceo con paridad Reed-Solomon y reconstrucción del sobre. */
class TramaMallaTest {
    private val sello = ByteArray(8) { 7 }

    @Test
    fun `el sobre se rehace aunque se pierdan tantos trozos como paridad`() {
        val sobre = Random(1).nextBytes(3000)
        val troceado = TramaMalla.trocear(sobre, sello, id = 42)
        val perdidos = troceado.total - troceado.necesarios
        // Se pierden los primeros trozos de datos: hay que tirar de la paridad.
        val llegan = troceado.tramas.drop(perdidos).map { TramaMalla.decodificar(it)!! }
        val r = llegan.first().let { TramaMalla.Rehaciendo(it.id, it.total, it.necesarios, it.largo, 0L) }
        llegan.dropLast(1).forEach { assertFalse(r.poner(it, 0L)) }
        assertTrue(r.poner(llegan.last(), 0L))
        assertContentEquals(sobre, r.sobre)
    }

    @Test
    fun `el sobre más grande cabe en los 255 trozos de Reed-Solomon`() {
        val datosMax = TramaMalla.datosPorTrozo(ClienteMeshCore.DATOS_CANAL_MAX)
        val troceado = TramaMalla.trocear(ByteArray(TramaMalla.sobreMax(datosMax)) { it.toByte() }, sello, datosMax = datosMax)
        assertEquals(255, troceado.total)
    }
}
