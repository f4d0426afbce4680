package es.cynovex.p2pmsg.comun

/**
 * Ejecuta [bloque] con [cerrojo] tomado y lo suelta siempre al terminar.
 */
inline fun <T> bloqueado(cerrojo: Cerrojo, bloque: () -> T): T {
    // Taken outside try, so a failing tomar never reaches soltar.
    cerrojo.tomar()
    try {
        return bloque()
    } finally {
        cerrojo.soltar()
    }
}

/** Forma de extensión de [bloqueado]: `cerrojo.bloqueado { ... }`. */
@JvmName("bloqueadoCon")
inline fun <T> Cerrojo.bloqueado(bloque: () -> T): T = bloqueado(this, bloque)
