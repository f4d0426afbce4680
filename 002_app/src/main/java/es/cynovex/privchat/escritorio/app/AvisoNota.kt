package es.cynovex.privchat.escritorio.app

/** Avisos posibles al grabar una nota de voz. */
enum class AvisoNota {
    /** Sin permiso. */
    SIN_PERMISO,
    /** Fallo genérico. */
    FALLO,
    /** La nota es demasiado corta. */
    CORTA
}
