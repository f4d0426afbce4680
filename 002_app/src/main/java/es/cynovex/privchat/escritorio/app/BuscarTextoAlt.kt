/*
 * Decodes a QR code from the image on Dispatchers.IO, then ends the search and hands any decoded
 * text to alLeer.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.runtime.MutableState

import es.cynovex.privchat.escritorio.Qr

import java.awt.image.BufferedImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun buscarTextoAlt(
    alLeer: (String) -> Unit,
    img: BufferedImage,
    buscandoDelegate: MutableState<Boolean>,
    nadaDelegate: MutableState<Boolean>,
) {
    val hallado = withContext(Dispatchers.IO) { Qr.leer(img) }
    buscandoDelegate.value = false
    // A null result sets only the nothing-found flag, and alLeer is not called.
    if (hallado != null) alLeer(hallado) else nadaDelegate.value = true
}
