package es.cynovex.p2pmsg.crypto

import java.security.PrivateKey

/** Clave privada Ed25519 respaldada por JCA. */
class ClavePrivadaEd25519(val jca: PrivateKey)
