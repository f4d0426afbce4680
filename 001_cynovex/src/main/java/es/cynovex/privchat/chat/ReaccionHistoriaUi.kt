/*
 * Value holder for one reaction: a peer id, its name and an emoji.
 */
package es.cynovex.privchat.chat

data class ReaccionHistoriaUi(val peerId: String, val nombre: String, val emoji: String)
