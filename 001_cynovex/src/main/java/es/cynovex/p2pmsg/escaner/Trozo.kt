package es.cynovex.p2pmsg.escaner

/**
 * Un campo decodificado: su longitud declarada y una función *diferida* que devuelve sus bytes.
 */
class Trozo(val largo: Long, val datos: () -> ByteArray)
