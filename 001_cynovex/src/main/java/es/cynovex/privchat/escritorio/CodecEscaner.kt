/*
 * Adapts ImageIO to the CodecImagen contract, entirely in memory. descodificar turns encoded bytes
 * into a Raster bounded by ladoMax, subsampling while reading and finishing with reducida.
 * codificar writes a Raster out as JPEG. The object's init calls
 * Imagenes.desactivarFicherosTemporales on first use, before either method runs.
 */
package es.cynovex.privchat.escritorio

import es.cynovex.p2pmsg.escaner.CodecImagen
import es.cynovex.p2pmsg.escaner.Raster
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.stream.MemoryCacheImageInputStream
import javax.imageio.stream.MemoryCacheImageOutputStream
import kotlin.math.max

/**
 * El [CodecImagen] del escritorio, con ImageIO: descodifica a [Raster] y codifica a JPEG.
 */
object CodecEscaner : CodecImagen {

    init {
        // Sin ficheros temporales en disco para los flujos de ImageIO.
        Imagenes.desactivarFicherosTemporales()
    }

    /**
     * Any exception becomes null through runCatching, including the division by zero that ladoMax
     * 0 causes.
     */
    override fun descodificar(bytes: ByteArray, ladoMax: Int): Raster? =
        runCatching {
            val flujo = MemoryCacheImageInputStream(bytes.inputStream())
            val lector = ImageIO.getImageReaders(flujo).asSequence().firstOrNull() ?: return null
            try {
                lector.setInput(flujo, true, true)
                val ancho = lector.getWidth(0)
                val alto = lector.getHeight(0)
                // The Long multiply keeps the 200 million pixel limit from overflowing Int.
                if (ancho <= 0 || alto <= 0 || ancho.toLong() * alto > 200_000_000) return null

                // Submuestreo al leer: no se descodifica mucho mas del doble de lo que pide ladoMax.
                val escala = max(ancho, alto) / (ladoMax * 2)
                // Example: a 4000x3000 image with ladoMax 500 gives escala 4000/1000 = 4, so every
                // fourth pixel is read (1000x750). Images smaller than twice ladoMax give escala
                // 0, so paso is at least 1.
                val paso = max(1, escala)
                val param = lector
                    .defaultReadParam
                    .apply { setSourceSubsampling(paso, paso, 0, 0) }

                val img = lector.read(0, param)
                val px = IntArray(img.width * img.height)
                img.getRGB(0, 0, img.width, img.height, px, 0, img.width)
                Raster(img.width, img.height, px).reducida(ladoMax)
            } finally {
                // Runs on the early return above too.
                lector.dispose()
            }
        }.getOrNull()

    override fun codificar(r: Raster, calidad: Int): ByteArray {
        val img = BufferedImage(r.ancho, r.alto, BufferedImage.TYPE_INT_RGB)
        img.setRGB(0, 0, r.ancho, r.alto, r.pixeles, 0, r.ancho)
        val salida = ByteArrayOutputStream()
        val escritor = ImageIO.getImageWritersByFormatName("jpeg").next()
        try {
            MemoryCacheImageOutputStream(salida).use { flujo ->
                escritor.output = flujo
                val p = escritor.defaultWriteParam.apply {
                    compressionMode = ImageWriteParam.MODE_EXPLICIT
                    // Quality 80 becomes 0.8f.
                    compressionQuality = calidad / 100f
                }
                escritor.write(null, IIOImage(img, null, null), p)
            }
        } finally {
            escritor.dispose()
        }
        // Read only after use has closed the cache stream, which writes its remaining bytes into
        // salida.
        return salida.toByteArray()
    }
}
