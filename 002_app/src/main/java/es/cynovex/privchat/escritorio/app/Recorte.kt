package es.cynovex.privchat.escritorio.app

import androidx.compose.ui.graphics.ImageBitmap
import es.cynovex.p2pmsg.escaner.Cuadrilatero
import es.cynovex.p2pmsg.escaner.Raster

/**
 * Imagen para recortar: el raster original, su vista y el cuadrilátero
 * detectado en ella, si lo hay.
 */
private class Recorte(
    val original: Raster,
    val vista: ImageBitmap,
    val detectado: Cuadrilatero?,
)
