package es.cynovex.privchat.escritorio.app

/** Cada cuánto se repite. */
private enum class Repite { NUNCA, DIA, SEMANA, DOS_SEMANAS, MES, ANIO, OTRA }
