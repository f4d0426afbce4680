package es.cynovex.privchat.escritorio.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import es.cynovex.privchat.escritorio.Imagenes
import es.cynovex.privchat.escritorio.Nativo
import java.io.File
import kotlin.system.exitProcess
import org.jetbrains.skia.EncodedImageFormat

// Capturas del escritorio: se renderiza la UI fuera de pantalla y se guarda cada
// pantalla como PNG.

private const val ANCHO = 2880  // 1440 pt a escala 2
/**
 * 900 pt at scale 2.
 */
private const val ALTO = 1800

@OptIn(ExperimentalComposeUiApi::class)
fun capturasEscritorio(dir: File, salida: File, idioma: String) {
    salida.mkdirs()
    Imagenes.desactivarFicherosTemporales()
    val hayNativa = Nativo.cargar()
    println("capturas: perfil en $dir, nativa=$hayNativa")
    val pantalla = mutableStateOf<String?>("lista")
    val escena = ImageComposeScene(
        width = ANCHO,
        height = ALTO,
        density = Density(2f),
    ) {
        Raiz(
            dir = dir,
            nativa = hayNativa,
            simulando = true,
            idiomaApp = idioma,
            demoPantallaUno = pantalla.value,
        )
    }
    var reloj = 0L
    // Los renders se reparten en el tiempo: 100 ms de pared entre cada pasada, con el
    // reloj de la escena avanzando 100 ms en cada una.
    fun dibujar(segundos: Double) {
        // Each pass advances the scene clock by 100_000_000 ns (100 ms), so 25.0 gives 250 passes.
        repeat((segundos * 10).toInt().coerceAtLeast(1)) {
            reloj += 100_000_000L
            escena.render(reloj)
            Thread.sleep(100)
        }
    }
    dibujar(25.0)  // arranque con datos simulados
    var n = 1
    for (cual in listOf("lista", "chat", "identidad", "ajustes", "presentacion")) {
        pantalla.value = cual
        // Las pantallas distintas de la lista llevan más tiempo de render.
        dibujar(if (cual == "lista") 1.5 else 3.0)
        // Renders at the same clock as the last pass, so time does not advance.
        val png = escena.render(reloj).encodeToData(EncodedImageFormat.PNG)
            ?: error("no se pudo codificar $cual")
        // The "0" prefix keeps names two digits only while n is below 10.
        val f = File(salida, "0$n-$cual.png")
        f.writeBytes(png.bytes)
        println("  ${f.name}: ${f.length() / 1024} KiB")
        n++
        pantalla.value = null  // sin pantalla de demostración entre capturas
        dibujar(1.0)
    }
    escena.close()
    // Ends the JVM, so nothing after this call runs.
    exitProcess(0)
}

/** Resolución del vídeo: 1440x900, 12 fps. */
private const val VIDEO_ANCHO = 1440
private const val VIDEO_ALTO = 900
private const val VIDEO_FPS = 12

/**
 * Exporta una secuencia de fotogramas PNG del producto real, renderizados con reloj
 * artificial (1/12 s por fotograma).
 */
@OptIn(ExperimentalComposeUiApi::class)
fun videoEscritorio(dir: File, salida: File, idioma: String) {
    salida.mkdirs()
    Imagenes.desactivarFicherosTemporales()
    val hayNativa = Nativo.cargar()
    println("video: perfil en $dir, nativa=$hayNativa")
    // null = sin pantalla de demostración; el resto, las mismas pantallas que las capturas.
    val pantalla = mutableStateOf<String?>(null)
    val escena = ImageComposeScene(
        width = VIDEO_ANCHO,
        height = VIDEO_ALTO,
        density = Density(1f),  // 1440x900 exactos: sin duplicar a Retina
    ) {
        Raiz(
            dir = dir,
            nativa = hayNativa,
            simulando = true,
            idiomaApp = idioma,
            demoPantallaUno = pantalla.value,
        )
    }
    var reloj = 0L
    var n = 0
    // 1_000_000_000 / 12 truncates to 83_333_333 ns per frame, so 12 frames advance the clock
    // 999_999_996 ns. The 83 ms wall pause matches this step.
    val paso = 1_000_000_000L / VIDEO_FPS
    fun grabar(segundos: Double) {
        // Here 1.5 s gives 18 frames. coerceAtLeast(1) keeps very short durations at one frame.
        repeat((segundos * VIDEO_FPS).toInt().coerceAtLeast(1)) {
            reloj += paso
            // If encoding fails, the frame is skipped but the clock has already advanced. n is not
            // incremented, so file numbers stay contiguous.
            val png = escena.render(reloj).encodeToData(EncodedImageFormat.PNG) ?: return@repeat
            n++
            File(salida, "%05d.png".format(n)).writeBytes(png.bytes)
            // Pausa de pared entre fotogramas.
            Thread.sleep(83)
        }
    }
    // 22 s is 264 frames. With the list below, 52 s in total gives 624 frames when every encode
    // succeeds.
    grabar(22.0)
    val por = listOf(  // pantalla y segundos de grabación
        null to 3.0,
        "chat" to 6.0,
        null to 2.0,
        "identidad" to 5.0,
        null to 1.5,
        "ajustes" to 6.0,
        null to 1.5,
        "presentacion" to 5.0,
    )
    for ((cual, segundos) in por) {
        pantalla.value = cual
        grabar(segundos)
    }
    escena.close()
    println("fotogramas: $n en $salida")
    exitProcess(0)
}
