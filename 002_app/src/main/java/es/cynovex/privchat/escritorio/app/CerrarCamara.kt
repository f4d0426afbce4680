/*
 * Closes the given camera and returns whatever its close call returns.
 */
package es.cynovex.privchat.escritorio.app

import es.cynovex.privchat.escritorio.Camara

internal suspend fun cerrarCamara(camara: Camara) =
    camara.close()
