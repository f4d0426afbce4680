package es.cynovex.privchat.escritorio.app

/** Cuándo deja de repetirse algo periódico. */
private enum class Fin { NUNCA, FECHA, VECES }
