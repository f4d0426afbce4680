package es.cynovex.privchat.escritorio

import es.cynovex.p2pmsg.Registro
import java.io.File

private const val TAG = "CamaraNativa"

/**
 * La camara real del ordenador, a traves del puente nativo.
 *
 * Si la nativa no esta o no carga, [cargar] devuelve false en vez de romper: no hay webcam.
 */
object CamaraNativa : FronteraCamara {

    /**
     * null means no load has been tried yet. true or false is the cached outcome.
     */
    @Volatile private var estado: Boolean? = null

    /** El nombre del puente en esta plataforma. */
    fun nombre(): String = when (Rutas.Sistema.actual()) {
        Rutas.Sistema.WINDOWS -> "privchat_camara.dll"
        Rutas.Sistema.MAC -> "libprivchat_camara.dylib"
        Rutas.Sistema.LINUX -> "libprivchat_camara.so"
    }

    /**
     * Carga el puente si existe. Cachea el resultado, tambien el fallo: se busca una sola vez.
     */
    @Synchronized
    fun cargar(): Boolean {
        estado?.let { return it }
        val nombre = nombre()
        // The first candidate that exists as a file is used, and the others are not tried.
        val ruta = Nativo.candidatos(nombre).firstOrNull(File::isFile)
        if (ruta == null) {
            Registro.i(TAG, "No hay $nombre para ${Nativo.plataforma()}: sin webcam")
            estado = false
            return false
        }
        // System.load needs an absolute path. runCatching also catches UnsatisfiedLinkError, so a
        // broken library gives false.
        val ok = runCatching { System.load(ruta.canonicalFile.absolutePath) }
            .onFailure { Registro.w(TAG, "No se pudo cargar ${ruta.absolutePath}", it) }
            .isSuccess
        estado = ok
        return ok
    }

    override external fun listar(): Array<String>?
    override external fun abrir(indice: Int): Long
    override external fun ancho(handle: Long): Int
    override external fun alto(handle: Long): Int
    override external fun cuadro(handle: Long, destino: ByteArray): Int
    override external fun cerrar(handle: Long)
}
