package es.cynovex.p2pmsg.escaner

/**
 * Una página lista para entrar al PDF, sin tener sus bytes en memoria: aquí van
 * las dimensiones, el tamaño y quién reparte los bytes cuando hagan falta.
 */
class PaginaPdf(
    /** En píxeles. */
    val ancho: Int,
    val alto: Int,
    /** Número de componentes de color del JPEG. */
    val componentes: Int,
    /** La longitud exacta de los bytes de la página. */
    val bytes: Long,
    /** El JPEG de la página. Puede volver a llamarse. */
    val leer: () -> ByteArray,
) {
    companion object {
        /** Una página que ya es JPEG: los bytes entran al PDF tal cual. */
        fun deJpeg(jpeg: ByteArray): PaginaPdf {
            // Width, height and component count come from the JPEG header. Input that Jpeg.info
            // cannot parse is rejected.
            val i = Jpeg.info(jpeg) ?: throw IllegalArgumentException("no es un JPEG")
            // Every call returns the same array, so readers must not modify it.
            return PaginaPdf(i.ancho, i.alto, i.componentes, jpeg.size.toLong()) { jpeg }
        }
    }
}
