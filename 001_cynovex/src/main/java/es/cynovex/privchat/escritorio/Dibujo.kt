package es.cynovex.privchat.escritorio

import es.cynovex.p2pmsg.Registro
import java.io.File
import java.util.concurrent.TimeUnit

/** Como se pinta la ventana.
 *
 *  Se pinta por software (skiko.renderApi = SOFTWARE) si se pidio a mano o si
 *  en Windows alguna tarjeta de pantalla es de una maquina virtual. Si la
 *  propiedad de Skiko o SKIKO_RENDER_API ya vienen puestas por fuera, no se
 *  toca nada. */
object Dibujo {

    /** Que dibujo quedo elegido y por que. Sale por el log. */
    enum class Motivo {
        /** La maquina ya lo pidio por fuera, con la propiedad de Skiko o con
         *  SKIKO_RENDER_API. Mandan esas. */
        DE_FUERA,
        /** Alguien lo dejo pedido a mano aqui. */
        PEDIDO,
        /** Se ha visto una maquina virtual en el sistema; se pinta por
         *  software. */
        MAQUINA_VIRTUAL,
        /** Va por la tarjeta. Lo normal. */
        ACELERADO
    }

    /**
     * Only the presence of this file counts; its content is never read.
     */
    const val FICHERO = "dibujo-software"

    @Volatile var motivo: Motivo = Motivo.ACELERADO
        private set

    /** La carpeta de la ultima llamada a aplicar. */
    @Volatile var carpeta: File? = null
        private set

    /** Las tarjetas de pantalla comunes en maquinas virtuales. */
    val VIRTUALES = listOf(
        "VMware SVGA", "VirtualBox", "Hyper-V", "Parallels",
        "QXL", "Red Hat VirtIO", "Citrix"
    )

    /** ¿Quedo pedido por la preferencia guardada en su carpeta? */
    fun pedido(dir: File): Boolean = File(dir, FICHERO).isFile

    /** Guarda la preferencia. Crea la carpeta si no existe. Un fallo aqui
     *  solo se registra. */
    fun pedir(dir: File, software: Boolean) {
        val marca = File(dir, FICHERO)
        runCatching {
            if (software) {
                dir.mkdirs()
                marca.writeText("")
            } else {
                // Deleting a file that is not there does not throw, so turning the preference off
                // twice is harmless.
                marca.delete()
            }
        }.onFailure { Registro.w("Dibujo", "No se pudo guardar la preferencia de dibujo", it) }
    }

    /** ¿Alguna de las tarjetas es de una maquina virtual?
     *  Mayusculas y minusculas no importan. */
    fun esVirtual(tarjetas: List<String>): Boolean =
        tarjetas.any { tarjeta -> VIRTUALES.any { tarjeta.contains(it, ignoreCase = true) } }

    /** Pura y con prioridades: lo de fuera gana a todo lo demas. */
    fun decidir(
        deFuera: Boolean,
        pedido: Boolean,
        esWindows: Boolean,
        tarjetas: () -> List<String>
    ): Motivo = when {
        deFuera -> Motivo.DE_FUERA
        pedido -> Motivo.PEDIDO
        // Las tarjetas se piden a Windows solo en Windows, y solo una vez.
        esWindows && esVirtual(tarjetas()) -> Motivo.MAQUINA_VIRTUAL
        else -> Motivo.ACELERADO
    }

    /** Decide el dibujo y, si toca, pone la propiedad de Skiko a SOFTWARE.
     *
     *  @param dir carpeta donde se mira la preferencia guardada. */
    fun aplicar(dir: File) {
        carpeta = dir
        // A blank value counts as unset, so an empty SKIKO_RENDER_API does not block the automatic
        // choice.
        val deFuera = !System.getProperty("skiko.renderApi").isNullOrBlank() ||
            !System.getenv("SKIKO_RENDER_API").isNullOrBlank()
        // If os.name is missing it becomes empty, which counts as not Windows.
        val esWindows = System.getProperty("os.name").orEmpty().startsWith("Windows")
        // The lambda runs only when the Windows branch is reached, so reg is never launched when
        // the choice comes from outside or was requested.
        motivo = decidir(deFuera, pedido(dir), esWindows) { tarjetasWindows() }
        if (motivo == Motivo.PEDIDO || motivo == Motivo.MAQUINA_VIRTUAL)
            // Set only for PEDIDO or MAQUINA_VIRTUAL. With DE_FUERA the outside value stays as it
            // is. The property has to be in place before Skiko reads it.
            System.setProperty("skiko.renderApi", "SOFTWARE")
        Registro.i(TAG, "Dibujo: $motivo")
    }

    /** Los nombres de las tarjetas, leidos del registro de Windows. */
    internal fun tarjetasWindows(): List<String> = runCatching {
        val proceso = ProcessBuilder(
            "reg", "query",
            "HKLM\\SYSTEM\\CurrentControlSet\\Control\\Class\\{4d36e968-e325-11ce-bfc1-08002be10318}",
            "/s", "/v", "DriverDesc"
        ).redirectErrorStream(true).start()
        // The output is read on its own thread while waiting, so a full pipe never stalls reg.
        val salida = StringBuilder()
        val lector = Thread {
            runCatching { salida.append(proceso.inputStream.reader(Charsets.UTF_8).readText()) }
        }.apply { isDaemon = true; start() }
        // Waits three seconds at most. On a timeout the process is killed and no cards are
        // returned, which ends in ACELERADO.
        if (!proceso.waitFor(3, TimeUnit.SECONDS)) {
            proceso.destroyForcibly()
            emptyList()
        } else {
            lector.join()
            leerDriverDesc(salida.toString())
        }
    }.onFailure { Registro.w(TAG, "No se pudieron leer las tarjetas graficas", it) }
        .getOrDefault(emptyList())

    /** Saca los DriverDesc de la salida de reg query. Aparte para poder
     *  probarla sin lanzar reg. */
    internal fun leerDriverDesc(salida: String): List<String> = salida.lineSequence()
        .map { it.trim() }
        .filter { it.startsWith("DriverDesc") }
        .mapNotNull { linea ->
            val i = linea.indexOf("REG_SZ")
            // "DriverDesc    REG_SZ    VMware SVGA 3D" gives "VMware SVGA 3D". Lines without
            // REG_SZ or with an empty value are dropped.
            if (i < 0) null else linea.substring(i + "REG_SZ".length).trim().takeIf { it.isNotEmpty() }
        }
        .toList()

    private const val TAG = "Dibujo"
    private const val PROPIEDAD = "skiko.renderApi"
    private const val VARIABLE = "SKIKO_RENDER_API"
}
