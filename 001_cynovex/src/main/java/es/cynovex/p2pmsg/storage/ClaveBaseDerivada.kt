package es.cynovex.p2pmsg.storage

/**
 * El puente de migración de la clave de la base.
 *
 * Una base cifrada con la clave CRUDA no abre con la clave DERIVADA. Al abrir se prueban las dos: primero
 * la cruda; si abre, la base se migra al vuelo a la derivada (`PRAGMA rekey`). Si la cruda no es la clave
 * de la base, se abre con la derivada.
 */
internal object ClaveBaseDerivada {

    /**
     * `true` si el error (o alguna de sus causas, hasta 8 niveles) es el de una clave que no abre la base:
     * se decide por el texto del mensaje, "file is not a database".
     */
    fun esClaveQueNoAbre(e: Throwable): Boolean {
        var actual: Throwable? = e
        var saltos = 0
        // The 8-level limit stops a cyclic cause chain from looping forever.
        while (actual != null && saltos < 8) {
            if (actual.message?.contains("file is not a database", ignoreCase = true) == true) return true
            actual = actual.cause
            saltos++
        }
        return false
    }

    /**
     * Abre la base con [cruda]; si abre, la migra (`PRAGMA rekey`) a [derivada]. Si la cruda no abre la
     * base, la abre con [derivada]. Cualquier otro fallo se propaga tal cual.
     *
     * Devuelve la base abierta y si se migró.
     */
    fun abrirMigrando(
        derivada: CharArray,
        cruda: CharArray,
        abrir: (CharArray) -> Almacen,
    ): Pair<Almacen, Boolean> {
        return try {
            val almacen = abrirYComprobar(abrir, cruda)
            // A rekey failure also reaches the catch, and it retries with the derived key only if
            // its message matches a key that does not open.
            try {
                almacen.cambiarPassphrase(derivada) // rekey a la clave derivada
            } catch (e: Exception) {
                runCatching { almacen.cerrar() }
                throw e
            }
            almacen to true
        } catch (e: Exception) {
            // I/O, lock and other errors propagate unchanged. Only a wrong raw key leads to the
            // second attempt.
            if (!esClaveQueNoAbre(e)) throw e
            abrirYComprobar(abrir, derivada) to false
        }
    }

    /**
     * Abre con la clave y lee el esquema, para que una clave equivocada falle aquí. Si falla, cierra la
     * base antes de propagar el error.
     */
    private fun abrirYComprobar(abrir: (CharArray) -> Almacen, passphrase: CharArray): Almacen {
        val almacen = abrir(passphrase)
        return try {
            tocarElEsquema(almacen)
            almacen
        } catch (e: Exception) {
            runCatching { almacen.cerrar() }
            throw e
        }
    }

    private fun tocarElEsquema(almacen: Almacen) {
        // primera() forces a page to be read, which is where a wrong key shows up.
        almacen.consultar("SELECT count(*) FROM sqlite_master").use { it.primera() }
    }
}
