package es.cynovex.privchat.escritorio.app

/** Duración en milisegundos de una nota de voz Ogg/Opus; 0 si no se puede leer. */
fun duracionNotaMs(nota: ByteArray): Int = LectorOgg.duracionMs(nota)
