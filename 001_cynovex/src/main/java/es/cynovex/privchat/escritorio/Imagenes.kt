package es.cynovex.privchat.escritorio

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.stream.MemoryCacheImageOutputStream

/**
 * Preparado de imágenes para **enviar**, con Java2D.
 *
 * Principios:
 *  - **JPEG** como formato de salida: toda imagen se acota y se codifica a JPEG.
 *  - **Reducir sólo si es preciso**: se redimensiona y se baja la calidad, en bucle, sólo cuando
 *    se pasa del tope pedido.
 *  - **Nada de temporales**: [desactivarFicherosTemporales] apaga, al arrancar, el caché en
 *    disco de `ImageIO`.
 */
object Imagenes {
    /** Tope de arista del que no se pasa al reducir. */
    private const val LADO_MAX_ENVIO = 2048

    /** Calidad JPEG con la que se sale por defecto. */
    private const val CALIDAD_JPEG = 0.85f

    /**
     * Runs on first use of the object, so the disk cache is off before any read or write here.
     */
    init {
        desactivarFicherosTemporales()
    }

    /**
     * Que `ImageIO` no use fichero temporal. Sin caché en disco, la imagen se queda en memoria
     * sin dejar rastro.
     */
    fun desactivarFicherosTemporales() {
        ImageIO.setUseCache(false)
    }

    /** Extensiones que el escritorio trata como imagen. */
    val EXTENSIONES = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")

    /** Una foto preparada para mandar. */
    data class Foto(
        val nombre: String,
        val jpeg: ByteArray,
    ) {
        // A data class would compare ByteArray by reference, so equality and hash use the array
        // contents.
        override fun equals(other: Any?): Boolean =
            other is Foto && nombre == other.nombre && jpeg.contentEquals(other.jpeg)

        override fun hashCode(): Int = 31 * nombre.hashCode() + jpeg.contentHashCode()
    }

    /** El contenido está en una extensión de imagen pero no se puede descodificar. */
    class NoDecodificable : Exception("el fichero tiene extension de imagen pero no se puede descodificar")

    /**
     * Prepara [original] para mandar: acota el tamaño y lo codifica a JPEG.
     * No depende de la extensión: una imagen es una imagen.
     */
    fun procesarParaEnvio(original: ByteArray): Foto {
        /**
         * ImageIO.read returns null when no reader recognises the bytes; both that and a thrown
         * exception end as NoDecodificable.
         */
        val imagen = runCatching { ImageIO.read(ByteArrayInputStream(original)) }.getOrNull()
            ?: throw NoDecodificable()
        return deImagen(imagen)
    }

    /** Una imagen ya descodificada a [Foto] preparada. */
    fun deImagen(imagen: BufferedImage): Foto = Foto(nombreNuevo(), aJpeg(acotar(imagen)))

    /**
     * Como [procesarParaEnvio], pero garantiza un tamaño final ≤ [topeBytes].
     *
     * Baja la calidad y, si aun así no cabe, reduce hasta encajar. Devuelve `null` si ni así
     * cabe o si la imagen queda demasiado pequeña.
     */
    fun paraTope(
        original: ByteArray,
        topeBytes: Int,
    ): Foto? {
        val imagen = runCatching { ImageIO.read(ByteArrayInputStream(original)) }.getOrNull()
            ?: throw NoDecodificable()
        var actual = acotar(imagen)
        // Primero baja la calidad sobre el mismo tamaño.
        for (calidad in listOf(0.85f, 0.70f, 0.55f)) {
            val jpeg = aJpeg(actual, calidad)
            if (jpeg.size <= topeBytes) return Foto(nombreNuevo(), jpeg)
        }
        // Si la calidad sola no llega, reduce el tamaño y prueba otra vez.
        repeat(2) {
            // Each pass halves the longer edge, e.g. 2048 → 1024 → 512, and gives up with null
            // once it would drop below 64.
            val lado = maxOf(actual.width, actual.height) / 2
            if (lado < 64) return null
            actual = aLado(actual, lado)
            for (calidad in listOf(0.75f, 0.60f)) {
                val jpeg = aJpeg(actual, calidad)
                if (jpeg.size <= topeBytes) return Foto(nombreNuevo(), jpeg)
            }
        }
        return null
    }

    /** Nombre estándar para la foto enviada, con marca de tiempo. */
    private fun nombreNuevo(): String = "foto-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".jpg"

    /** Imagen tal cual si ya cabe en [LADO_MAX_ENVIO]; si no, reducida. */
    private fun acotar(imagen: BufferedImage): BufferedImage {
        val lado = maxOf(imagen.width, imagen.height)
        return if (lado <= LADO_MAX_ENVIO) imagen else aLado(imagen, LADO_MAX_ENVIO)
    }

    /** Reduce manteniendo la proporción de modo que la arista mayor sea [ladoMax]. */
    private fun aLado(
        imagen: BufferedImage,
        ladoMax: Int,
    ): BufferedImage {
        val lado = maxOf(imagen.width, imagen.height)
        val escala = ladoMax.toDouble() / lado
        // Example: 4000×3000 to 2048 gives scale 0.512 and 2048×1536. The minimum of 1 keeps a
        // very thin image from reaching zero width.
        val ancho = (imagen.width * escala).toInt().coerceAtLeast(1)
        val alto = (imagen.height * escala).toInt().coerceAtLeast(1)
        // Already TYPE_INT_RGB, so aJpeg can encode it without repainting.
        val destino = BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB)
        val g = destino.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.drawImage(imagen, 0, 0, ancho, alto, Color.WHITE, null)
        } finally {
            g.dispose()
        }
        return destino
    }

    /** Codifica como JPEG con la calidad pedida, pasando a RGB sin canal alfa. */
    private fun aJpeg(
        imagen: BufferedImage,
        calidad: Float = CALIDAD_JPEG,
    ): ByteArray {
        // El JPEG no tiene alfa: a RGB plano sobre blanco para no oscurecer.
        val plano =
            if (imagen.type == BufferedImage.TYPE_INT_RGB) {
                imagen
            } else {
                val destino = BufferedImage(imagen.width, imagen.height, BufferedImage.TYPE_INT_RGB)
                val g = destino.createGraphics()
                try {
                    g.color = Color.WHITE
                    // Painting white first makes transparent pixels come out white rather than
                    // black in the alpha-free JPEG.
                    g.fillRect(0, 0, imagen.width, imagen.height)
                    g.drawImage(imagen, 0, 0, null)
                } finally {
                    g.dispose()
                }
                destino
            }
        val salida = ByteArrayOutputStream()
        val escritor = ImageIO.getImageWritersByFormatName("jpeg").next()
        MemoryCacheImageOutputStream(salida).use { flujo ->
            escritor.output = flujo
            val parametros = escritor.defaultWriteParam
            parametros.compressionMode = ImageWriteParam.MODE_EXPLICIT
            parametros.compressionQuality = calidad
            escritor.write(null, IIOImage(plano, null, null), parametros)
            flujo.flush()
        }
        escritor.dispose()
        return salida.toByteArray()
    }

    /**
     * Foto del **perfil**: cuadrada y chica.
     *
     * Se recorta al centro (sin deformar), se escala a [lado]² y se codifica a JPEG. Si aún no
     * cabe en [topeBytes], se va bajando la calidad; si ni así cabe, se devuelve `null`.
     * También se devuelve `null` si no se puede descodificar.
     */
    fun paraPerfil(
        original: ByteArray,
        lado: Int,
        topeBytes: Int,
    ): Foto? {
        // Que tampoco escriba temporales.
        desactivarFicherosTemporales()
        val imagen = runCatching { ImageIO.read(ByteArrayInputStream(original)) }.getOrNull() ?: return null
        val menor = minOf(imagen.width, imagen.height)
        if (menor <= 0) return null
        // Centred square crop: 800×600 gives side 600 and offsets (100, 0).
        val recorte = imagen.getSubimage((imagen.width - menor) / 2, (imagen.height - menor) / 2, menor, menor)
        val cuadrada = BufferedImage(lado, lado, BufferedImage.TYPE_INT_RGB)
        val g = cuadrada.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(recorte, 0, 0, lado, lado, Color.WHITE, null)
        g.dispose()
        // Quality only drops here, the size stays fixed at lado²; after 0.3 there is no further
        // attempt.
        for (calidad in listOf(0.85f, 0.7f, 0.55f, 0.4f, 0.3f)) {
            val salida = ByteArrayOutputStream()
            val escritor = ImageIO.getImageWritersByFormatName("jpeg").next()
            val parametros = escritor.defaultWriteParam
            parametros.compressionMode = ImageWriteParam.MODE_EXPLICIT
            parametros.compressionQuality = calidad
            ImageIO.createImageOutputStream(salida).use { flujo ->
                escritor.output = flujo
                escritor.write(null, IIOImage(cuadrada, null, null), parametros)
            }
            escritor.dispose()
            val jpeg = salida.toByteArray()
            // Profile photos always use the fixed name "perfil.jpg", not a timestamped one.
            if (jpeg.size <= topeBytes) return Foto("perfil.jpg", jpeg)
        }
        return null
    }
}
