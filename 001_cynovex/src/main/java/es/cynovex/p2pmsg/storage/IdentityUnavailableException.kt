package es.cynovex.p2pmsg.storage

/** La identidad o las prekeys existen pero no se pueden abrir; no hay que regenerarlas. */
class IdentityUnavailableException(mensaje: String, causa: Throwable? = null) : Exception(mensaje, causa)
