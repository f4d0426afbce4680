package es.cynovex.p2pmsg.storage

/** Identidad de 1.x detectada con `versionDe` de IdentityCodec. */
class IdentidadDeVersionAnterior(
    /** Id viejo (32 hex). */
    val peerIdViejo: String,
) : Exception("La identidad guardada es de PrivChat 1.x y hay que migrarla")
