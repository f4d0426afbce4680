package es.cynovex.privchat.escritorio

/** La sesión no pudo abrir la cámara. Se conserva la causa. */
internal class NoHayCamara(val fallo: Camara.Fallo) : Exception(fallo.name)
