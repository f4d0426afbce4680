package es.cynovex.privchat.escritorio.app

import es.cynovex.p2pmsg.Registro
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine
import kotlin.concurrent.thread

/**
 * Micrófono de escritorio → nota de voz: captura 16 kHz mono s16le, parte en tramas de 20 ms
 * y las codifica a Opus en un hilo propio, empaquetadas en un MuxerOgg.
 */
object Microfono {
    private var linea: TargetDataLine? = null
    private var hilo: Thread? = null
    private var muxer: MuxerOgg? = null

    /**
     * Volatile because the capture thread writes it and milisegundos() reads it from another
     * thread.
     */
    @Volatile private var ms = 0

    /** ¿Hay micrófono utilizable? (JVM sin micro, como un CI, devuelve false) */
    val disponible: Boolean by lazy {
        runCatching { AudioSystem.isLineSupported(DataLine.Info(TargetDataLine::class.java, FORMATO_MICRO)) }
            .getOrDefault(false)
    }

    /** La JVM no tiene diálogo de permiso del sistema: con micro disponible se asume concedido. */
    suspend fun permiso(): Boolean = disponible

    /** Abre el micro y arranca la codificación. false si no hay micro, está ocupado o falla el Opus. */
    fun empezar(): Boolean {
        // Closes any previous capture first, so a second start never leaves an old line or thread
        // running.
        cancelar()
        return runCatching {
            val l = AudioSystem.getTargetDataLine(FORMATO_MICRO)
            l.open(FORMATO_MICRO, 6_400) // ~200 ms de buffer de captura
            l.start()
            val codificador = OpusEncoder(16_000, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
                setBitrate(12_000)
                setSignalType(OpusSignal.OPUS_SIGNAL_VOICE)
            }
            val m = MuxerOgg(canales = 1, tasaEntrada = 16_000)
            linea = l
            muxer = m
            ms = 0
            hilo = thread(name = "privchat-micro", isDaemon = true) {
                val trama = ByteArray(16_000 * 2 * 20 / 1000) // 640 bytes = 320 muestras s16le
                val muestras = ShortArray(MUESTRAS_TRAMA)
                val salida = ByteArray(1500)
                while (true) {
                    var leidos = 0
                    // Partial reads are accumulated because the encoder needs exactly 320 samples
                    // (one 20 ms frame) per call.
                    while (leidos < trama.size) {
                        val n = l.read(trama, leidos, trama.size - leidos)
                        if (n <= 0) return@thread // línea cerrada (parar/cancelar)
                        leidos += n
                    }
                    for (i in muestras.indices) {
                        // Little-endian: the low byte is masked with 0xFF to avoid sign extension,
                        // and the high byte carries the sign, e.g. 0x00, 0xFF gives -256.
                        muestras[i] = ((trama[i * 2].toInt() and 0xFF) or (trama[i * 2 + 1].toInt() shl 8)).toShort()
                    }
                    val n = codificador.encode(muestras, 0, MUESTRAS_TRAMA, salida, 0, salida.size)
                    // The copy is needed because salida is reused for the next frame; the lock
                    // matches the one parar() takes before closing the muxer.
                    if (n > 0) synchronized(m) { m.paquete(salida.copyOf(n)) }
                    ms += 20
                }
            }
            true
        }.onFailure { Registro.w("AudioJvm", "No se pudo abrir el micro", it) }.getOrDefault(false)
    }

    fun milisegundos(): Int = ms

    /** Para y devuelve el audio/ogg, o null si no se capturó nada utilizable. */
    fun parar(): ByteArray? {
        val m = muxer ?: return null
        cerrarLinea()
        muxer = null
        return synchronized(m) { if (m.paquetes == 0) null else m.cerrar() }
    }

    fun cancelar() {
        cerrarLinea()
        muxer = null
    }

    private fun cerrarLinea() {
        linea?.let {
            runCatching { it.stop() }
            runCatching { it.close() } // el read() bloqueado vuelve en -1 y el hilo termina
        }
        linea = null
        // The join is bounded to one second so stopping never hangs on a stuck read.
        hilo?.join(1_000)
        hilo = null
    }
}
