package es.cynovex.privchat.escritorio.app

/** Fase de un paquete PC. */
enum class FasePaquetePc { PREPARADO, SELLADO, EN_CAMINO }
