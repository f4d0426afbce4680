package es.cynovex.privchat.escritorio.app

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import kotlin.system.exitProcess

/**
 * Prueba de medios: genera una nota de voz Opus/Ogg con un tono, la pasa por
 * el altavoz y reproduce un mp4 con JavaFX a través de [ServidorLocal].
 * Sale con 0 si el vídeo queda listo y con 1 si no.
 */
object ProbarMedios {
    @JvmStatic
    fun main(args: Array<String>) {
        val arg = args.firstOrNull() ?: error("uso: ProbarMedios <video.mp4>")
        val bytesVideo = File(arg).readBytes()

        val codificador = io.github.jaredmdobson.concentus.OpusEncoder(
            16_000, 1, io.github.jaredmdobson.concentus.OpusApplication.OPUS_APPLICATION_VOIP,
        )
        val muxer = MuxerOgg()
        // Una trama de 20 ms de un tono de 440 Hz.
        val tono = ShortArray(16_000 * 20 / 1000) { i ->
            (8_000 * kotlin.math.sin(2 * Math.PI * 440 * i / 16_000)).toInt().toShort()
        }
        val salida = ByteArray(1500)
        // 50 frames of 20 ms give a one-second note.
        repeat(50) {
            // encode returns the packet length, so copyOf keeps only the bytes written into the
            // 1500-byte buffer.
            muxer.paquete(salida.copyOf(codificador.encode(tono, 0, tono.size, salida, 0, salida.size)))
        }
        val nota = muxer.cerrar()
        println("nota de voz: ${duracionNotaMs(nota)} ms, altavoz=${Altavoz.cargar(nota)}")
        println("javafx=$javaFxListo")

        val (clave, url) = ServidorLocal.publicar(bytesVideo, "prueba.mp4")
        val listo = CountDownLatch(1)
        var resultado = "sin respuesta"
        // The player is created on the JavaFX thread; the ready or error callback releases the
        // latch.
        Platform.runLater {
            val reproductor = MediaPlayer(Media(url))
            reproductor.setOnReady {
                resultado = "video listo, ${reproductor.media.duration.toMillis().toInt()} ms"
                listo.countDown()
            }
            reproductor.setOnError {
                resultado = "ERROR ${reproductor.error?.message}"
                listo.countDown()
            }
        }
        // After 20 s without a callback the result stays "sin respuesta", and the video is still
        // withdrawn.
        listo.await(20, TimeUnit.SECONDS)
        ServidorLocal.retirar(clave)
        println(resultado)

        exitProcess(if (resultado.startsWith("video listo")) 0 else 1)
    }
}
