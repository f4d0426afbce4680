package es.cynovex.privchat.buzon

import es.cynovex.esperar
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.crypto.PrekeyBundle
import es.cynovex.p2pmsg.storage.AlmacenJdbc
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.transport.AtiendeInvitaciones
import es.cynovex.p2pmsg.transport.LoopbackTransport
import es.cynovex.p2pmsg.transport.Transport
import es.cynovex.p2pmsg.transport.TransporteCerca
import es.cynovex.p2pmsg.transport.TransporteInvitaciones
import es.cynovex.privchat.chat.ChatEngine
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Mi Buzón entre dos motores por la red en memoria: el dueño se empareja con su Buzón por la
 * invitación de éste, y un sobre para el dueño que llega al Buzón se guarda, se le pasa y, una
 * vez abierto, el Buzón lo borra.
 */
class BuzonTest {
    @TempDir lateinit var dir: File

    private val motores = mutableListOf<ChatEngine>()

    @AfterTest
    fun cerrar() = motores.forEach { runCatching { it.close() } }

    /** La red en memoria, pero mientras [cortada] no sale nada, y [retenido] no sale nunca. */
    private class Retenedor(private val real: LoopbackTransport) :
        Transport by real, TransporteInvitaciones by real, AtiendeInvitaciones by real {
        @Volatile var cortada = false
        @Volatile var retenido: ByteArray? = null

        override fun send(address: String, data: ByteArray): Boolean =
            !cortada && !retenido.contentEquals(data) && real.send(address, data)
    }

    private fun motor(nombre: String, transporte: Transport): Pair<ChatEngine, SecureStorage> {
        val id = IdentityKeyPair.generate()
        val storage = SecureStorage(AlmacenJdbc.abrir(File(dir, "$nombre.db").absolutePath, "clave $nombre".toCharArray()))
        val motor = ChatEngine(id, PrekeyBundle.generate(id), storage, transporte, nombre,
            File(dir, "$nombre-adjuntos"), CryptoPrimitives.randomBytes(32))
        motor.start(); motores += motor
        return motor to storage
    }

    private fun direccion(nombre: String) = "loopback://$nombre-${CryptoPrimitives.randomInt(1_000_000)}"

    @Test
    fun `el dueño se empareja con su Buzón y recoge lo que le guardó`() {
        val red = Retenedor(LoopbackTransport(direccion("buzon")))
        val (motorBuzon, almacenBuzon) = motor("buzon", red)
        val (motorDueno, almacenDueno) = motor("dueno", LoopbackTransport(direccion("dueno")))
        val servidor = ServidorBuzon(almacenBuzon, motorBuzon, TransporteCerca(motorBuzon.peerId)).apply { arrancar() }
        val cliente = ClienteBuzon(almacenDueno, motorDueno, TransporteCerca(motorDueno.peerId)).apply { arrancar() }

        // Emparejar: el dueño usa la invitación del Buzón; el primero que la usa es su dueño.
        val (peerBuzon, nuevo) = cliente.contactoDelBuzon(servidor.invitacion())
        assertTrue(nuevo)
        assertEquals(motorBuzon.peerId, peerBuzon)
        cliente.emparejar(peerBuzon)
        esperar("el dueño") { servidor.dueno() == motorDueno.peerId }

        // Un sobre para el dueño (hecho por el motor del Buzón y retenido en la red) llega al Buzón.
        red.cortada = true
        motorBuzon.sendText(motorDueno.peerId, "guardado en el buzón")
        val id = almacenBuzon.messagesFor(motorDueno.peerId).single { it.body == "guardado en el buzón" }.id
        val sobre = assertNotNull(almacenBuzon.blobOf(id))
        red.retenido = sobre
        red.cortada = false
        motorBuzon.onWire(sobre)

        // Se guarda, se le pasa al dueño, que lo abre y lo confirma; el Buzón lo borra.
        esperar("lo recogido") { cliente.recogidos == 1 }
        assertTrue(motorDueno.state.value.messages(peerBuzon).any { it.body == "guardado en el buzón" })
        esperar("el borrado") { servidor.guardados() == (0 to 0) }
    }
}
