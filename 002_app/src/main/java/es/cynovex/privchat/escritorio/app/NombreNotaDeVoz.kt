package es.cynovex.privchat.escritorio.app

/** Nombre de fichero para una nota de voz recién grabada, con la hora local: `nota-voz-20260131-094500.ogg`. */
fun nombreNotaDeVoz(): String = "nota-voz-${marcaDeTiempoLocal()}.ogg"
