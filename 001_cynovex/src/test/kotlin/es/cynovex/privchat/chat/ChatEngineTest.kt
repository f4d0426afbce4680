/*
 * Runs two or three ChatEngine instances, each with a fresh identity, its own encrypted store and
 * attachment folder and a random loopback address, and makes them talk through LoopbackNetwork.
 * Most tests start from pareja, which completes an invitation on both sides. They then act on one
 * engine and poll the other's state until the expected message appears. For the negative cases,
 * vaciarRed waits until the network has handled everything sent so far, so that an absence can be
 * asserted. Every engine made is closed after each test.
 */
package es.cynovex.privchat.chat

import es.cynovex.esperar
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.crypto.PrekeyBundle
import es.cynovex.p2pmsg.protocol.Invitation
import es.cynovex.p2pmsg.storage.AlmacenJdbc
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.transport.LoopbackNetwork
import es.cynovex.p2pmsg.transport.LoopbackTransport
import es.cynovex.privchat.agenda.AvisoVencido
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Dos motores como los arma el programa (almacén cifrado propio, adjuntos en disco) que se hablan
 * por [LoopbackNetwork]: una prueba por trabajo del chat y luego los caminos de error.
 */
class ChatEngineTest {
    @TempDir lateinit var dir: File

    private val motores = mutableListOf<ChatEngine>()

    /**
     * runCatching lets every engine close even if one close throws, and keeps a close error from
     * failing the test.
     */
    @AfterTest
    fun cerrar() = motores.forEach { runCatching { it.close() } }

    private fun motor(nombre: String): ChatEngine {
        val id = IdentityKeyPair.generate()
        val storage = SecureStorage(AlmacenJdbc.abrir(File(dir, "$nombre.db").absolutePath, "clave $nombre".toCharArray()))
        // LoopbackNetwork is used through its type, so its addresses are shared across tests. The
        // random suffix keeps two engines that are both named "ana" from colliding.
        val direccion = "loopback://$nombre-${CryptoPrimitives.randomInt(1_000_000)}"
        // The engine is started before it is returned and is recorded for cleanup, so callers can
        // send at once.
        return ChatEngine(id, PrekeyBundle.generate(id), storage, LoopbackTransport(direccion), nombre,
            File(dir, "$nombre-adjuntos"), CryptoPrimitives.randomBytes(32)).also { it.start(); motores += it }
    }

    /** Ana invita, Bea usa la invitación; vuelve cuando Ana ya tiene a Bea como contacto. */
    private fun pareja(): Pair<ChatEngine, ChatEngine> {
        val ana = motor("ana")
        val bea = motor("bea")
        bea.addContactFromInvitation(ana.createInvitation("Bea"), "Ana")
        // addContactFromInvitation returns before Ana learns of Bea over the network, so this
        // polls Ana's state.
        esperar { ana.state.value.contact(bea.peerId) != null }
        return ana to bea
    }

    /** Espera a que el hilo de entrega de la red en memoria haya tratado todo lo enviado hasta ahora. */
    private fun vaciarRed() {
        // The witness address gets a random suffix of its own. The empty payload is queued behind
        // earlier deliveries, and the wait for its handler is capped at 20 seconds.
        val testigo = "loopback://testigo-${CryptoPrimitives.randomInt(1_000_000)}"
        val hecho = CountDownLatch(1)
        LoopbackNetwork.register(testigo) { hecho.countDown() }
        LoopbackNetwork.deliver(testigo, ByteArray(0))
        assertTrue(hecho.await(20, TimeUnit.SECONDS))
        LoopbackNetwork.unregister(testigo)
    }

    /**
     * Returns the first message of the chat that matches, or null if none does yet.
     */
    private fun ChatEngine.mensaje(chat: String, cual: (MessageUi) -> Boolean): MessageUi? =
        state.value.messages(chat).firstOrNull(cual)

    private fun ChatEngine.esperarMensaje(chat: String, cual: (MessageUi) -> Boolean): MessageUi {
        esperar { mensaje(chat, cual) != null }
        // esperar returns only once a match exists, so the second lookup finds it and the !!
        // holds.
        return mensaje(chat, cual)!!
    }

    @Test
    fun `una invitacion da un contacto a cada lado y los textos van y vuelven confirmados`() {
        val (ana, bea) = pareja()
        assertEquals("Ana", bea.state.value.contact(ana.peerId)?.name)
        bea.sendText(ana.peerId, "hola Ana")
        ana.esperarMensaje(bea.peerId) { it.body == "hola Ana" && !it.outgoing }
        ana.sendText(bea.peerId, "hola Bea")
        bea.esperarMensaje(ana.peerId) { it.body == "hola Bea" && !it.outgoing }
        // ACKED is checked on each side's outgoing text, so both texts were confirmed by their
        // receivers.
        bea.esperarMensaje(ana.peerId) { it.outgoing && it.state == MessageState.ACKED }
        ana.esperarMensaje(bea.peerId) { it.outgoing && it.state == MessageState.ACKED }
    }

    @Test
    fun `un adjunto en varios fragmentos llega entero y se lee de vuelta`() {
        val (ana, bea) = pareja()
        // Each byte depends on its index, so a fragment placed or joined wrongly changes the
        // content compared at the end.
        val contenido = ByteArray(2_200_000) { (it * 7).toByte() }
        bea.sendAttachment(ana.peerId, "foto.jpg", contenido, "la playa")
        // Waits for the attachment to stop being in progress, not just for a message with its name
        // to appear.
        val llegado = ana.esperarMensaje(bea.peerId) { it.attachment?.name == "foto.jpg" && !it.attachment.enCurso }
        assertEquals("la playa", llegado.attachment?.pie)
        assertContentEquals(contenido, ana.readAttachment(llegado.id))
        bea.esperarMensaje(ana.peerId) { it.attachment != null && it.state == MessageState.ACKED }
    }

    @Test
    fun `respuesta reaccion edicion y borrado para todos llegan al otro lado`() {
        val (ana, bea) = pareja()
        bea.sendText(ana.peerId, "original")
        val original = ana.esperarMensaje(bea.peerId) { it.body == "original" }
        ana.sendText(bea.peerId, "respuesta", replyTo = original.id)
        // The reply must carry both the original id and a quoted text equal to the original body.
        bea.esperarMensaje(ana.peerId) { it.body == "respuesta" && it.replyTo == original.id && it.cita?.texto == "original" }
        ana.reaccionar(bea.peerId, original.id, "👍")
        bea.esperarMensaje(ana.peerId) { it.id == original.id && it.reacciones.any { r -> r.emoji == "👍" } }
        bea.editarMensaje(ana.peerId, original.id, "corregido")
        // The edit keeps the same message id; only the body and the edited flag change.
        ana.esperarMensaje(bea.peerId) { it.id == original.id && it.editado && it.body == "corregido" }
        bea.eliminarParaTodos(ana.peerId, original.id)
        ana.esperarMensaje(bea.peerId) { it.id == original.id && it.borradoRemoto }
    }

    /** Ana crea un grupo con Bea, que acepta; vuelve cuando Ana ya la ve como miembro activo. */
    private fun grupo(ana: ChatEngine, bea: ChatEngine): String {
        val g = ana.createGroup("Excursión", listOf(bea.peerId))
        // Bea first sees the group as pending acceptance. Accepting it is what makes Ana list her
        // as an active member.
        esperar { bea.state.value.grupo(g)?.pendienteAceptar == true }
        bea.acceptGroupInvitation(g)
        esperar { ana.state.value.grupo(g)?.miembros?.any { it.peerId == bea.peerId && it.estado == "activo" } == true }
        return g
    }

    @Test
    fun `un grupo creado con un miembro que recibe su texto`() {
        val (ana, bea) = pareja()
        val g = grupo(ana, bea)
        ana.sendGroupText(g, "¿quién trae la comida?")
        val recibido = bea.esperarMensaje(g) { it.body == "¿quién trae la comida?" }
        assertEquals(ana.peerId, recibido.remitente)
    }

    @Test
    fun `una encuesta de grupo y un voto`() {
        val (ana, bea) = pareja()
        val g = grupo(ana, bea)
        val encuesta = ana.crearEncuesta(g, "¿Qué día?", listOf("sábado", "domingo"), multiple = false)
        bea.esperarMensaje(g) { it.encuesta?.id == encuesta }
        bea.votar(g, encuesta, listOf(1))
        // Only option index 1 was voted for, so the per-option counts read [0, 1].
        ana.esperarMensaje(g) { it.encuesta?.opciones?.map { o -> o.votos } == listOf(0, 1) }
    }

    @Test
    fun `un programado y un recordatorio vencen con processRetryTick`() {
        val (ana, bea) = pareja()
        val avisos = mutableListOf<AvisoVencido>()
        bea.onAvisos = { avisos += it }
        // Times here are seconds since the epoch as a Double, obtained by dividing milliseconds by
        // 1000.
        val ahora = ahoraMs() / 1000.0
        bea.sendText(ana.peerId, "más tarde", enviarEn = ahora + 1.0)
        val programado = bea.mensaje(ana.peerId) { it.body == "más tarde" }
        // Scheduled one second ahead, the message stays PROGRAMADO and Ana has nothing yet.
        assertEquals(MessageState.PROGRAMADO, programado?.state)
        assertNull(ana.mensaje(bea.peerId) { it.body == "más tarde" })
        bea.sendText(ana.peerId, "la compra")
        val nota = bea.mensaje(ana.peerId) { it.body == "la compra" }!!.id
        bea.setRecordatorio(nota, ahora + 1.0)
        // Sleeps past the one-second deadline of both the scheduled text and the reminder, so a
        // single processRetryTick finds both due.
        Thread.sleep(1_200)
        bea.processRetryTick()
        ana.esperarMensaje(bea.peerId) { it.body == "más tarde" }
        // Only the reminder produces an aviso; the scheduled text shows up on Ana's side instead.
        assertEquals(listOf(nota), avisos.map { it.msgId })
    }

    @Test
    fun `un paquete sin red lleva el texto y el otro lo importa`() {
        val (ana, bea) = pareja()
        bea.sendText(ana.peerId, "con red")
        ana.esperarMensaje(bea.peerId) { it.body == "con red" }
        // With Bea's address unregistered, Ana's next text cannot reach her over the network.
        LoopbackNetwork.unregister(bea.address)
        ana.sendText(bea.peerId, "sin red")
        val paquete = ana.crearPaquete(bea.peerId)!!
        assertTrue(paquete.nSobres >= 1)
        // The import is checked right away, with no waiting, and its result names Ana as the
        // sender.
        val importado = bea.importarPaquete(paquete.fichero)!!
        assertEquals(ana.peerId, importado.peerId)
        assertTrue(bea.mensaje(ana.peerId) { it.body == "sin red" } != null)
    }

    @Test
    fun `la invitacion propia, un contacto repetido y una invitacion ya usada no dan contacto`() {
        val ana = motor("ana")
        val bea = motor("bea")
        val carla = motor("carla")
        val texto = ana.createInvitation("Bea")
        // Adding contact from one's own invitation is rejected with ES_LA_TUYA.
        val propia = assertFailsWith<Invitation.InvalidInvitation> { ana.addContactFromInvitation(texto, "Yo") }
        assertEquals(Invitation.MotivoInvitacionInvalida.ES_LA_TUYA, propia.motivo)
        bea.addContactFromInvitation(texto, "Ana")
        esperar { ana.state.value.contact(bea.peerId) != null }
        // Using the same invitation again for a contact that already exists gives YA_EXISTE.
        val repetida = assertFailsWith<Invitation.InvalidInvitation> { bea.addContactFromInvitation(texto, "Ana") }
        assertEquals(Invitation.MotivoInvitacionInvalida.YA_EXISTE, repetida.motivo)
        // Carla usa la misma invitación, sin su prekey de un solo uso: solo cuenta que Bea ya la usó.
        val p = Invitation.decode(texto)
        val b = p.bundle
        // The bundle is rebuilt unchanged except for the one-time prekey list, which is emptied.
        carla.addContactFromInvitation(Invitation.encode(p.inviteId, p.address, p.suggestedName,
            PrekeyBundle(b.identity, b.signedPrekeyPublic, emptyList(), b.kemPublic, b.firma, b.capacidades, b.caduca, b.firmaV3)), "Ana")
        carla.sendText(ana.peerId, "hola")
        vaciarRed()
        // After the network is drained, Ana still has no contact for Carla.
        assertNull(ana.state.value.contact(carla.peerId))
    }

    @Test
    fun `una invitacion lleva el nombre puesto despues del arranque`() {
        val ana = motor("ana")
        ana.ponerMiNombre("Ana María")
        // With an empty label, the invitation's suggested name is the name set after start.
        val leida = Invitation.leer(ana.createInvitation("")) as Invitation.Leida.Completa
        assertEquals("Ana María", leida.parsed.suggestedName)
    }

    @Test
    fun `quien llega por una invitacion mia sin etiqueta se nombra con el nombre de su perfil`() {
        val ana = motor("ana")
        val bea = motor("bea")
        bea.ponerMiNombre("Beatriz")
        // Con foto, el primer perfil de Bea sale sin nombre: la copia con nombre lleva la misma versión.
        bea.ponerMiFoto(byteArrayOf(1, 2, 3))
        bea.addContactFromInvitation(ana.createInvitation(""), "Ana")
        esperar { ana.state.value.contact(bea.peerId) != null }
        // El perfil con el nombre sale en cuanto Bea sabe que Ana lo puede leer: con su primer texto.
        ana.sendText(bea.peerId, "hola")
        // With no label given, the contact is named after the profile name with a "~" prefix.
        esperar { ana.state.value.contact(bea.peerId)?.name == "~Beatriz" }
    }

    @Test
    fun `un contacto bloqueado no recibe ni entrega`() {
        val (ana, bea) = pareja()
        ana.setBloqueado(bea.peerId, true)
        // Sending to a blocked contact throws Bloqueado.
        assertFailsWith<Bloqueado> { ana.sendText(bea.peerId, "no sale") }
        bea.sendText(ana.peerId, "no entra")
        vaciarRed()
        // Bea's text is sent, but after the network is drained Ana shows nothing from her.
        assertNull(ana.mensaje(bea.peerId) { it.body == "no entra" })
    }

    @Test
    fun `una sesion rota se rehace y lo que quedo en cola llega`() {
        val (ana, bea) = pareja()
        bea.sendText(ana.peerId, "antes")
        bea.esperarMensaje(ana.peerId) { it.body == "antes" && it.state == MessageState.ACKED }
        // Ana pierde la sesión: lo que Bea manda ya no se abre.
        ana.deleteContact(bea.peerId)
        bea.sendText(ana.peerId, "perdido")
        vaciarRed()
        assertNull(ana.state.value.contact(bea.peerId))
        // rehacerSesion returns true, and the text left queued on Bea's side is then delivered.
        assertTrue(bea.rehacerSesion(ana.peerId))
        ana.esperarMensaje(bea.peerId) { it.body == "perdido" }
        ana.sendText(bea.peerId, "recibido")
        // A reply in the other direction shows that the rebuilt session works both ways.
        bea.esperarMensaje(ana.peerId) { it.body == "recibido" }
    }
}
