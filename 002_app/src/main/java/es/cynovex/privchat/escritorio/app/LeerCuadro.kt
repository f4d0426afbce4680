/*
 * Fetches the next camera frame, draws it into lienzo, and decodes any QR code from its luminance
 * bytes.
 */
package es.cynovex.privchat.escritorio.app

import es.cynovex.privchat.escritorio.Camara
import es.cynovex.privchat.escritorio.Qr

import java.awt.image.BufferedImage

internal suspend fun leerCuadro(
    camara: Camara,
    argb: IntArray,
    lienzo: BufferedImage,
    luma: ByteArray,
): String? {
    // A missing frame returns null before either buffer is written.
    val c = camara.siguiente() ?: return null
    c.aArgb(argb)
    // Writes the whole frame with row stride ancho, so argb must hold at least ancho times alto
    // pixels.
    lienzo.setRGB(0, 0, camara.ancho, camara.alto, argb, 0, camara.ancho)
    c.luminancia(luma)
    return Qr.leer(luma, camara.ancho, camara.alto)
}
