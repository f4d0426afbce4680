package es.cynovex.p2pmsg.protocol

/** Fallo al leer o abrir un sobre: versión, longitud, clave o cabecera sellada. */
class EnvelopeError(message: String, cause: Throwable? = null) : Exception(message, cause)
