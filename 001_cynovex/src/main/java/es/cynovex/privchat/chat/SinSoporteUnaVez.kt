package es.cynovex.privchat.chat

/** El peer no ha enseñado FLAG_UNAVEZ. */
class SinSoporteUnaVez(val peerId: String) :
    IllegalStateException("$peerId no ha enseñado FLAG_UNAVEZ")
