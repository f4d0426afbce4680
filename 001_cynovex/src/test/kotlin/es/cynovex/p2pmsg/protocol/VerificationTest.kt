package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** El código de verificación de un contacto coincide con su identidad y no con otra. */
class VerificationTest {
    @Test
    fun `el codigo escaneado coincide solo con su identidad`() {
        val ana = IdentityKeyPair.generate().publicBundle()
        val otra = IdentityKeyPair.generate().publicBundle()
        val escaneado = Verification.decode(Verification.encode(ana))
        assertTrue(Verification.coincide(ana, escaneado))
        assertFalse(Verification.coincide(otra, escaneado))
        assertFailsWith<Verification.InvalidCode> { Verification.decode("texto cualquiera") }
    }
}
