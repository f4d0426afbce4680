package es.cynovex.p2pmsg.escaner

import java.awt.Color
import java.awt.Polygon
import java.awt.image.BufferedImage
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Localizar una hoja dibujada en una foto y enderezarla a un rectángulo. */
class PerspectivaTest {

    @Test
    fun `encuentra la hoja torcida y la endereza con su marca arriba a la izquierda`() {
        // Hoja clara sobre fondo oscuro, en perspectiva, con una marca negra junto a su esquina superior izquierda.
        val esquinas = listOf(90 to 60, 520 to 90, 490 to 400, 70 to 370)
        val img = BufferedImage(600, 450, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = Color(50, 50, 55); fillRect(0, 0, 600, 450)
            color = Color(235, 235, 230)
            fillPolygon(Polygon(esquinas.map { it.first }.toIntArray(), esquinas.map { it.second }.toIntArray(), 4))
            color = Color.BLACK; fillOval(115, 90, 40, 40)
            dispose()
        }
        val foto = Raster(600, 450, img.getRGB(0, 0, 600, 450, null, 0, 600))

        val q = assertNotNull(Bordes.detectar(foto))
        q.esquinas.zip(esquinas).forEach { (p, e) ->
            assertTrue(abs(p.x - e.first / 600.0) < 0.04 && abs(p.y - e.second / 450.0) < 0.04, "esquina $p frente a $e")
        }

        val hoja = Perspectiva.enderezar(foto, q, 400)
        assertTrue(hoja.ancho > hoja.alto && maxOf(hoja.ancho, hoja.alto) <= 400)
        val luma = hoja.luma()
        fun media(x0: Double, y0: Double, x1: Double, y1: Double): Int {
            val xs = (x0 * hoja.ancho).toInt() until (x1 * hoja.ancho).toInt()
            val ys = (y0 * hoja.alto).toInt() until (y1 * hoja.alto).toInt()
            return ys.flatMap { y -> xs.map { x -> luma[y * hoja.ancho + x] } }.average().toInt()
        }
        // La marca queda arriba a la izquierda; el resto del papel, claro y sin fondo.
        assertTrue(media(0.08, 0.12, 0.12, 0.18) < 80)
        assertTrue(media(0.6, 0.6, 0.95, 0.95) > 200)
        assertTrue(media(0.02, 0.8, 0.2, 0.98) > 200)
    }
}
