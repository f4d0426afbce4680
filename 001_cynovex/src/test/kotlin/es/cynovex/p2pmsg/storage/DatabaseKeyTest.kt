/*
 * Checks the passphrase seal and DatabaseKey together in one temp folder. The seal created from a
 * phrase reopens only with that phrase, and both openings derive the same database passphrase and
 * content key. Enabling a PIN changes the content key and makes derive(null) throw. A wrong PIN
 * still derives keys, but IdentityStore rejects them.
 */
package es.cynovex.p2pmsg.storage

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** El sello por frase y la clave de la base, sin PIN y con PIN, como los abre el perfil de escritorio. */
class DatabaseKeyTest {
    @TempDir lateinit var dir: File

    private val frase = "una frase de paso bastante larga".toCharArray()

    /**
     * Each call creates a new seal in dir with a 32 MiB memory cost and one iteration; each test
     * calls it once and reopens it through SelladoPassphrase.abrir when needed.
     */
    private fun sello() = SelladoPassphrase.crear(dir, frase, memoriaKib = 32 * 1024, iteraciones = 1)

    @Test
    fun `la frase abre el sello y deriva las mismas claves, otra frase no abre`() {
        val primeras = DatabaseKey(dir, sello()).derive(null)
        val reabierto = SelladoPassphrase.abrir(dir, frase)
        val segundas = DatabaseKey(dir, reabierto).derive(null)
        assertContentEquals(primeras.databasePassphrase, segundas.databasePassphrase)
        assertContentEquals(primeras.contentKey, segundas.contentKey)
        assertFalse(DatabaseKey(dir, reabierto).pinEnabled())

        assertFailsWith<SelladoPassphrase.PassphraseIncorrecta> {
            SelladoPassphrase.abrir(dir, "otra frase de paso bastante larga".toCharArray())
        }
    }

    @Test
    fun `con PIN hace falta el PIN y uno equivocado no abre la identidad`() {
        val sellado = sello()
        val clave = DatabaseKey(dir, sellado)
        val sinPin = clave.derive(null)
        val (conPin, sal) = clave.prepareWithPin("4321")
        // The PIN counts as enabled only after commitPin receives the salt that prepareWithPin
        // returned with the new keys.
        clave.commitPin(sal)
        assertTrue(clave.pinEnabled())
        assertFalse(conPin.contentKey.contentEquals(sinPin.contentKey))

        assertFailsWith<PinRequiredException> { clave.derive(null) }
        val otraVez = clave.derive("4321")
        assertContentEquals(conPin.databasePassphrase, otraVez.databasePassphrase)
        // The identity is stored under the key derived from the correct PIN, so the key from a
        // wrong PIN has something to fail against.
        IdentityStore(dir, sellado, contentKey = otraVez.contentKey).loadOrCreate()

        // A wrong PIN does not fail in derive; it only yields a different content key, and the
        // mismatch surfaces when IdentityStore opens the stored identity.
        val equivocadas = clave.derive("1234")
        assertFalse(equivocadas.contentKey.contentEquals(otraVez.contentKey))
        assertFailsWith<WrongPinException> {
            IdentityStore(dir, sellado, contentKey = equivocadas.contentKey).loadOrNull()
        }
    }
}
