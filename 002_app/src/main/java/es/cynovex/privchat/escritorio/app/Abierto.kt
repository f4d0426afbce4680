package es.cynovex.privchat.escritorio.app

/** Chat abierto: 1:1, grupo o canal (propio o ajeno). */
internal sealed interface Abierto {
    data class Persona(val peerId: String) : Abierto
    data class Grupo(val groupId: String) : Abierto
    /**
     * Own and foreign channels never compare equal, even with matching ids.
     */
    data class CanalMio(val canalId: String) : Abierto
    data class CanalAjeno(val canalId: String) : Abierto
}
