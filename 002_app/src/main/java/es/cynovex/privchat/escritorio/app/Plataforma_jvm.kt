/*
 * Supplies the desktop (JVM) versions of the platform hooks that the shared app code calls:
 * capability flags, image decoding with size limits, QR rendering, local-time date helpers, Moat
 * bridge requests, and clipboard, link and file-picker actions through AWT and Swing. Features
 * with no desktop equivalent become no-ops or cancel themselves at once. The functions do not call
 * one another or share mutable state; each call reads the current default locale and time zone
 * afresh. Both image decoders turn off ImageIO temporary files before they open a stream.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.TextUnit

import es.cynovex.p2pmsg.transport.Moat
import es.cynovex.p2pmsg.transport.TorTransport
import es.cynovex.privchat.escritorio.Imagenes
import es.cynovex.privchat.escritorio.Qr
import es.cynovex.privchat.escritorio.Rutas
import es.cynovex.privchat.escritorio.ServiciosEscritorio

import java.awt.Desktop
import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

import javax.imageio.ImageIO
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter

/** Etiqueta de log del modo escritorio. */
private const val TAG = "Plataforma"

/** El escritorio nunca es un teléfono. */
val enTelefono: Boolean = false

/** Modo demo: solo disponible en macOS. */
val demoDisponible: Boolean = Rutas.Sistema.actual() == Rutas.Sistema.MAC

/** Sin grabador de vídeo en escritorio. */
val grabarVideoDisponible: Boolean = false

/** Sin escáner con cámara en escritorio. */
val escanerConCamara: Boolean = false

/**
 * Returns the default locale's language code, such as "es", or an empty string when the locale has
 * none.
 */
fun idiomaDelSistema(): String = Locale.getDefault().language ?: ""

fun decodificarImagen(bytes: ByteArray): ImageBitmap? = try {
    // Sin ficheros temporales de ImageIO.
    Imagenes.desactivarFicherosTemporales()
    // Any failure, such as corrupt bytes or an unsupported format, falls through to the outer
    // catch and yields null.
    ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { entrada ->
        val lectores = ImageIO.getImageReaders(entrada)
        if (!lectores.hasNext()) null else lectores.next().run {
            try {
                // Forward-only input with metadata ignored lets the reader give the size from the
                // header before any pixels are decoded.
                setInput(entrada, true, true)
                // Infix shl binds tighter than the comparison, so the limit is 1,048,576 pixels:
                // 1024×1024 passes because it is equal, not greater, while 1025×1024 gives null.
                if (getWidth(0).toLong() * getHeight(0) > 1 shl 20) null else read(0).toComposeImageBitmap()
            } finally {
                dispose()
            }
        }
    }
} catch (_: Throwable) {
    null
}

fun pintarQr(texto: String, lado: Int): ImageBitmap? =
    Qr.pintar(texto, lado)?.toComposeImageBitmap()

fun filtroDeLogTor(): String = System.getProperty("privchat.tor.log") ?: ""

// ----- fechas en la zona local -----

private fun LocalDate.aDia() = DiaLocal(year, monthValue, dayOfMonth)
private fun DiaLocal.aLocalDate(): LocalDate = LocalDate.of(anio, mes, dia)

/**
 * Seconds become milliseconds truncated toward zero, then the day is taken in the system time
 * zone, so the same instant can fall on different days on different machines.
 */
fun diaDe(segundos: Double): DiaLocal =
    Instant.ofEpochMilli((segundos * 1000.0).toLong()).atZone(ZoneId.systemDefault()).toLocalDate().aDia()

fun diaDeHoy(): DiaLocal = LocalDate.now().aDia()
fun diaDeAyer(): DiaLocal = LocalDate.now().minusDays(1).aDia()

fun formatearDia(dia: DiaLocal): String =
    dia.aLocalDate().format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault()))

fun horaDe(segundos: Double?): String? {
    // Zero and negative timestamps count as missing, as null does.
    if (segundos == null || segundos <= 0) return null
    return Instant.ofEpochMilli((segundos * 1000.0).toLong()).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.getDefault()))
}

/**
 * hora must be 0 to 23, or LocalTime.of throws; the result is epoch seconds for that hour today in
 * the local zone.
 */
fun hoyALas(hora: Int): Double =
    LocalDate.now().atTime(LocalTime.of(hora, 0)).atZone(ZoneId.systemDefault()).toEpochSecond().toDouble()

fun mananaALas(hora: Int): Double =
    LocalDate.now().plusDays(1).atTime(LocalTime.of(hora, 0)).atZone(ZoneId.systemDefault()).toEpochSecond()
        .toDouble()

/**
 * Null when Moat.pedir returns null; any route other than TOR is reported as DIRECTO.
 */
fun pedirPuentesMoat(tor: TorTransport): ResultadoMoat? =
    Moat.pedir(tor)?.let { ResultadoMoat(it.lineas, if (it.via == Moat.Via.TOR) ViaMoat.TOR else ViaMoat.DIRECTO) }

fun ampliarPuentes(actuales: String, nuevas: List<String>): String = Moat.ampliar(actuales, nuevas)

// ----- sin equivalente en escritorio: no-op -----

fun observarCicloDeVida(alSalir: () -> Unit, alVolver: () -> Unit) = Unit

/**
 * Clipboard errors are swallowed, so the caller gets no signal when copying fails.
 */
fun compartirTexto(texto: String) {
    // En escritorio «compartir» significa dejar el texto en el portapapeles.
    runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(texto), null)
    }
}

/**
 * A malformed URL makes URI throw, and runCatching turns that into false; true only means the
 * desktop call returned without an exception.
 */
fun abrirEnlace(url: String): Boolean = runCatching {
    if (!Desktop.isDesktopSupported()) return@runCatching false
    val escritorio = Desktop.getDesktop()
    // Los enlaces mailto: van al cliente de correo si el sistema lo permite; el resto, al navegador.
    if (url.startsWith("mailto:") && escritorio.isSupported(Desktop.Action.MAIL)) {
        escritorio.mail(URI(url))
    } else {
        escritorio.browse(URI(url))
    }
    true
}.getOrDefault(false)

@Composable
fun TextoEmoji(texto: String, tamano: TextUnit, modifier: Modifier) {
    // En escritorio basta un Text normal.
    Text(texto, modifier, fontSize = tamano)
}

/**
 * Locale.US keeps the digits ASCII whatever the user's locale is.
 */
fun marcaDeTiempoLocal(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
fun conservarParaEnvio(f: File): File = f
fun limpiarSalientes(servicios: ServiciosEscritorio) = Unit

fun decodificarImagenAcotada(bytes: ByteArray, ladoMax: Int): ImageBitmap? = runCatching {
    // Sin ficheros temporales, igual que en `decodificarImagen`.
    Imagenes.desactivarFicherosTemporales()
    ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { entrada ->
        val lectores = ImageIO.getImageReaders(entrada)
        if (!lectores.hasNext()) null else lectores.next().run {
            try {
                setInput(entrada, true, true)
                // The sizes come from the header, so the pixel check happens before any image
                // memory is allocated.
                val ancho = getWidth(0)
                val alto = getHeight(0)
                if (ancho <= 0 || alto <= 0 || ancho.toLong() * alto > 100_000_000L) null else {
                    // Muestreo en la lectura: nunca se monta la imagen a tamaño completo.
                    val factor = maxOf(1, (maxOf(ancho, alto) + ladoMax - 1) / ladoMax)
                    val param = defaultReadParam.apply { setSourceSubsampling(factor, factor, 0, 0) }
                    read(0, param).toComposeImageBitmap()
                }
            } finally {
                dispose()
            }
        }
    }
}.getOrNull()

@Composable
fun PantallaGrabarVideo(
    alVideo: (ByteArray) -> Unit,
    alCancelar: () -> Unit,
    limiteMs: Long,
    limiteBytes: Long,
    frontalInicial: Boolean,
) {
    // Sin grabador en escritorio: se cancela nada más mostrarse.
    LaunchedEffect(Unit) { alCancelar() }
}

/**
 * Null tells the caller that no pages were scanned.
 */
fun abrirEscanerSistema(alPaginas: (List<ByteArray>?) -> Unit) = alPaginas(null)

fun elegirImagenes(titulo: String, alElegir: (List<() -> ByteArray?>) -> Unit) {
    // Windows usa el diálogo de AWT; el resto, el JFileChooser de Swing. Ambos en el hilo de eventos.
    val esWindows = System.getProperty("os.name").lowercase(Locale.ROOT).startsWith("windows")
    // The dialog writes this from the event thread while the caller waits on invokeAndWait, so it
    // is filled in before it is read below.
    var elegidos: List<File> = emptyList()
    val abrir = {
        elegidos = if (esWindows) {
            // A modal FileDialog blocks in setVisible until it closes; cancelling leaves files
            // empty.
            FileDialog(null as Frame?, titulo, FileDialog.LOAD).apply { isMultipleMode = true }
                .also { it.isVisible = true }
                .files.toList()
        } else {
            JFileChooser().apply {
                dialogTitle = titulo
                isMultiSelectionEnabled = true
                fileFilter = FileNameExtensionFilter(titulo, *Imagenes.EXTENSIONES.toTypedArray())
            }.let { chooser ->
                if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
                    chooser.selectedFiles.toList()
                else emptyList()
            }
        }
    }
    // invokeAndWait blocks the calling thread until the dialog closes. If opening the dialog
    // fails, the exception is swallowed and alElegir gets an empty list.
    runCatching {
        if (SwingUtilities.isEventDispatchThread()) abrir()
        else EventQueue.invokeAndWait { abrir() }
    }
    // Orden alfabético por nombre, sin distinguir mayúsculas.
    val ficheros = elegidos
        .filter { it.isFile }
        .sortedBy { it.name.lowercase(Locale.ROOT) }
    // Each entry is a lazy loader: it reads the file only when called and returns null if the file
    // cannot be read by then.
    alElegir(ficheros.map { { runCatching { it.readBytes() }.getOrNull() } })
}
