package es.cynovex.p2pmsg.storage

/** El [Sellado] no pudo abrir un blob: clave equivocada o datos alterados. */
class VaultUnavailableException(mensaje: String, causa: Throwable) : Exception(mensaje, causa)
