/*
 * Seals session bytes for one identity and opens them with the matching X25519 private key, in
 * both the classical form and the hybrid form that also takes an ML-KEM key. The second test
 * expects EnvelopeError in two cases: when one bit near the end of a sealed envelope is flipped,
 * and when it is opened with the sender's own key instead of the recipient's.
 */
package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.crypto.MlKem
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** Sobres sellados hacia la identidad del destinatario: clásico e híbrido, y uno alterado. */
class EnvelopeTest {
    private val remitente = IdentityKeyPair.generate()
    private val destino = IdentityKeyPair.generate()
    private val sesion = "bytes de sesion".encodeToByteArray()

    @Test
    fun `un sobre sellado se abre con la clave del destinatario`() {
        val sellado = Envelope.seal(destino.publicBundle().x25519Public, remitente.peerId, null, sesion)
        val abierto = Envelope.open(destino.x25519.jcaPrivate, sellado)
        assertEquals(remitente.peerId, abierto.senderPeerId)
        assertContentEquals(sesion, abierto.sessionBytes)

        val kem = MlKem.generateKeyPair()
        val hibrido = Envelope.sealHibrido(destino.publicBundle().x25519Public, kem.publicKey, remitente.peerId, null, sesion)
        // abrir takes lists of candidate keys. Here the first list is passed empty, and the
        // generated ML-KEM private key is the only entry in the second.
        val abiertoHibrido = Envelope.abrir(hibrido, emptyList(), destino.x25519.jcaPrivate, listOf(kem.privateKey))
        assertContentEquals(sesion, abiertoHibrido.sobre.sessionBytes)
    }

    @Test
    fun `un sobre alterado o ajeno no se abre`() {
        val sellado = Envelope.seal(destino.publicBundle().x25519Public, remitente.peerId, null, sesion)
        val alterado = sellado.copyOf().also { it[it.size - 5] = (it[it.size - 5].toInt() xor 1).toByte() }
        assertFailsWith<EnvelopeError> { Envelope.open(destino.x25519.jcaPrivate, alterado) }
        assertFailsWith<EnvelopeError> { Envelope.open(remitente.x25519.jcaPrivate, sellado) }
    }
}
