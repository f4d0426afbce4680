package es.cynovex.privchat.escritorio.app

/**
 * Qué fue lo ÚLTIMO que usó el usuario: las pestañas de chats o la agenda. Global de sesión.
 */
object UltimaPestana {
    /** true = última usada fue la agenda; false = una pestaña de chats. */
    var agenda: Boolean = false
}
