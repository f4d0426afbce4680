/*
 * Turns a packed RGB byte buffer into an 8-bit luminance plane, opaque ARGB ints, or a
 * BufferedImage built from those ints; each conversion reuses a caller array only when its size
 * matches ancho*alto.
 */
package es.cynovex.privchat.escritorio

import java.awt.image.BufferedImage

/** Imagen contigua: W*H*3 bytes, RGB fila por fila. */
class Cuadro(val rgb: ByteArray, val ancho: Int, val alto: Int) {

    /** Luminancia con la formula (77R + 150G + 29B) >> 8. */
    fun luminancia(destino: ByteArray = ByteArray(ancho * alto)): ByteArray {
        // A destino of the wrong size is ignored, so callers must use the returned array.
        val salida = if (destino.size == ancho * alto) destino else ByteArray(ancho * alto)
        var i = 0
        for (j in salida.indices) {
            val r = rgb[i].toInt() and 0xFF
            val g = rgb[i + 1].toInt() and 0xFF
            val b = rgb[i + 2].toInt() and 0xFF
            // The weights sum to 256, so white (255,255,255) gives 65280 >> 8 = 255.
            salida[j] = ((77 * r + 150 * g + 29 * b) shr 8).toByte()
            i += 3
        }
        return salida
    }

    /** setRGB quiere un arreglo de enteros ARGB con alfa puesto. */
    fun aArgb(destino: IntArray = IntArray(ancho * alto)): IntArray {
        val salida = if (destino.size == ancho * alto) destino else IntArray(ancho * alto)
        var i = 0
        for (j in salida.indices) {
            // Alpha 0xFF keeps every pixel opaque.
            salida[j] = (0xFF shl 24) or
                ((rgb[i].toInt() and 0xFF) shl 16) or
                ((rgb[i + 1].toInt() and 0xFF) shl 8) or
                (rgb[i + 2].toInt() and 0xFF)
            i += 3
        }
        return salida
    }

    fun aImagen(): BufferedImage {
        val img = BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB)
        // Offset 0 and scansize ancho read the array as contiguous rows.
        img.setRGB(0, 0, ancho, alto, aArgb(), 0, ancho)
        return img
    }
}
