package es.cynovex.privchat.malla

import es.cynovex.p2pmsg.Registro
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Tubo hacia un nodo de malla conectado por cable USB (puerto serie) en el
 * host. Sirve por igual a nodos con firmware Meshtastic y con MeshCore, y se
 * decide por lo que el nodo hable.
 *
 * En Linux (y macOS) el puerto es un fichero del /dev que se puede leer y
 * escribir directo; primero se pone en bruto con `stty`. En Windows no: solo
 * se abre desde .NET (System.IO.Ports), así que el enlace lo lleva un proceso
 * de PowerShell que abre el puerto y pasa los bytes sin tocarlos. El
 * envoltorio de cada trama lo pone el cable de cada red.
 */
class TuboSerie private constructor(
    /** Puerto de esta malla (como `COM3` o `/dev/ttyACM0`). */
    private val puerto: String,
    private val entrada: InputStream,
    private val salida: OutputStream,
    /** Cierra el puerto y el enlace por debajo. */
    private val cerrarPuerto: () -> Unit,
    private val alMensaje: (ByteArray) -> Unit,
) : TuboMalla {

    companion object {
        private const val TAG = "TuboSerie"

        /** ¿Estamos sobre Windows? */
        private val esWindows: Boolean
            get() = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT)
                .contains("win")

        /**
         * Puertos serie que hay en el sistema, ya ordenados (COM3, COM4, …). En
         * Windows se leen del registro (HKLM\HARDWARE\DEVICEMAP\SERIALCOMM);
         * en Linux y macOS, los dispositivos USB del /dev del tipo que gastan los
         * nodos (ttyACM/ttyUSB/usbmodem/usbserial). Vacío si no se pueden listar.
         */
        fun puertos(): List<String> = runCatching {
            if (esWindows) {
                val p = ProcessBuilder("reg", "query", "HKLM\\HARDWARE\\DEVICEMAP\\SERIALCOMM")
                    .redirectErrorStream(true).start()
                val salida = p.inputStream.bufferedReader().readText()
                p.waitFor()
                // This takes the COM name at the end of each registry line. The numeric sort puts
                // COM10 after COM9, and a name with no number sorts as 0.
                Regex("""\s(COM\d+)\s*$""", RegexOption.MULTILINE)
                    .findAll(salida).map { it.groupValues[1] }.distinct()
                    .sortedBy { it.drop(3).toIntOrNull() ?: 0 }.toList()
            } else {
                // `listFiles` gives null if /dev cannot be read, and that becomes an empty list.
                File("/dev").listFiles { f ->
                    f.name.startsWith("ttyACM") || f.name.startsWith("ttyUSB") ||
                        f.name.startsWith("cu.usbmodem") || f.name.startsWith("cu.usbserial")
                }.orEmpty().map { it.absolutePath }.sorted()
            }
        }.onFailure {
            Registro.w(TAG, "No se pudieron listar los puertos serie: ${it.message}")
        }.getOrDefault(emptyList())

        /** ¿Es la dirección un puerto serie (`COM3` en Windows, `/dev/ttyACM0` en el resto)? */
        fun esPuerto(direccion: String): Boolean {
            // The `COM` prefix is checked without regard to case, but `/dev/` must match exactly.
            val arriba = direccion.uppercase(Locale.ROOT)
            return arriba.startsWith("COM") || direccion.startsWith("/dev/")
        }

        /**
         * Abre el puerto a 115200 baudios, en bruto. En Linux se prepara con
         * `stty` sobre el fichero del /dev; en Windows lo abre un puente de
         * PowerShell. Null si no se pudo abrir.
         */
        fun abrir(puerto: String, alMensaje: (ByteArray) -> Unit): TuboSerie? {
            return runCatching {
                if (esWindows) {
                    val guion = guionPuente(puerto.uppercase(Locale.ROOT))
                    val proceso = ProcessBuilder(
                        "powershell", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                        "-Command", guion,
                    ).redirectError(ProcessBuilder.Redirect.PIPE).start()
                    // Si el puerto no se pudo abrir, PowerShell termina enseguida
                    // y lo cuenta por su salida de error.
                    Thread.sleep(1500)
                    // Only failures within the first 1.5 s are caught here. A later exit shows up
                    // as end of stream in the reader thread.
                    if (!proceso.isAlive) {
                        val aviso = runCatching {
                            proceso.errorStream.bufferedReader().readText()
                        }.getOrDefault("").trim()
                        // The error text is cut to 300 characters to keep the log line short.
                        throw IOException("PowerShell no pudo abrir $puerto: ${aviso.take(300)}")
                    }
                    Registro.i(TAG, "Puerto $puerto abierto (puente PowerShell)")
                    TuboSerie(
                        puerto = puerto,
                        entrada = proceso.inputStream,
                        salida = proceso.outputStream,
                        cerrarPuerto = { runCatching { proceso.outputStream.close() }; runCatching { proceso.destroy() } },
                        alMensaje = alMensaje,
                    )
                } else {
                    // -crtscts: sin control de flujo por hardware, para que la salida
                    // no se quede esperando un CTS.
                    orden("stty", "-F", puerto, "115200", "cs8", "-cstopb", "-parenb",
                        "raw", "-echo", "-echoe", "-echok", "-echoctl", "-echoke",
                        "-hupcl", "clocal", "-crtscts")
                    // Both streams share this one descriptor, so closing the file closes reading
                    // and writing together.
                    val fichero = RandomAccessFile(puerto, "rw")
                    val entrada = FileInputStream(fichero.fd)
                    val salida = FileOutputStream(fichero.fd)
                    Registro.i(TAG, "Puerto $puerto abierto")
                    TuboSerie(
                        puerto = puerto,
                        entrada = entrada,
                        salida = salida,
                        cerrarPuerto = { runCatching { fichero.close() } },
                        alMensaje = alMensaje,
                    )
                }
            }.onFailure {
                Registro.w(TAG, "No se pudo abrir el puerto $puerto: ${it.message}")
            }.getOrNull()
        }

        /**
         * El guion del puente en Windows: abre el puerto a 115200 y pasa los
         * bytes entre el puerto y la entrada/salida estándar sin mirarlos. La
         * entrada estándar se lee de forma asíncrona para no frenar la lectura
         * del puerto. Las líneas se unen con `; ` para pasarlo en una sola orden.
         */
        private fun guionPuente(puerto: String): String = """
            ${'$'}ErrorActionPreference = 'Stop'
            ${'$'}p = New-Object System.IO.Ports.SerialPort '${puerto.replace("'", "''")}', 115200, 'None', 8, 'One'
            ${'$'}p.Handshake = 'None'; ${'$'}p.DtrEnable = ${'$'}true; ${'$'}p.RtsEnable = ${'$'}true
            ${'$'}p.ReadTimeout = 50; ${'$'}p.WriteTimeout = 2000
            ${'$'}p.Open()
            ${'$'}salida = [Console]::OpenStandardOutput()
            ${'$'}entrada = [Console]::OpenStandardInput()
            ${'$'}bufP = New-Object byte[] 4096
            ${'$'}bufE = New-Object byte[] 4096
            ${'$'}tarea = ${'$'}entrada.ReadAsync(${'$'}bufE, 0, 4096)
            while (${'$'}true) {
              ${'$'}ocupado = ${'$'}false
              ${'$'}n = ${'$'}p.BytesToRead
              if (${'$'}n -gt 0) {
                ${'$'}k = ${'$'}p.Read(${'$'}bufP, 0, [Math]::Min(${'$'}n, 4096))
                if (${'$'}k -gt 0) { ${'$'}salida.Write(${'$'}bufP, 0, ${'$'}k); ${'$'}salida.Flush(); ${'$'}ocupado = ${'$'}true }
              }
              if (${'$'}tarea.IsCompleted) {
                ${'$'}k = ${'$'}tarea.Result
                if (${'$'}k -le 0) { break }
                ${'$'}p.Write(${'$'}bufE, 0, ${'$'}k)
                ${'$'}tarea = ${'$'}entrada.ReadAsync(${'$'}bufE, 0, 4096)
                ${'$'}ocupado = ${'$'}true
              }
              if (-not ${'$'}ocupado) { Start-Sleep -Milliseconds 10 }
            }
            ${'$'}p.Close()
        """.trimIndent().replace("\n", "; ").replace("{; ", "{ ").replace("; }", " }")

        /** Lanza una orden de preparación y se asegura de que ha terminado bien. */
        private fun orden(vararg partes: String) {
            val p = ProcessBuilder(*partes).redirectErrorStream(true).start()
            // All output is read before waiting, so the process cannot block on a full pipe.
            val texto = p.inputStream.bufferedReader().readText()
            val codigo = p.waitFor()
            if (codigo != 0) throw IOException("`${partes.joinToString(" ")}` devolvió $codigo: ${texto.trim().take(200)}")
        }
    }

    @Volatile private var abierto = true
    // Si el nodo habla MeshCore; hasta que `detectar` lo compruebe se supone Meshtastic.
    @Volatile private var meshCore = false
    // Mientras `detectar` espera respuesta, recibe también los bytes crudos del cable.
    @Volatile private var sonda: ((ByteArray) -> Unit)? = null

    /** Se llama cuando el hilo lector termina y el puerto queda cerrado. */
    @Volatile var alCerrar: (() -> Unit)? = null

    /** La red que habla el nodo. */
    override val red: RadioMalla.Red get() = if (meshCore) RadioMalla.Red.MESHCORE else RadioMalla.Red.MESHTASTIC

    /**
     * Hilo lector: los bytes llegan tal cual del nodo y se desenvuelven según
     * la red del nodo; cada mensaje se entrega a `alMensaje`.
     */
    init {
        // As a daemon thread it does not keep the JVM running.
        thread(isDaemon = true, name = "malla-serie-lector") {
            val entregar: (ByteArray) -> Unit = { m ->
                runCatching { alMensaje(m) }
                    .onFailure { Registro.w(TAG, "Mensaje del nodo descartado", it) }
            }
            // Un desenvolvedor por red; se usa el de la red del nodo.
            val deMeshtastic = Meshtastic.Cable.Desenvolvedor(entregar)
            val deMeshCore = CableMeshCore.Desenvolvedor(entregar)
            val buf = ByteArray(4096)
            try {
                while (abierto) {
                    val n = entrada.read(buf)
                    if (n < 0) break
                    // A zero-byte read carries nothing to unwrap.
                    if (n == 0) continue
                    // The copy is needed because `buf` is reused on the next read.
                    val b = buf.copyOf(n)
                    // Los bytes pasan también por la sonda de `detectar`, si la hay.
                    sonda?.invoke(b)
                    // Only one unwrapper gets each chunk, picked by the flag as the chunk arrives.
                    // Bytes already fed to one unwrapper are not replayed into the other when
                    // `detectar` switches the flag.
                    if (meshCore) deMeshCore.recibir(b) else deMeshtastic.recibir(b)
                }
            } catch (e: IOException) {
                // Si se cerró desde fuera, el error es esperado y no se avisa.
                if (abierto) Registro.w(TAG, "Puerto $puerto cerrado: ${e.message}")
            } finally {
                // The order matters. The port is marked closed first so `enviar` refuses, then it
                // is closed, and only then is the listener told. `alCerrar` runs on the reader
                // thread, including after an outside `cerrar`.
                abierto = false
                runCatching { cerrarPuerto() }
                alCerrar?.invoke()
            }
        }
    }

    /** Si el puerto sigue abierto. */
    override val activo: Boolean get() = abierto

    /**
     * Envía un mensaje envuelto para la red del nodo. False si el puerto está
     * cerrado o la escritura falla.
     */
    override fun enviar(mensaje: ByteArray): Boolean {
        // A close that races with this check makes the write throw, and that also returns false.
        if (!abierto) return false
        return try {
            // Una escritura a la vez.
            synchronized(salida) {
                salida.write(
                    if (meshCore) CableMeshCore.envolver(mensaje) else Meshtastic.Cable.envolver(mensaje),
                )
                salida.flush()
            }
            true
        } catch (e: IOException) {
            Registro.w(TAG, "No se pudo escribir en $puerto: ${e.message}")
            false
        }
    }

    /** Cierra el puerto. */
    override fun cerrar() {
        // The flag is cleared before closing, so the read error that closing causes is treated as
        // expected and not logged.
        abierto = false
        runCatching { cerrarPuerto() }
    }

    /**
     * Pregunta al nodo si habla MeshCore; si no contesta en `plazoMs`, se queda
     * en Meshtastic.
     */
    fun detectar(plazoMs: Long = 2500): RadioMalla.Red {
        // No question is sent if the node is already MeshCore or the port is closed.
        if (meshCore || !abierto) return red
        // Un nodo MeshCore contesta con una trama que empieza por el código 5.
        val visto = CountDownLatch(1)
        // This uses its own unwrapper, so its buffered state never mixes with the reader's
        // unwrappers.
        val oido = CableMeshCore.Desenvolvedor { t ->
            if (t.isNotEmpty() && t[0] == ClienteMeshCore.RESP_SELF_INFO.toByte()) visto.countDown()
        }
        // The probe is installed before the question is written, so a quick reply is not lost.
        sonda = { oido.recibir(it) }
        try {
            // Pregunta de MeshCore: código 1, siete ceros y el nombre de la app.
            val pregunta = byteArrayOf(ClienteMeshCore.CMD_APP_START, 0, 0, 0, 0, 0, 0, 0) + "privchat".encodeToByteArray()
            synchronized(salida) { salida.write(CableMeshCore.envolver(pregunta)); salida.flush() }
            // On timeout the flag stays false and the node is treated as Meshtastic.
            if (visto.await(plazoMs, TimeUnit.MILLISECONDS)) meshCore = true
        } catch (e: IOException) {
            Registro.w(TAG, "No se pudo preguntar al nodo en $puerto: ${e.message}")
        } finally {
            sonda = null
        }
        Registro.i(TAG, "El nodo de $puerto es ${if (meshCore) "MeshCore" else "Meshtastic"}")
        return red
    }
}
