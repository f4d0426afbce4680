package es.cynovex.p2pmsg.crypto

import java.security.PublicKey

/** Clave pública de firma Ed25519. */
class ClavePublicaEd25519 internal constructor(val jca: PublicKey)
