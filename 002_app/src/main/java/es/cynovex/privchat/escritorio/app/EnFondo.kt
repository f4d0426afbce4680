package es.cynovex.privchat.escritorio.app

/** Ejecuta el bloque absorbiendo cualquier error que lance. */
internal fun enFondo(bloque: () -> Unit) {
    // Catches any Throwable, Errors included, and drops the Result, so nothing reaches the caller.
    runCatching(bloque)
}
