package es.cynovex.privchat.escritorio.app

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import es.cynovex.p2pmsg.transport.TorStatus
import es.cynovex.privchat.escritorio.AlmacenEscritorio
import es.cynovex.privchat.escritorio.Dibujo
import es.cynovex.privchat.escritorio.Imagenes
import es.cynovex.privchat.escritorio.Nativo
import es.cynovex.privchat.escritorio.Puentes
import es.cynovex.privchat.escritorio.Rutas
import es.cynovex.privchat.escritorio.ServiciosEscritorio
import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.ic_app
import java.io.File
import kotlin.system.exitProcess
import org.jetbrains.compose.resources.painterResource

/**
 * Entrada de PrivChat para escritorio.
 *
 *  - `--datos <carpeta>`: usa esa carpeta aparte en vez del perfil real.
 *    Solo con ella se atienden `--demo <nombre>` y `--pantalla <nombre>`.
 *  - `--autoprueba`: arranca TOR con los datos y sale dando el `.onion`;
 *    con `--puentes` instala antes los puentes incorporados.
 *  - `--video [carpeta]`: genera el vídeo de CapturasEscritorio en esa
 *    carpeta (por defecto `video`).
 *  - `--capturas [carpeta]`: igual, pero saca capturas (por defecto en
 *    `capturas`).
 *
 * Si falta la librería nativa la app arranca igual.
 */
fun main(args: Array<String>) {
    val dir = directorioDe(args)
    val conDatos = args.indexOf("--datos").let { it >= 0 && it + 1 < args.size }

    // Checked before the video and capture flags, so with several flags only the self-test runs.
    if (args.contains("--autoprueba")) {
        if (!conDatos) { println("--autoprueba necesita --datos <carpeta aparte>: no toca el perfil real."); return }
        autoprueba(dir, puentes = args.contains("--puentes"))
        return
    }
    args.indexOf("--video").takeIf { it >= 0 }?.let { i ->
        if (!conDatos) { println("--video necesita --datos <carpeta aparte>: siembra contactos de ejemplo."); return }
        // The argument after the flag is the output folder and the next one is the language,
        // defaulting to "es".
        val salida = java.io.File(args.getOrNull(i + 1) ?: "video")
        videoEscritorio(dir, salida, args.getOrNull(i + 2) ?: "es")
        return
    }
    args.indexOf("--capturas").takeIf { it >= 0 }?.let { i ->
        if (!conDatos) { println("--capturas necesita --datos <carpeta aparte>: siembra contactos de ejemplo."); return }
        val salida = java.io.File(args.getOrNull(i + 1) ?: "capturas")
        capturasEscritorio(dir, salida, args.getOrNull(i + 2) ?: "es")
        return
    }

    // A false result is passed on as torListo instead of stopping, so the window opens without the
    // native library.
    val torListo = Nativo.cargar()
    Imagenes.desactivarFicherosTemporales()

    Dibujo.aplicar(dir)

    // Demo and screen names are ignored without `--datos`, so the real profile is never seeded.
    val demo = if (conDatos && args.contains("--demo"))
        args.getOrNull(args.indexOf("--demo") + 1)
    else null
    val pantalla = if (conDatos && args.contains("--pantalla"))
        args.getOrNull(args.indexOf("--pantalla") + 1)
    else null

    application {
        val estado = rememberWindowState(width = 1180.dp, height = 800.dp)
        Window(
            onCloseRequest = ::exitApplication,
            state = estado,
            title = "PrivChat",
            icon = painterResource(Res.drawable.ic_app),
        ) {
            Raiz(
                dir = dir,
                torListo = torListo,
                demo = demo != null,
                nombreDemo = demo,
                pantalla = pantalla,
            )
        }
    }
}

/** Directorio de datos: `--datos <carpeta>` o el perfil real del usuario. */
fun directorioDe(args: Array<String>): File {
    val i = args.indexOf("--datos")
    // `--datos` with no value after it falls back to the real profile.
    return if (i >= 0 && i + 1 < args.size) File(args[i + 1]) else Rutas.porDefecto()
}

/**
 * Arranca TOR con los datos dados y sale con código 0 al dar el `.onion`, o 1
 * si falla o no conecta a tiempo. Imprime el estado para poder vigilarlo desde afuera.
 */
private fun autoprueba(dir: File, puentes: Boolean = false) {
    println("autoprueba: datos en $dir")
    println("nativa de arti: ${Nativo.cargar()}")
    // A fixed passphrase lets later runs on the same folder reopen the store this one created.
    val clave = "abeja rio nube ancla musgo".toCharArray()
    // An existing store in the folder is opened; otherwise a new one is created with the same
    // passphrase.
    val almacen =
        if (AlmacenEscritorio.existe(File(dir.absolutePath))) AlmacenEscritorio.abrir(File(dir.absolutePath), clave)
        else AlmacenEscritorio.estrenar(File(dir.absolutePath), clave)
    println("almacen cifrado: abierto")
    if (puentes) {
        // Instala los puentes incorporados y cuenta sus líneas no vacías.
        val lineas = Puentes.incorporados()
        Puentes.guardar(almacen.storage, lineas)
        val n = lineas.lines().count { it.isNotBlank() }
        println("puentes incorporados: $n lineas")
        println("binario de transportes: ${Puentes.binarioTransportes()}")
    }
    val servicios = ServiciosEscritorio(almacen)
    servicios.arrancar()
    // A 240 s deadline polled every 2 s gives at most about 120 checks; the loop ends early on
    // Online or Failed.
    val plazo = System.currentTimeMillis() + 240_000
    var estado: TorStatus = servicios.estadoTor.value
    while (System.currentTimeMillis() < plazo &&
        estado !is TorStatus.Online && estado !is TorStatus.Failed) {
        Thread.sleep(2000)
        estado = servicios.estadoTor.value
    }
    when (val e = estado) {
        is TorStatus.Online -> println("TOR ONLINE: ${e.onionAddress}")
        is TorStatus.Failed -> println("TOR FALLO: ${e.reason}")
        else -> println("TOR SIN RESPUESTA: $e")
    }
    // The services are closed before exitProcess, which never returns.
    servicios.close()
    exitProcess(if (estado is TorStatus.Online) 0 else 1)
}
