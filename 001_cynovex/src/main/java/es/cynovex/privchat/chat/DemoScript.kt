/*
 * Holds a demo conversation's texts: contact name, incoming and outgoing messages, attachment name
 * and invite-free label.
 */
package es.cynovex.privchat.chat

data class DemoScript(
    val contactName: String,
    val inMsg1: String,
    val outMsg1: String,
    val inMsg2: String,
    val attachName: String,
    val outMsg2: String,
    val outMsg3: String,
    val inviteFreeLabel: String
)
