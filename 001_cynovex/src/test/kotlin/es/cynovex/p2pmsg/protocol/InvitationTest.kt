/*
 * Round-trips an invitation built from a fresh identity and prekey bundle through encode,
 * asPastableText and decode, and checks that each field comes back. The rejection test expects
 * MAL_FORMADA for arbitrary text and MANIPULADA when one bit inside the signed bundle is flipped.
 * This means decode must tell a parse failure apart from a signature failure.
 */
package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.crypto.PrekeyBundle
import es.cynovex.p2pmsg.protocol.Invitation.MotivoInvitacionInvalida
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** Una invitación escrita y leída de vuelta; una ajena o manipulada se rechaza con su motivo. */
class InvitationTest {
    private val anfitrion = IdentityKeyPair.generate()
    private val bundle = PrekeyBundle.generate(anfitrion).bundle
    private val inviteId = "0123456789abcdef0123456789abcdef"

    @Test
    fun `una invitacion escrita se lee con el mismo contenido`() {
        val texto = Invitation.encode(inviteId, "anfitrion.onion", "Ana", bundle)
        val leida = Invitation.decode(Invitation.asPastableText(texto))
        assertEquals(inviteId, leida.inviteId)
        assertEquals("anfitrion.onion", leida.address)
        assertEquals("Ana", leida.suggestedName)
        assertEquals(anfitrion.peerId, leida.peerId)
    }

    @Test
    fun `una invitacion ajena o manipulada se rechaza`() {
        val ajena = assertFailsWith<Invitation.InvalidInvitation> { Invitation.decode("no es una invitacion") }
        assertEquals(MotivoInvitacionInvalida.MAL_FORMADA, ajena.motivo)
        val bytes = Invitation.encodeBytes(inviteId, "anfitrion.onion", "Ana", bundle)
        // Se altera un byte de la signed prekey, que la firma del bundle cubre.
        val spk = 3 + 1 + 16 + 2016
        bytes[spk] = (bytes[spk].toInt() xor 1).toByte()
        val manipulada = assertFailsWith<Invitation.InvalidInvitation> {
            Invitation.decode(es.cynovex.p2pmsg.comun.Base64Url.codificar(bytes))
        }
        assertEquals(MotivoInvitacionInvalida.MANIPULADA, manipulada.motivo)
    }
}
