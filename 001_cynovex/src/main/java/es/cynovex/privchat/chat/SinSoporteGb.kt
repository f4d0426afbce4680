package es.cynovex.privchat.chat

/** El peer no ha enseñado FLAG_GB. */
class SinSoporteGb(val peerId: String, val topeBytes: Long) :
    IllegalStateException("$peerId no ha enseñado FLAG_GB")
