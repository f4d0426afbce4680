package es.cynovex.privchat.escritorio

/**
 * File-private, so it can share the name TAG with Rutas.kt.
 */
private const val TAG = "Escritorio"
