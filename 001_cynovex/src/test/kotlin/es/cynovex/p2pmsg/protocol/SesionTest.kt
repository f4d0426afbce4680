/*
 * Opens a session between two fresh identities with X3DH against Bea's generated prekey bundle. It
 * then sets up a sending and a receiving ratchet state from the shared secrets and the signed
 * prekey. The tests exchange messages in both directions. They check that a packet decrypts only
 * once, and only under the associated data it was encrypted with. They also check that tail data
 * attached to a packet reaches the two callbacks of decryptPacket.
 */
package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.crypto.PrekeyBundle
import es.cynovex.p2pmsg.crypto.RatchetState
import es.cynovex.p2pmsg.crypto.X3DH
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFails
import kotlin.test.assertTrue

/** Dos identidades abren una sesión (X3DH) y se cruzan paquetes por el ratchet con carriles PQ. */
class SesionTest {
    private val ana = IdentityKeyPair.generate()
    private val bea = IdentityKeyPair.generate()
    /**
     * The two values take the peer ids in opposite order, and the tests rely on them differing.
     * Each direction must use its own, or decryption fails.
     */
    private val aadAB = conversationAad(ana.peerId, bea.peerId)
    private val aadBA = conversationAad(bea.peerId, ana.peerId)

    private fun abrirSesion(): Pair<RatchetState, RatchetState> {
        val generado = PrekeyBundle.generate(bea)
        val (secretosAna, inicial) = X3DH.initiate(ana, generado.bundle)
        val secretosBea = X3DH.respond(
            generado.signedPrekeyPrivateJca, generado.oneTimePrekeysPrivate, bea, inicial, generado.kemPrivate,
        )
        val deAna = RatchetState.initSender(secretosAna, generado.bundle.signedPrekeyPublic)
        val deBea = RatchetState.initReceiver(
            secretosBea, generado.bundle.signedPrekeyPublic, generado.signedPrekeyPrivateJca,
        )
        return deAna to deBea
    }

    @Test
    fun `los paquetes cruzan en los dos sentidos y los carriles pq se curan`() {
        val (deAna, deBea) = abrirSesion()
        // Each round sends one packet each way, so both states act as sender and receiver. The
        // curada check after the loop depends on these eight round trips.
        repeat(8) { i ->
            val ida = Packet.newMessage(TextPayload.encode("hola $i"))
            val recibido = decryptPacket(deBea, encryptPacket(deAna, ida, aadAB), aadAB, {}, {})
            assertContentEquals(ida.payload, recibido.payload)
            val vuelta = Packet.newMessage(TextPayload.encode("adios $i"))
            assertContentEquals(vuelta.payload, deAna.decryptPacket(encryptPacket(deBea, vuelta, aadBA), aadBA).payload)
        }
        assertTrue(deAna.pq.curada() && deBea.pq.curada(), "los carriles ML-KEM no llegaron a plegarse")
    }

    @Test
    fun `un paquete repetido o con otro aad no se descifra`() {
        val (deAna, deBea) = abrirSesion()
        val cifrado = encryptPacket(deAna, Packet.newMessage(TextPayload.encode("una vez")), aadAB)
        assertFails { deBea.decryptPacket(cifrado, aadBA) }
        deBea.decryptPacket(cifrado, aadAB)
        // Decrypting the same packet a second time must fail, so a replayed packet is rejected
        // after its first successful decryption.
        assertFails { deBea.decryptPacket(cifrado, aadAB) }
    }

    @Test
    fun `las colas de vecindad y buzon llegan a sus manejadores`() {
        val (deAna, deBea) = abrirSesion()
        val cerca = ColaCerca.codificar(ColaCerca.Cola(1, 2, 0, null))
        val colas = ColaBuzon.codificar("buzon.onion") + cerca
        var direccion: String? = null
        var uso = 0
        decryptPacket(deBea, encryptPacket(deAna, Packet.newMessage(TextPayload.encode("x")), aadAB, colas = colas),
            aadAB, { direccion = it.direccion }, { uso = it.uso })
        assertTrue(direccion == "buzon.onion" && uso == 1)
    }
}
