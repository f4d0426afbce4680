package es.cynovex.privchat.escritorio

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertTrue

/** Lo transparente de una imagen sale blanco en el JPEG: en la foto de perfil y en la foto reducida para enviar. */
class ImagenesTest {
    @Test
    fun `lo transparente sale blanco en la foto de perfil y en la foto que se envia reducida`() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3000, 200, BufferedImage.TYPE_INT_ARGB), "png", it) }
            .toByteArray()
        for (jpeg in listOf(Imagenes.paraPerfil(png, 64, 12_000)!!.jpeg, Imagenes.procesarParaEnvio(png).jpeg)) {
            val imagen = ImageIO.read(ByteArrayInputStream(jpeg))
            val centro = imagen.getRGB(imagen.width / 2, imagen.height / 2)
            assertTrue(listOf(16, 8, 0).all { (centro shr it and 0xFF) > 0xF0 }, "el centro no es blanco: ${Integer.toHexString(centro)}")
        }
    }
}
