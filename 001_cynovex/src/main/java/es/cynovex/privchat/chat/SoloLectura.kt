package es.cynovex.privchat.chat

/** El grupo [groupId] es de solo lectura. */
class SoloLectura(val groupId: String) :
    IllegalStateException("Solo lectura en el grupo $groupId")
