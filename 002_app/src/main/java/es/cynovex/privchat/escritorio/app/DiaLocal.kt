package es.cynovex.privchat.escritorio.app

/** Un día del calendario, sin hora ni zona. */
data class DiaLocal(val anio: Int, val mes: Int, val dia: Int)
