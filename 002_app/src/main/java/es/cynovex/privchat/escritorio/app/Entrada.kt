/*
 * Holds one list row's data: title, subtext, time, unread count, optional photo, id, tab and chat
 * state.
 */
package es.cynovex.privchat.escritorio.app

import es.cynovex.p2pmsg.storage.SecureStorage

internal data class Entrada(
    val clave: Abierto,
    val titulo: String,
    val debajo: String,
    val hora: String,
    val sinLeer: Int,
    val foto: ByteArray?,
    val id: String,
    val pestana: Pestana,
    val estado: SecureStorage.EstadoChat = SecureStorage.EstadoChat(),
)
