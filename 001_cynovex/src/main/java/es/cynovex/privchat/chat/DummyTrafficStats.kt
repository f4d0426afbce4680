/*
 * Immutable counts of sent and received dummy messages, both defaulting to zero.
 */
package es.cynovex.privchat.chat

data class DummyTrafficStats(
    val sent: Int = 0,
    val received: Int = 0
)
