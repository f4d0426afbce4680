package es.cynovex.p2pmsg.transport

/**
 * Una manera de descubrir quién está cerca y de abrir un canal con él.
 */
interface MedioCerca {
    val nombre: String

    /**
     * Activa el medio.
     * - [anuncios]: los datos a anunciar en el medio.
     * - [alVer]: llamado por cada anuncio visto con (id anunciado, abridor). El abridor conecta un canal, o da null si no lo consigue.
     * - [alEntrante]: llamado con el canal de un entrante.
     */
    fun activar(
        anuncios: () -> List<ByteArray>,
        alVer: (id: ByteArray, abrir: () -> CanalCerca?) -> Unit,
        alEntrante: (CanalCerca) -> Unit,
    )

    /**
     * Turns off what activar started for this medium.
     */
    fun desactivar()
}
