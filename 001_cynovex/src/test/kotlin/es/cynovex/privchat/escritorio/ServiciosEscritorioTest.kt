/*
 * Builds ServiciosEscritorio over real desktop profiles, each in its own folder with a passphrase,
 * and reaches Tor through a native stub library found next to the compiled tests. Profiles whose
 * privchat.arti.dir points at the same folder reach each other, and separate folders cut them off.
 * Tests start the services, wait until Tor is Online, and then poll engine, channel, nearby-link
 * or reminder state. Everything opened is closed after each test, and the property is cleared.
 */
package es.cynovex.privchat.escritorio

import es.cynovex.esperar
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.protocol.Canal
import es.cynovex.p2pmsg.transport.ArtiNative
import es.cynovex.p2pmsg.transport.MedioRedLocal
import es.cynovex.p2pmsg.transport.TorStatus
import es.cynovex.privchat.agenda.AvisoVencido
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Los servicios de un perfil como los arma el programa; los perfiles se alcanzan por el sustituto
 * de Tor (`stubs/arti`), que solo usa el bucle local de esta máquina.
 */
class ServiciosEscritorioTest {
    @TempDir lateinit var dir: File

    private val frase = "una frase de prueba bastante larga".toCharArray()
    private val abiertos = mutableListOf<ServiciosEscritorio>()

    @AfterTest
    fun cerrar() {
        abiertos.forEach { runCatching { it.close() } }
        System.clearProperty("privchat.arti.dir")
    }

    /** Los servicios del perfil [nombre]; los que comparten [red] se alcanzan por Tor. */
    private fun servicios(nombre: String, red: String = "red"): ServiciosEscritorio {
        val build = File(javaClass.protectionDomain.codeSource.location.toURI()).parentFile
        // The parent of the test classes folder is the build folder, and the stub library sits
        // under its nativo folder.
        ArtiNative.setRuta(File(build, "nativo/libprivchat_arti.so").absolutePath)
        // Profiles given the same red share this folder, which is what lets them reach each other.
        System.setProperty("privchat.arti.dir", File(dir, red).absolutePath)
        val d = File(dir, nombre)
        // Opens the profile if it exists, so calling this twice with the same name reopens it
        // instead of creating a new one.
        val almacen = if (AlmacenEscritorio.existe(d)) AlmacenEscritorio.abrir(d, frase) else AlmacenEscritorio.estrenar(d, frase)
        return ServiciosEscritorio(almacen).also { abiertos += it }
    }

    @Test
    fun `un perfil nuevo arranca, se cierra y se vuelve a abrir`() {
        val s = servicios("ana")
        s.arrancar()
        esperar { s.estadoTor.value is TorStatus.Online }
        val peerId = s.engine.peerId
        s.close()
        // Cleared so that the after-test cleanup does not close the already closed services again.
        abiertos.clear()
        val otra = servicios("ana")
        // The reopened profile keeps the identity created the first time.
        assertEquals(peerId, otra.engine.peerId)
    }

    @Test
    fun `dos perfiles se invitan y se cruzan un texto`() {
        val ana = servicios("ana").apply { arrancar() }
        val bea = servicios("bea").apply { arrancar() }
        esperar { ana.estadoTor.value is TorStatus.Online && bea.estadoTor.value is TorStatus.Online }
        bea.engine.addContactFromInvitation(ana.engine.createInvitation("Bea"), "Ana")
        esperar { ana.engine.state.value.contact(bea.engine.peerId) != null }
        bea.engine.sendText(ana.engine.peerId, "hola por Tor")
        esperar { ana.engine.state.value.messages(bea.engine.peerId).any { it.body == "hola por Tor" } }
    }

    @Test
    fun `dos contactos que ya no se alcanzan por Tor se cruzan un texto en persona`() {
        val ana = servicios("ana").apply { arrancar() }
        val bea = servicios("bea").apply { arrancar() }
        esperar { ana.estadoTor.value is TorStatus.Online && bea.estadoTor.value is TorStatus.Online }
        bea.engine.addContactFromInvitation(ana.engine.createInvitation("Bea"), "Ana")
        esperar { ana.engine.state.value.contact(bea.engine.peerId) != null }
        // Closing both frees their profiles so they can be reopened below with separate networks.
        abiertos.forEach { it.close() }
        abiertos.clear()
        // Cada uno vuelve con una red de Tor propia: solo queda el enlace cercano, por el bucle local.
        val (ana2, bea2) = listOf("ana", "bea").map { nombre ->
            servicios(nombre, red = "sola-$nombre").apply {
                arrancar()
                esperar { estadoTor.value is TorStatus.Online }
                // incluirBucleLocal = true lets the nearby medium work over the loopback
                // interface, which both profiles on this machine can reach.
                cerca.anadirMedio(MedioRedLocal("bucle", incluirBucleLocal = true))
            }
        }
        for ((yo, otro) in listOf(ana2 to bea2, bea2 to ana2)) {
            val c = checkNotNull(yo.engine.state.value.contact(otro.engine.peerId))
            // Each side activates the other, passing its stored address, a provider of the nearby
            // keys and an expiry one minute from now.
            yo.cerca.activarContacto(c.peerId, checkNotNull(c.address), { yo.engine.clavesCercaCon(c.peerId) }, ahoraMs() + 60_000)
        }
        bea2.engine.sendText(ana2.engine.peerId, "hola en persona")
        esperar { ana2.engine.state.value.messages(bea2.engine.peerId).any { it.body == "hola en persona" } }
        // Bea's address being among Ana's nearby links shows the text came over the nearby link.
        assertTrue(checkNotNull(ana2.engine.state.value.contact(bea2.engine.peerId)?.address) in ana2.cerca.estado.value.enlaces)
    }

    @Test
    fun `un canal suscrito trae sus publicaciones con el sondeo de los servicios`() {
        val ana = servicios("ana").apply { arrancar() }
        esperar { ana.estadoTor.value is TorStatus.Online }
        val canal = ana.canales.crearCanal("Avisos", "del barrio")
        ana.canales.publicar(canal, "se corta el agua")
        val invitacion = Canal.encodeInvitacion(checkNotNull(ana.canales.invitacionDe(canal)))
        val bea = servicios("bea")
        // Bea subscribes before starting, so the post can arrive only through the polling that
        // arrancar starts.
        bea.canales.suscribirse(invitacion)
        bea.arrancar()
        esperar { bea.canales.state.value.suscritos.any { s -> s.posts.any { it.texto == "se corta el agua" } } }
    }

    @Test
    fun `un recordatorio vence con el latido de los servicios`() {
        val s = servicios("ana")
        val avisos = mutableListOf<AvisoVencido>()
        // The list is locked because the callback may run on a thread other than the test's.
        s.engine.onAvisos = { synchronized(avisos) { avisos += it } }
        s.arrancar()
        // Uses the notes chat if there is one, and otherwise the profile's own peerId.
        val nota = s.engine.state.value.notas?.peerId ?: s.engine.peerId
        s.engine.sendText(nota, "regar las plantas")
        val id = s.engine.state.value.messages(nota).first { it.body == "regar las plantas" }.id
        s.engine.setRecordatorio(id, ahoraMs() / 1000.0 + 1.0)
        esperar { synchronized(avisos) { avisos.any { it.msgId == id } } }
        // The note message is still in place after its reminder fires.
        assertTrue(s.engine.state.value.messages(nota).any { it.id == id })
    }
}
