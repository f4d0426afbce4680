package es.cynovex.p2pmsg.comun

/**
 * La ventana no tiene todos los bytes que se le piden.
 */
class FaltanBytes(mensaje: String = "faltan bytes") : RuntimeException(mensaje)
