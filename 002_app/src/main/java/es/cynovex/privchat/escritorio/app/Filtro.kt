package es.cynovex.privchat.escritorio.app

/** Filtros de la lista: todo, citas, tareas o hechas. */
private enum class Filtro { TODO, CITAS, TAREAS, HECHAS }
