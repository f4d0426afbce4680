/*
 * Builds two single-colour JPEG pages in memory, writes them with EscritorPdf and checks the
 * result with the external pdfinfo and pdftoppm tools, so both programs must be on the PATH. The
 * bytes from enMemoria and from abrir must match. A page whose declared size disagrees with its
 * data must fail rather than produce output.
 */
package es.cynovex.p2pmsg.escaner

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Un PDF de páginas JPEG que un lector de PDF (poppler) abre y pinta. */
class EscritorPdfTest {
    @TempDir lateinit var dir: File

    private fun jpeg(ancho: Int, alto: Int, tipo: Int, color: Color): ByteArray {
        val img = BufferedImage(ancho, alto, tipo)
        img.createGraphics().apply { this.color = color; fillRect(0, 0, ancho, alto); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    /**
     * Runs a command with stderr merged into stdout and fails the test on a non-zero exit code,
     * with the tool's output as the failure message.
     */
    private fun ejecutar(vararg orden: String): String {
        val p = ProcessBuilder(*orden).redirectErrorStream(true).start()
        val salida = p.inputStream.bufferedReader(Charsets.UTF_8).readText()
        assertEquals(0, p.waitFor(), salida)
        return salida
    }

    @Test
    fun `las paginas escritas se abren en un lector de PDF`() {
        val paginas = listOf(
            PaginaPdf.deJpeg(jpeg(300, 400, BufferedImage.TYPE_BYTE_GRAY, Color(40, 40, 40))),
            PaginaPdf.deJpeg(jpeg(400, 300, BufferedImage.TYPE_INT_RGB, Color(200, 30, 30))),
        )
        val doc = EscritorPdf.preparar(paginas, "Escaneo de prueba ñ")
        val bytes = doc.enMemoria()
        // enMemoria and abrir are two ways to get the same document, so their bytes must be
        // identical.
        assertContentEquals(bytes, doc.abrir().use { it.readBytes() })
        val pdf = File(dir, "escaneo.pdf").apply { writeBytes(bytes) }

        val info = ejecutar("pdfinfo", pdf.path)
        assertTrue(Regex("Pages:\\s+2").containsMatchIn(info), info)
        assertTrue(info.contains("Escaneo de prueba ñ"), info)
        assertTrue(info.contains("631.5 x 842 pts"), info)

        // pdftoppm writes one PNG per page, named from the prefix p plus the page number; the next
        // lines pick each page by its suffix.
        ejecutar("pdftoppm", "-r", "18", "-png", pdf.path, File(dir, "p").path)
        val grises = ImageIO.read(dir.listFiles { f -> f.name.endsWith("1.png") }!!.single())
        val roja = Color(ImageIO.read(dir.listFiles { f -> f.name.endsWith("2.png") }!!.single()).let { it.getRGB(it.width / 2, it.height / 2) })
        // The grey page was made portrait (300×400), so its render must be taller than wide and
        // dark near its corner.
        assertTrue(grises.width < grises.height && Color(grises.getRGB(5, 5)).red < 70)
        assertTrue(roja.red > 160 && roja.green < 80 && roja.blue < 80, "$roja")

        // Una página que no mide lo anunciado no sale como un PDF roto.
        val mentirosa = PaginaPdf(300, 400, 1, 10) { ByteArray(12) }
        assertFailsWith<IllegalStateException> { EscritorPdf.preparar(listOf(mentirosa), "x").abrir().use { it.readBytes() } }
    }
}
