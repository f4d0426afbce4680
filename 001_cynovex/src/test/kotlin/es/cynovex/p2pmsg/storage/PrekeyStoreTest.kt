/*
 * Tests PrekeyStore sealed on disk under a fixed content key. mantenimiento rotates the signed
 * prekey once a full ROTAR_CADA_MS has passed and keeps GENERACIONES generations, newest first. A
 * fresh store reloads them with the same timestamps and public keys, and their bundles verify.
 * Loading with another identity throws without spoiling the store. One-time prekeys are kept per
 * invitation up to OTP_POR_INVITACION. They survive a reload, disappear when consumed and expire
 * after OTP_VIVE_MS.
 */
package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Prekeys selladas en disco: rotación semanal con cuatro generaciones y OTP por invitación. */
class PrekeyStoreTest {
    @TempDir lateinit var dir: File

    /**
     * Lazy because dir is injected by JUnit after the instance is built; a plain initializer would
     * read the lateinit field too early.
     */
    private val sellado by lazy {
        SelladoPassphrase.crear(dir, "una frase de paso bastante larga".toCharArray(), 32 * 1024, 1)
    }
    private val identidad = IdentityKeyPair.generate()
    private val semana = PrekeyStore.ROTAR_CADA_MS

    /**
     * Each call builds a new store over the same folder, so reading through a second instance
     * shows what actually reached disk.
     */
    private fun almacen() = PrekeyStore(dir, sellado, contentKey = ByteArray(32) { 7 })

    @Test
    fun `rota cada semana, guarda cuatro generaciones y no abre las de otra identidad`() {
        val t0 = 1_700_000_000_000L
        val prekeys = almacen().cargar(identidad, t0)
        // One millisecond short of a week since t0: nothing is due, so mantenimiento reports no
        // change.
        assertFalse(prekeys.mantenimiento(t0 + semana - 1))
        // Rotations at t0 plus one to five weeks give six generations counting the first; only
        // GENERACIONES remain, the newest created at t0 plus five weeks.
        repeat(5) { assertTrue(prekeys.mantenimiento(t0 + (it + 1) * semana)) }

        val gens = prekeys.generaciones()
        assertEquals(PrekeyStore.GENERACIONES, gens.size)
        assertEquals(t0 + 5 * semana, prekeys.vigente().creada)
        assertTrue(gens.zipWithNext().all { (a, b) -> a.creada > b.creada })

        val releidas = almacen().cargar(identidad).generaciones()
        assertEquals(gens.map { it.creada }, releidas.map { it.creada })
        assertContentEquals(gens[0].bundle.signedPrekeyPublic, releidas[0].bundle.signedPrekeyPublic)
        assertTrue(releidas.all { it.bundle.verify() && it.bundle.verifyV3() })

        // Tras un fallo al cargar, el mismo almacén carga de nuevo con la identidad buena.
        val reintento = almacen()
        // A random new identity cannot open the sealed prekeys, and the same store instance must
        // still load with the right identity afterwards.
        assertFailsWith<IdentityUnavailableException> { reintento.cargar(IdentityKeyPair.generate()) }
        assertEquals(t0 + 5 * semana, reintento.cargar(identidad).vigente().creada)
    }

    @Test
    fun `las OTP se guardan por invitacion, se consumen y caducan`() {
        val prekeys = almacen().cargar(identidad)
        val otp = prekeys.nuevaOtp("a1b2")
        assertNotNull(almacen().cargar(identidad).otpPrivada(otp))

        // Together with otp, these fill invitation a1b2 up to OTP_POR_INVITACION keys.
        val mas = (2..PrekeyStore.OTP_POR_INVITACION).map { prekeys.nuevaOtp("a1b2") }
        // Pasado el tope, la invitación recibe otra vez una de las suyas.
        val repetida = prekeys.nuevaOtp("a1b2")
        assertTrue((mas + otp).any { it.contentEquals(repetida) })

        prekeys.consumirOtp(otp)
        assertNull(prekeys.otpPrivada(otp))
        assertNull(almacen().cargar(identidad).otpPrivada(otp))

        // nuevaOtp takes no time argument, so expiry is driven from the real clock moved forward
        // by OTP_VIVE_MS, not from t0.
        assertTrue(prekeys.mantenimiento(System.currentTimeMillis() + PrekeyStore.OTP_VIVE_MS))
        assertNull(prekeys.otpPrivada(mas.last()))
    }
}
