package es.cynovex.privchat.escritorio.app

/** Mañana a las 9:00 en la zona local, en segundos Unix: la opción rápida de los recordatorios. */
fun manana9(): Double = mananaALas(9)
