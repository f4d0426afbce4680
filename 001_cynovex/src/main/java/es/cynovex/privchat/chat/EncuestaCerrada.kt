/*
 * IllegalStateException with a fixed message that carries the closed encuesta's id.
 */
package es.cynovex.privchat.chat

class EncuestaCerrada(val encuestaId: String) : IllegalStateException("Encuesta cerrada")
