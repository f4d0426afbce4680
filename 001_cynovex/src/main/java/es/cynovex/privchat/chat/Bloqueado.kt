/*
 * Exception that carries the peer id of a blocked contact.
 */
package es.cynovex.privchat.chat

class Bloqueado(val peerId: String) : IllegalStateException("Contacto bloqueado: $peerId")
