/*
 * Returns a stream over a source, starting at a byte offset, or null.
 */
package es.cynovex.privchat.chat

import java.io.InputStream

fun interface AbridorDocumento {

    fun abrir(origen: String, desde: Long): InputStream?
}
