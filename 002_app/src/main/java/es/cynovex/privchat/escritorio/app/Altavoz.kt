package es.cynovex.privchat.escritorio.app

import es.cynovex.p2pmsg.Registro
import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.ByteArrayOutputStream
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip

/** Reproduce por los altavoces las notas de voz. El Ogg/Opus se decodifica con Concentus y el PCM
 *  resultante se entrega a `javax.sound`. */
object Altavoz {

    val disponible = true

    private var clip: Clip? = null

    /**
     * Prepara el audio para reproducirse. [bytes] es el Ogg/Opus de la nota. Devuelve si quedó
     * cargado. Decodifica el audio entero.
     */
    fun cargar(bytes: ByteArray): Boolean {
        // The previous note is closed first, so a failed load leaves nothing to play rather than
        // the old note.
        clip?.close()
        clip = null
        if (!LectorOgg.esOggOpus(bytes)) return false
        return try {
            val paquetes = LectorOgg.paquetes(bytes) ?: return false
            val (canales, preSkip) = LectorOgg.cabecera(paquetes[0]) ?: return false
            // Only mono or stereo is accepted, because the sample buffer and AudioFormat are sized
            // by this channel count.
            if (canales !in 1..2) return false
            val decodificador = OpusDecoder(48000, canales)
            val pcm = ByteArrayOutputStream()
            // Un paquete de Opus trae hasta 120 ms; 5760 muestras por canal cubre ese techo.
            val muestras = ShortArray(5760 * canales)
            // El primero es la cabecera (OpusHead) y el segundo las etiquetas (OpusTags): no son audio.
            paquetes.drop(2).forEach { paquete ->
                if (paquete.isEmpty()) return@forEach
                // n is samples per channel, written interleaved. At 48 kHz, the 5760 cap is one
                // 120 ms packet.
                val n = decodificador.decode(paquete, 0, paquete.size, muestras, 0, 5760, false)
                repeat(n * canales) { i ->
                    val muestra = muestras[i].toInt()
                    pcm.write(muestra and 0xff)            // little-endian, 16 bits con signo
                    pcm.write((muestra shr 8) and 0xff)
                }
            }
            val datos = pcm.toByteArray()
            // Se recorta el pre-skip que indica la cabecera.
            val saltar = (preSkip * canales * 2).coerceAtMost(datos.size)
            if (datos.size - saltar <= 0) return false
            val formato = AudioFormat(48000F, 16, canales, true, false)
            clip = AudioSystem.getClip().apply {
                open(formato, datos, saltar, datos.size - saltar)
            }
            true
        } catch (t: Throwable) {
            // Any decode or line error ends here: it is logged, and clip stays null.
            Registro.w("AudioJvm", "No se pudo preparar la nota", t)
            false
        }
    }

    /** Arranca o retoma desde donde quedó; si había terminado, vuelve al principio. */
    fun reanudar() {
        clip?.let {
            if (it.framePosition >= it.frameLength) it.framePosition = 0
            it.start()
        }
    }

    fun pausar() { clip?.stop() }

    fun sonando(): Boolean = clip?.isRunning == true

    /**
     * With no clip loaded, both position and duration read 0.
     */
    fun posicionMs(): Int = ((clip?.microsecondPosition ?: 0L) / 1000L).toInt()
    fun duracionMs(): Int = ((clip?.microsecondLength ?: 0L) / 1000L).toInt()
}
