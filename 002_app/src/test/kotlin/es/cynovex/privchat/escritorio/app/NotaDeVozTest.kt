package es.cynovex.privchat.escritorio.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * Una nota de voz se graba con [Microfono] y se reproduce con [Altavoz], sobre el sustituto de la
 * tarjeta de sonido (`stubs/sonido`, en el classpath de las pruebas): un micrófono que da un tono y
 * un altavoz mudo, los dos al ritmo del reloj.
 */
class NotaDeVozTest {
    @Test
    fun `una nota de voz se graba y se reproduce`() {
        assertTrue(Microfono.disponible)
        assertTrue(Microfono.empezar())
        Thread.sleep(600)
        val nota = assertNotNull(Microfono.parar())
        assertTrue(Microfono.milisegundos() in 300..1000, "${Microfono.milisegundos()} ms")

        assertTrue(Altavoz.cargar(nota))
        // La duración es la del audio grabado, en tramas de 20 ms.
        assertTrue(Altavoz.duracionMs() - Microfono.milisegundos() in -20..20, "${Altavoz.duracionMs()} ms")
        Altavoz.reanudar()
        assertTrue(Altavoz.sonando())
        val limite = System.currentTimeMillis() + 3_000
        while (Altavoz.sonando() && System.currentTimeMillis() < limite) Thread.sleep(20)
        assertFalse(Altavoz.sonando())
        assertEquals(Altavoz.duracionMs(), Altavoz.posicionMs())
    }
}
