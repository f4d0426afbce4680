package es.cynovex.p2pmsg.comun

/** Base64 estándar (alfabeto `+/`) con relleno. */
object Base64Estandar
    : CodecBase64(alfabeto = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", relleno = true)
