package es.cynovex.privchat.escritorio

import es.cynovex.p2pmsg.Registro

private const val TAG = "Camara"

/** Una camara abierta. */
class Camara private constructor(
    private val handle: Long,
    val ancho: Int,
    val alto: Int,
    private val frontera: FronteraCamara,
) : AutoCloseable {

    /** Buffer RGB24 y el [Cuadro] que lo cede de vuelta: una sola asignacion por camara, no por cuadro. */
    private val bytes = ByteArray(ancho * alto * 3)
    /**
     * The same Cuadro instance is returned on every successful call, so no per-frame allocation is
     * made.
     */
    private val cuadro = Cuadro(bytes, ancho, alto)

    @Volatile private var muerta = false
    @Volatile private var cerrada = false

    /**
     * El siguiente cuadro, o `null` si no hay uno nuevo todavia o la camara ha caido.
     * Una caida se registra una vez y no lanza.
     */
    fun siguiente(): Cuadro? {
        if (muerta || cerrada) return null
        // The bridge returns bytes written: a full buffer (640x480 gives 921600) is a frame, 0
        // means nothing new yet, and any other count marks the camera dead for good.
        return when (val n = frontera.cuadro(handle, bytes)) {
            bytes.size -> cuadro
            0 -> null
            else -> {
                Registro.w(TAG, "La camara dejo de dar cuadros ($n)")
                muerta = true
                null
            }
        }
    }

    override fun close() {
        // Repeated closes do nothing, so the handle is released at most once.
        if (cerrada) return
        cerrada = true
        runCatching { frontera.cerrar(handle) }
            .onFailure { Registro.w(TAG, "La camara no cerro limpia", it) }
    }

    /** Un dispositivo de video que el sistema ofrece. */
    data class Dispositivo(val indice: Int, val nombre: String)

    enum class Fallo { SIN_CAMARA, NO_SE_ABRE, SIN_FLUJO, SIN_NATIVA }

    companion object {
        /**
         * Las camaras que el sistema ofrece, sin abrir ninguna.
         * Vacio si no hay puente nativo o ningun dispositivo.
         */
        fun disponibles(frontera: FronteraCamara? = null): List<Dispositivo> {
            // An injected frontera wins; otherwise the native one, and without it there are no
            // devices.
            val camara = frontera ?: real() ?: return emptyList()
            return runCatching { camara.listar() }
                .onFailure { Registro.w(TAG, "No se pudieron listar las camaras", it) }
                .getOrNull()
                .orEmpty()
                .mapNotNull { linea ->
                    val partes = linea.split('\t', limit = 2)
                    // Each line is "index<TAB>name". Lines without a numeric index are dropped,
                    // and a blank name becomes "#index", so "2\t" gives Dispositivo(2, "#2").
                    val indice = partes.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
                    Dispositivo(indice, partes.getOrNull(1).orEmpty().ifBlank { "#$indice" })
                }
        }

        /**
         * Abre la camara [indice] (ver [disponibles]).
         * @param frontera null usa la nativa.
         */
        fun abrir(indice: Int, frontera: FronteraCamara? = null): Result<Camara> {
            val camara = frontera ?: real() ?: return Result.failure(NoHayCamara(Fallo.SIN_NATIVA))
            val handle = runCatching { camara.abrir(indice) }
                .onFailure { Registro.w(TAG, "La camara $indice no abrio", it) }
                .getOrElse { return Result.failure(NoHayCamara(Fallo.NO_SE_ABRE)) }

            // A handle of 0 or less is an error code; 0 falls into NO_SE_ABRE.
            if (handle <= 0L) {
                // Codigos de la nativa: -1 sin camara, -3 sin flujo; cualquier otro, no se abre.
                val fallo = when (handle.toInt()) {
                    -1 -> Fallo.SIN_CAMARA
                    -3 -> Fallo.SIN_FLUJO
                    else -> Fallo.NO_SE_ABRE
                }
                return Result.failure(NoHayCamara(fallo))
            }

            val ancho = camara.ancho(handle)
            val alto = camara.alto(handle)
            if (ancho <= 0 || alto <= 0) {
                // The handle is closed here because no Camara owns it yet.
                runCatching { camara.cerrar(handle) }
                return Result.failure(NoHayCamara(Fallo.SIN_FLUJO))
            }
            Registro.i(TAG, "Camara $indice abierta a ${ancho}x$alto")
            return Result.success(Camara(handle, ancho, alto, camara))
        }

        /** El puente real, solo si la nativa de esta plataforma carga. */
        private fun real(): FronteraCamara? =
            CamaraNativa.takeIf { it.cargar() }
    }
}
