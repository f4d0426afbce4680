package es.cynovex.privchat.malla

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** El enlace de una malla privada: se escribe, viaja dentro de un mensaje y se lee igual. */
class MallaPropiaTest {
    @Test
    fun `el enlace se lee desde el mensaje que lo lleva`() {
        val malla = MallaPropia.nueva("  Montaña del norte ", aparte = true)
        assertEquals("Montaña de", malla.nombre) // 11 bytes como mucho en la radio
        val mensaje = "Únete a mi malla de radio privada: ${malla.enlace()}\n¡Hasta luego!"
        assertTrue(mensaje.contains("privchat-malla:"))
        assertEquals(malla, MallaPropia.deEnlace(mensaje))
        // Una clave que no es de 32 bytes no da malla.
        assertNull(MallaPropia.deEnlace("Únete: privchat-malla:1.0.AAAA.TW9udGU"))
    }
}
