package es.cynovex.privchat.escritorio.app

import es.cynovex.privchat.chat.GrupoUi

/**
 * Qué puede hacer uno con un mensaje de grupo, leído de las banderas del propio [GrupoUi]
 * (solo lectura, bits de permisos, admin o moderador). Sin grupo conocido no se concede nada
 * propio de un grupo.
 */
object Permisos {

    /** Reaccionar en el grupo. */
    fun puedeReaccionar(grupo: GrupoUi?): Boolean = grupo?.puedoReaccionar == true

    /** Editar lo propio en el grupo. */
    fun puedeEditar(grupo: GrupoUi?): Boolean = grupo?.puedoEditar == true

    /**
     * Eliminar para todos. Sin grupo (un chat 1-a-1) solo lo [propio]; en un grupo, lo propio
     * si se puede editar y lo ajeno solo siendo admin o moderador con el grupo activo.
     */
    fun puedeEliminarParaTodos(grupo: GrupoUi?, propio: Boolean): Boolean = when {
        grupo == null -> propio
        propio -> grupo.puedoEditar
        else -> grupo.soyPrivilegiado && grupo.puedoEscribir
    }
}
