package es.cynovex.privchat.escritorio.app

/**
 * Cómo habla la app con el Moat.
 */
enum class ViaMoat { TOR, DIRECTO }
