package es.cynovex.privchat.chat

/** Una suscripción a un canal, tal como la muestra la UI. */
data class SuscripcionUi(
    val canalId: String,
    val nombre: String,
    val nombreOficial: String,
    val descripcion: String,
    val sondeoFondo: Boolean,
    val ephemeralTtl: Int?,
    val fondo: String?,
    val foto: ByteArray? = null,
    val creadoEn: Double,
    val bytesRecibidos: Long,
    val ultimoOk: Double?,
    val inalcanzable: Boolean,
    val historiaRecortada: Boolean,
    val claveCaducada: Boolean = false,
    val versionAnterior: Boolean = false,
    /** Contador de entradas no leídas. */
    val unread: Int,
    val posts: List<PostUi>,
)
