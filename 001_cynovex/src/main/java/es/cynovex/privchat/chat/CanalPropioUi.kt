/*
 * Immutable view of one owned channel, which Canales.refresh builds with up to 512 recent posts,
 * leaving out header and profile posts.
 */
package es.cynovex.privchat.chat

data class CanalPropioUi(
    val canalId: String,
    val nombre: String,
    val descripcion: String,
    val onion: String?,
    val fondo: String?,
    val foto: ByteArray? = null,
    val etapa: Int = 0,
    val sondeos: Int,
    val bytesServidos: Long,
    val creadoEn: Double,
    val publicaciones: List<PostUi>,
)
