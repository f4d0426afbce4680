/*
 * Immutable reaction summary: an emoji, an integer count and a boolean flag.
 */
package es.cynovex.privchat.chat

data class ReaccionUi(val emoji: String, val cuantas: Int, val mia: Boolean)
