package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.protocol.Grupo

// Grupo para la UI. estado: "invitado" (pendiente de aceptar) | "activo" (dentro) | otros.
data class GrupoUi(val groupId: String,
                   val caducado: Boolean = false,
                   val nombre: String,
                   val nombreOficial: String, val soyAdmin: Boolean,
                   val estado: String, val adminPeerId: String,
                   val adminNombre: String?,
                   val foto: ByteArray? = null,
                   val pendientes: Int = 0,
                   // Modo solo lectura: cierra escribir, encuestar, reaccionar y
                   // editar. Por defecto el grupo es abierto.
                   val soloLectura: Boolean = false,
                   // Sin estar en la lista no se puede escribir.
                   val enLista: Boolean, val miembros: List<MiembroGrupoUi>,
                   val lastMessage: String?, val unread: Int = 0,
                   val ephemeralTtl: Int?,
                   val fondo: String? = null,
                   val bytesEnviados: Long = 0L,
                   val soyModerador: Boolean = false,
                   // Bits que cierran acciones a quien no es admin ni moderador:
                   // 1 escribir, 2 encuestar, 4 reaccionar, 8 editar.
                   val permisos: Int = 0,
                   val mencionesSinLeer: Int = 0,
                   val conectados: Int = 0,
                   val huecos: Int = 0,
                   val grande: Boolean = false) {
    /**
     * Only the exact state "invitado" counts as pending.
     */
    val pendienteAceptar: Boolean get() = estado == "invitado"
    // Puedes escribir mientras estés activo y en la lista.
    val puedoEscribir: Boolean get() = estado == "activo" && enLista
    /**
     * Invited members and those in any other state are not counted.
     */
    val miembrosActivos: Int get() = miembros.count { it.estado == "activo" }
    // Miembros activos con nombre conocido.
    val companeros: Int get() = miembros.count { it.estado == "activo" && it.nombre != null }
    // Admin y moderador pueden todo; los demás solo lo que no cierren los permisos.
    val soyPrivilegiado: Boolean get() = soyAdmin || soyModerador
    /**
     * A set bit in permisos closes that action, but only to non-privileged users. With permisos =
     * 5 (1 + 4), abierto(1) and abierto(4) are false for a plain member, while abierto(2) is true.
     */
    private fun abierto(bit: Int) = soyPrivilegiado || (permisos and bit) == 0
    /**
     * Read-only mode, or not being active and on the list, closes the action even to admin and
     * moderators. The permission bit only matters after those pass.
     */
    val puedoEscribirTexto: Boolean get() = puedoEscribir && !soloLectura && abierto(Grupo.PERMISO_ESCRIBIR)
    val puedoEncuestar: Boolean get() = puedoEscribir && !soloLectura && abierto(Grupo.PERMISO_ENCUESTAS)
    val puedoReaccionar: Boolean get() = puedoEscribir && !soloLectura && abierto(Grupo.PERMISO_REACCIONAR)
    val puedoEditar: Boolean get() = puedoEscribir && !soloLectura && abierto(Grupo.PERMISO_EDITAR)
    // Escritura cerrada por los permisos (no por el modo solo lectura).
    val escribirCerrado: Boolean get() = !soloLectura && !abierto(Grupo.PERMISO_ESCRIBIR)
}
