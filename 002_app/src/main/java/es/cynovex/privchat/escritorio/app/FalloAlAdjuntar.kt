package es.cynovex.privchat.escritorio.app

/** Motivo por el que un fichero no pudo adjuntarse. */
enum class FalloAlAdjuntar { NINGUNO, DEMASIADO_GRANDE }
