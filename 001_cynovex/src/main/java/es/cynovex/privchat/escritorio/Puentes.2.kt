package es.cynovex.privchat.escritorio

/**
 * File-private, so it coexists with the same constant in PuentesJvm.kt.
 */
private const val TAG = "Puentes"
