package es.cynovex.p2pmsg.crypto

import java.security.PrivateKey

/** Clave privada de acuerdo de claves X25519. */
class ClavePrivadaX25519 internal constructor(val jca: PrivateKey)
