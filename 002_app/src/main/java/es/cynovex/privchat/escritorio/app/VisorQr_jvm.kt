/*
 * Shows a QR scanner panel that reads a code from a live camera, an image file or the clipboard,
 * and passes the decoded text to the caller's alLeer callback. One effect lists the cameras, and a
 * second effect keyed on the selected index opens that camera, polls frames until a code is found
 * or the selection changes, and then closes it. The file and clipboard buttons load a
 * BufferedImage and start buscarTexto on a remembered coroutine scope, sharing State delegates
 * that drive the progress and error messages. Only one search runs at a time because both buttons
 * are disabled while buscando is true.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import es.cynovex.privchat.escritorio.Camara
import es.cynovex.privchat.escritorio.NoHayCamara
import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.buscando_qr
import es.cynovex.privchat.escritorio.app.recursos.no_es_una_imagen
import es.cynovex.privchat.escritorio.app.recursos.portapapeles_sin_imagen
import es.cynovex.privchat.escritorio.app.recursos.qr_apunta
import es.cynovex.privchat.escritorio.app.recursos.qr_desde_fichero
import es.cynovex.privchat.escritorio.app.recursos.qr_desde_portapapeles
import es.cynovex.privchat.escritorio.app.recursos.qr_elige_camara
import es.cynovex.privchat.escritorio.app.recursos.qr_error_permiso
import es.cynovex.privchat.escritorio.app.recursos.qr_error_sin_flujo
import es.cynovex.privchat.escritorio.app.recursos.qr_error_sin_nativa
import es.cynovex.privchat.escritorio.app.recursos.qr_nada_en_la_imagen
import es.cynovex.privchat.escritorio.app.recursos.qr_sin_camara

import java.awt.Color
import java.awt.Image as AwtImage
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.stringResource

@Composable
fun VisorQr(alLeer: (String) -> Unit) {
    // null means the cameras are still being listed, and an empty list means none were found. The
    // two cases show different UI below.
    var camaras by remember { mutableStateOf<List<Camara.Dispositivo>?>(null) }
    // The State object itself is kept so it can be handed to abrirCamara, and -1 means no camera
    // is selected.
    val elegidaDelegate = remember { mutableStateOf(-1) }
    var elegida by elegidaDelegate

    // Enumerar las cámaras fuera del hilo de UI.
    LaunchedEffect(Unit) {
        val lista = withContext(Dispatchers.IO) { listarDispositivos() }
        camaras = lista
        // Selecting the first device's index here triggers the camera effect. With no devices it
        // stays at -1, so that effect returns immediately.
        elegida = lista.firstOrNull()?.indice ?: -1
    }

    var imagen by remember { mutableStateOf<ImageBitmap?>(null) }
    var fallo by remember { mutableStateOf<Camara.Fallo?>(null) }
    // nada and buscando keep their delegates so buscarTexto, which runs in a coroutine outside
    // composition, receives the same State objects.
    val nadaDelegate = remember { mutableStateOf(false) }
    var nada by nadaDelegate
    // Resolved during composition because the onClick lambda below is not composable and cannot
    // call stringResource.
    val tituloDesdeFichero = stringResource(Res.string.qr_desde_fichero)
    val buscandoDelegate = remember { mutableStateOf(false) }
    var buscando by buscandoDelegate
    var noEsImagen by remember { mutableStateOf(false) }
    var portapapelesVacio by remember { mutableStateOf(false) }
    val ambito = rememberCoroutineScope()

    // Cámara de la elección actual: abrir → bucle → cerrar al cambiar/salir.
    LaunchedEffect(elegida) {
        imagen = null
        fallo = null
        if (elegida < 0) return@LaunchedEffect
        // Opening is not cancellable, and the outer NonCancellable keeps the dispatcher, so the
        // opened camera is handed back even after a cancel and the finally below closes it.
        val abierta = withContext(NonCancellable) { withContext(Dispatchers.IO) { abrirCamara(elegidaDelegate) } }
        // A NoHayCamara carries its own failure kind, and any other exception is shown as
        // NO_SE_ABRE.
        abierta.onFailure { fallo = (it as? NoHayCamara)?.fallo ?: Camara.Fallo.NO_SE_ABRE }
        val cam = abierta.getOrNull() ?: return@LaunchedEffect
        // The buffers are allocated once per opened camera and reused for every frame. For
        // example, 640×480 gives 307200 ints and 307200 bytes.
        val argb = IntArray(cam.ancho * cam.alto)
        val gris = ByteArray(cam.ancho * cam.alto)
        val lienzo = BufferedImage(cam.ancho, cam.alto, BufferedImage.TYPE_INT_RGB)
        try {
            while (isActive) {
                // leerCuadro runs on IO and draws into lienzo. It returns decoded text or null.
                val texto = withContext(Dispatchers.IO) { leerCuadro(cam, argb, lienzo, gris) }
                // A fresh ImageBitmap is created each frame so the state value changes and the
                // preview recomposes.
                imagen = lienzo.toComposeImageBitmap()
                if (texto != null) {
                    alLeer(texto)
                    // break leaves the loop after the first successful read, so the finally still
                    // closes the camera.
                    break
                }
                // The pause between frames is 80 ms, which limits the rate to about 12 frames per
                // second before the frame time is added.
                delay(80)
            }
        } finally {
            // NonCancellable lets the close run even when the effect is being cancelled by a new
            // selection or by leaving the composition.
            withContext(NonCancellable + Dispatchers.IO) { cerrarCamara(cam) }
        }
    }

    // A local copy allows smart casts on the delegated state inside the layout.
    val listaCam = camaras
    Column(modifier = Modifier.width(360.dp)) {
        // Selector de cámara: solo si hay más de una.
        if (listaCam != null && listaCam.size > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                Text(stringResource(Res.string.qr_elige_camara), style = MaterialTheme.typography.bodySmall)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                listaCam.forEach { c ->
                    TextButton(onClick = { elegida = c.indice }) {
                        Text(
                            c.nombre,
                            color = if (c.indice == elegida) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }

        Box(
            Modifier.fillMaxWidth().height(220.dp).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            val frame = imagen
            if (frame != null) {
                Image(
                    bitmap = frame, contentDescription = null,
                    modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit
                )
            } else if (listaCam != null && listaCam.isEmpty()) {
                Text(stringResource(Res.string.qr_sin_camara), modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodySmall)
            } else if (fallo != null) {
                // SIN_CAMARA, NO_SE_ABRE and SIN_FLUJO have their own messages, and every other
                // failure kind uses the qr_error_sin_nativa text.
                val mensaje = when (fallo) {
                    Camara.Fallo.SIN_CAMARA -> Res.string.qr_sin_camara
                    Camara.Fallo.NO_SE_ABRE -> Res.string.qr_error_permiso
                    Camara.Fallo.SIN_FLUJO -> Res.string.qr_error_sin_flujo
                    else -> Res.string.qr_error_sin_nativa
                }
                Text(stringResource(mensaje), modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            } else {
                Text(stringResource(Res.string.qr_apunta), style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Leer el QR de una imagen guardada en disco.
            TextButton(
                onClick = {
                    Ficheros.abrir(tituloDesdeFichero) fichero@{ ruta: File? ->
                        if (ruta == null) return@fichero
                        // Stale error flags are cleared before each new attempt so that only the
                        // current result's message is shown.
                        nada = false
                        noEsImagen = false
                        val img = leerImagen(ruta)
                        // Called right after the read, whether or not the file decoded as an
                        // image.
                        Ficheros.terminar(ruta)
                        if (img == null) {
                            noEsImagen = true
                        } else {
                            // Setting this before launching disables both buttons immediately.
                            // buscarTexto receives its delegate.
                            buscando = true
                            // La decodificación del QR también puede tardar: fuera de la UI.
                            ambito.launch { buscarTexto(alLeer, img, buscandoDelegate, nadaDelegate) }
                        }
                    }
                },
                enabled = !buscando
            ) { Text(stringResource(Res.string.qr_desde_fichero)) }
            // Leer un QR copiado al portapapeles.
            TextButton(
                onClick = {
                    val img = imagenDelPortapapeles()
                    nada = false
                    noEsImagen = false
                    if (img == null) {
                        // The early return skips the search, and the message stays until a later
                        // clipboard attempt succeeds.
                        portapapelesVacio = true
                        return@TextButton
                    }
                    portapapelesVacio = false
                    buscando = true
                    ambito.launch { buscarTexto(alLeer, img, buscandoDelegate, nadaDelegate) }
                },
                enabled = !buscando
            ) { Text(stringResource(Res.string.qr_desde_portapapeles)) }
        }
        // Each flag adds its own line under the buttons, so more than one message can be visible
        // at once.
        if (buscando) Text(stringResource(Res.string.buscando_qr), style = MaterialTheme.typography.bodySmall)
        if (noEsImagen) {
            Text(stringResource(Res.string.no_es_una_imagen), color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }
        if (portapapelesVacio) {
            Text(stringResource(Res.string.portapapeles_sin_imagen),
                color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        if (nada) {
            Text(stringResource(Res.string.qr_nada_en_la_imagen), color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Lee una imagen del disco con ImageIO, o `null` si no es una imagen decodificable. */
private fun leerImagen(fichero: File): BufferedImage? =
    runCatching { ImageIO.read(fichero) }.getOrNull()

/**
 * La imagen del portapapeles como [BufferedImage], o `null` si lo que contiene no es
 * una imagen (p. ej. texto) o no se puede obtener. Lee el flavor imagen del transferable
 * y lo vuelca a un `TYPE_INT_RGB` para tener una imagen propia y estable para el visor.
 */
private fun imagenDelPortapapeles(): BufferedImage? = runCatching {
    // Because runCatching is inline, these returns exit imagenDelPortapapeles directly with null
    // rather than going through getOrNull.
    val transferable = Toolkit.getDefaultToolkit().systemClipboard.getContents(null) ?: return null
    if (!transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) return null
    // Non-image transfer objects are rejected by the safe cast instead of throwing.
    val bruto = transferable.getTransferData(DataFlavor.imageFlavor) as? AwtImage ?: return null
    // AWT returns -1 when a dimension is not yet known, and the next check rejects that as well as
    // empty images.
    val ancho = bruto.getWidth(null)
    val alto = bruto.getHeight(null)
    if (ancho <= 0 || alto <= 0) return null
    // TYPE_INT_RGB has no alpha, so drawing with a white background turns transparent pixels white
    // instead of black, which keeps dark QR modules distinguishable.
    val copia = BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB)
    val g = copia.createGraphics()
    try {
        g.drawImage(bruto, 0, 0, Color.WHITE, null)
    } finally {
        // The Graphics is disposed even if drawImage throws, and any such exception then becomes
        // null through runCatching.
        g.dispose()
    }
    // Any exception from the clipboard access or getTransferData also ends here as null.
    copia
}.getOrNull()
