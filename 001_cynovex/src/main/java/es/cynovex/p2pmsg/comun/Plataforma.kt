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
