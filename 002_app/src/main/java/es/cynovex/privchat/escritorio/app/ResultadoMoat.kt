package es.cynovex.privchat.escritorio.app

/** Líneas de resultado del MOAT junto con la vía por la que se obtuvieron. */
class ResultadoMoat(val lineas: List<String>, val via: ViaMoat)
