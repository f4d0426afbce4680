package es.cynovex.p2pmsg.storage

/** El blob guardado no se puede leer: cabecera, versión, talla o número de campos inválidos. */
class CorruptIdentityException(mensaje: String, causa: Throwable? = null) : Exception(mensaje, causa)
