package es.cynovex.privchat.escritorio

import java.awt.image.BufferedImage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** Un QR pintado se lee de vuelta, de la imagen y del plano de luminancia de la cámara. */
class QrTest {
    @Test
    fun `un QR pintado se lee de vuelta`() {
        val texto = "privchat:invitación/ÁÉÍ-0123456789"
        val img = assertNotNull(Qr.pintar(texto, 300))
        assertEquals(300, img.width)
        assertEquals(texto, Qr.leer(img))

        // Con el fondo transparente (un PNG así, de fichero), el fondo cuenta como blanco.
        val transparente = BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until img.height) for (x in 0 until img.width) {
            transparente.setRGB(x, y, if (img.getRGB(x, y) and 0xFFFFFF == 0) 0xFF000000.toInt() else 0)
        }
        assertEquals(texto, Qr.leer(transparente))

        // Como llega de la cámara: RGB → luminancia.
        val rgb = ByteArray(img.width * img.height * 3)
        for (y in 0 until img.height) for (x in 0 until img.width) {
            val p = img.getRGB(x, y)
            val i = (y * img.width + x) * 3
            rgb[i] = (p shr 16).toByte(); rgb[i + 1] = (p shr 8).toByte(); rgb[i + 2] = p.toByte()
        }
        val cuadro = Cuadro(rgb, img.width, img.height)
        assertEquals(texto, Qr.leer(cuadro.luminancia(), cuadro.ancho, cuadro.alto))
        assertNull(Qr.leer(ByteArray(100 * 100), 100, 100))
    }
}
