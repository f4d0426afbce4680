package es.cynovex.privchat.escritorio.app

/** Pestaña de la lista principal en la que sale una [Entrada]: personas, grupos o canales. */
internal enum class Pestana { PERSONAS, GRUPOS, CANALES }
