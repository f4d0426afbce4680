package es.cynovex.privchat.agenda

/**
 * Las zonas horarias que conoce el aparato donde corre el núcleo:
 * [zonaDelAparato] da la zona del sistema y [desfaseDeZona] su desfase.
 */
internal object ZonasDelSistema : Zonas {
    /**
     * Each call goes back to the system; nothing is cached here.
     */
    override fun delAparato(): String = zonaDelAparato()
    override fun desfase(zona: String, instante: Long): Int = desfaseDeZona(zona, instante)
}
