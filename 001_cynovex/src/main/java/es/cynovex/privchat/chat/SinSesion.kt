package es.cynovex.privchat.chat

/** No hay sesión con ese peer. */
class SinSesion(val peerId: String) : IllegalStateException("No hay sesión con $peerId")
