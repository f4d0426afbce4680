package es.cynovex.privchat.chat

/** Sin permiso para la operación en el grupo [groupId]. */
class SinPermiso(val groupId: String) :
    IllegalStateException("Sin permiso en el grupo $groupId")
