package es.cynovex.privchat.escritorio.app

/**
 * Qué fue lo ÚLTIMO que usó el usuario: el agente o la agenda. Global de sesión.
 */
object UltimaPestana {
    /** true = última usada fue la agenda; false = la Preguntadera. */
    var agenda: Boolean = false
}
