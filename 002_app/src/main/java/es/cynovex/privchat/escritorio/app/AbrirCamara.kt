/*
 * Opens the camera at the index currently held in the given state.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.runtime.MutableState

import es.cynovex.privchat.escritorio.Camara

internal suspend fun abrirCamara(elegidaDelegate: MutableState<Int>): Result<Camara> =
    Camara.abrir(elegidaDelegate.value)
