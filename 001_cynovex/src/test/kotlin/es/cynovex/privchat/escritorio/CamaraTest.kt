package es.cynovex.privchat.escritorio

import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import org.junit.jupiter.api.io.TempDir

/**
 * [Camara] sobre la nativa de la cámara, cargada por [CamaraNativa] como la real: el sustituto
 * (`stubs/camara`, que la compilación deja en `<build>/nativo`) filma una imagen PPM con un QR.
 */
class CamaraTest {
    @TempDir lateinit var dir: File

    @AfterTest
    fun limpiar() {
        System.clearProperty("privchat.camara.imagen")
        System.clearProperty(Nativo.PROPIEDAD)
    }

    @Test
    fun `la camara lee el QR de un contacto`() {
        val build = File(javaClass.protectionDomain.codeSource.location.toURI()).parentFile
        System.setProperty(Nativo.PROPIEDAD, File(build, "nativo").absolutePath)
        // Un QR de 300 px en medio de un cuadro gris de 640x480, como lo daría una webcam.
        val texto = "privchat:invitación/0123456789"
        val qr = assertNotNull(Qr.pintar(texto, 300))
        val ppm = File(dir, "camara.ppm")
        ppm.outputStream().buffered().use { out ->
            out.write("P6\n640 480\n255\n".toByteArray())
            for (y in 0 until 480) for (x in 0 until 640) {
                val p = if (x - 170 in 0 until 300 && y - 90 in 0 until 300) qr.getRGB(x - 170, y - 90) else 0x808080
                out.write(p shr 16 and 0xFF); out.write(p shr 8 and 0xFF); out.write(p and 0xFF)
            }
        }
        System.setProperty("privchat.camara.imagen", ppm.absolutePath)

        val dispositivo = Camara.disponibles().single()
        Camara.abrir(dispositivo.indice).getOrThrow().use { camara ->
            assertEquals(640 to 480, camara.ancho to camara.alto)
            val cuadro = assertNotNull(camara.siguiente())
            assertEquals(texto, Qr.leer(cuadro.luminancia(), camara.ancho, camara.alto))
        }
        // Un índice que el sistema no ofrece es «sin cámara».
        val fallo = Camara.abrir(dispositivo.indice + 1).exceptionOrNull()
        assertEquals(Camara.Fallo.SIN_CAMARA, (fallo as NoHayCamara).fallo)
    }
}
