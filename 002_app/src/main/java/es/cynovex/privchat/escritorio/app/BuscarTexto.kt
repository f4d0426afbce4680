/*
 * Reads a QR code from one image on the IO dispatcher, then reports the text or flags that nothing
 * was found.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.runtime.MutableState

import es.cynovex.privchat.escritorio.Qr

import java.awt.image.BufferedImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun buscarTexto(
    alLeer: (String) -> Unit,
    img: BufferedImage,
    buscandoDelegate: MutableState<Boolean>,
    nadaDelegate: MutableState<Boolean>,
) {
    val hallado: String? = withContext(Dispatchers.IO) { Qr.leer(img) }
    // Cleared on both outcomes, so the search always ends.
    buscandoDelegate.value = false
    if (hallado != null) alLeer(hallado) else nadaDelegate.value = true
}
