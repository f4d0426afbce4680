package es.cynovex.privchat.escritorio.app

/** Motivo del modo de dibujo (con o sin aceleración) de este equipo. */
enum class MotivoDibujo { ACELERADO, DE_FUERA, PEDIDO, MAQUINA_VIRTUAL }
