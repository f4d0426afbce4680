/*
 * Holds one invitation's display data: creation time, who used it, use count and revoked flag.
 */
package es.cynovex.privchat.chat

data class InvitationUi(
    val inviteId: String,
    val label: String,
    val createdAt: Double,
    val usedByPeerId: String?,
    val usedByName: String?,
    val useCount: Int,
    val revoked: Boolean,
)
