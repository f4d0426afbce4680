package es.cynovex.p2pmsg.comun

/** Base64 URL-safe (alfabeto `-_`) SIN relleno. */
object Base64Url
    : CodecBase64(alfabeto = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_", relleno = false)
