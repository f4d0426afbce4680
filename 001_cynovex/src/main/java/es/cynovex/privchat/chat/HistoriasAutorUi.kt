/*
 * Immutable UI record pairing one author's identity and photo with their clips.
 */
package es.cynovex.privchat.chat

/**
 * Generated equals compares foto by array reference, not contents.
 */
data class HistoriasAutorUi(val peerId: String, val nombre: String,
    val foto: ByteArray?, val clips: List<ClipUi>, val sinVer: Boolean)
