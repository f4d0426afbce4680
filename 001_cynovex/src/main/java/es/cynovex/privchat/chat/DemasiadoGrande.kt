package es.cynovex.privchat.chat

/**
 * Excede el techo de tamaño en bytes.
 */
class DemasiadoGrande(val bytes: Long, val techoBytes: Long) :
    IllegalStateException("$bytes B por encima del techo de $techoBytes B")
