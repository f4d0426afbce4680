/*
 * Returns the camera devices reported by Camara.disponibles.
 */
package es.cynovex.privchat.escritorio.app

import es.cynovex.privchat.escritorio.Camara

internal suspend fun listarDispositivos(): List<Camara.Dispositivo> =
    Camara.disponibles()
