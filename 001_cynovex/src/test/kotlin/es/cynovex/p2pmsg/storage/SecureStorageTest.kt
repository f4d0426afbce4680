/*
 * Exercises SecureStorage on a real encrypted database file opened through AlmacenJdbc. It covers
 * contacts and invitations, the outgoing message queue and its states, and groups with members and
 * per-member copies. It also covers agenda rows for notes, owned channels and subscriptions,
 * settings across a passphrase change, and the upgrade of tables built in an older shape. Each
 * test opens the storage with the same path and key, works through its methods, and closes it at
 * the end.
 */
package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.crypto.PublicIdentity
import java.io.File
import java.sql.SQLException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** SecureStorage sobre una base cifrada de verdad, en un fichero temporal. */
class SecureStorageTest {
    @TempDir lateinit var dir: File

    private val clave = "clave-de-prueba".toCharArray()
    /**
     * A getter rather than a stored value, because dir is injected only after the instance is
     * constructed.
     */
    private val ruta get() = File(dir, "privchat.db").absolutePath

    /**
     * The key argument lets the settings test reopen the same file with the old and the new
     * passphrase.
     */
    private fun abrir(c: CharArray = clave) = SecureStorage(AlmacenJdbc.abrir(ruta, c))

    /**
     * Builds identities from arrays of fixed sizes filled with n, and the last with n+1, so
     * different n give different peers whose equality can be asserted.
     */
    private fun identidad(n: Int) = PublicIdentity(ByteArray(32) { n.toByte() }, ByteArray(1952) { n.toByte() }, ByteArray(32) { (n + 1).toByte() })

    @Test
    fun `contactos e invitaciones`() = abrir().run {
        val ana = identidad(1)
        upsertContact(ana.peerId, "Ana", "ana.onion", ana)
        // The second upsert for the same peerId updates the existing row instead of adding one,
        // which single() below depends on.
        upsertContact(ana.peerId, "Ana B", null, ana, verified = true)
        val c = listContacts().single()
        assertEquals("Ana B", c.displayName)
        assertEquals("ana.onion", c.address) // una dirección nula no borra la guardada
        assertEquals(ana, c.identidad)
        assertTrue(c.verified && c.soportaUnaVez && !c.bloqueado)
        setBloqueado(ana.peerId, true)
        assertTrue(isBloqueado(ana.peerId))

        createInvitation("a1", "primera")
        // The pause separates the two creation times so that the newest-first listing puts b2
        // before a1.
        Thread.sleep(20)
        createInvitation("b2", "de grupo", groupId = "g1")
        markInvitationUsed("a1", ana.peerId)
        assertEquals(listOf("b2", "a1"), listInvitations().map { it.inviteId })
        val usada = invitation("a1")!!
        // markInvitationUsed records the peer that used it and raises the use count from 0 to 1.
        assertEquals(ana.peerId to 1, usada.usedBy to usada.useCount)
        assertEquals("g1", invitation("b2")!!.groupId)

        // Borrar el contacto se lleva su conversación.
        enqueueMessage("m1", ana.peerId, "incoming", ByteArray(0), "TEXT", "hola")
        deleteContact(ana.peerId)
        assertTrue(listContacts().isEmpty())
        assertFalse(messageExists("m1"))
        close()
    }

    @Test
    fun `un mensaje recorre la cola`() = abrir().run {
        val sobre = byteArrayOf(1, 2, 3)
        enqueueMessage("m1", "bob", "outgoing", sobre, "TEXT", "hola")
        // Una fila sin sobre (el adjunto, el padre de grupo) nunca sale.
        enqueueMessage("padre", "bob", "outgoing", ByteArray(0), "TEXT", "sin sobre")
        // Without a peer argument dueForRetry looks at every peer; only the row with a non-empty
        // envelope comes back.
        assertEquals(listOf("m1"), dueForRetry().map { it.id })
        assertContentEquals(sobre, blobOf("m1"))

        // After an attempt with a wait of 3600.0 the message is sent_unconfirmed and not due, even
        // for its own peer.
        markAttempt("m1", 3600.0)
        assertEquals("sent_unconfirmed", messageState("m1"))
        assertTrue(dueForRetry("bob").isEmpty())
        requeueExpiredUnconfirmed()
        assertEquals("sent_unconfirmed", messageState("m1")) // su plazo aún no pasó

        // A wait of 0.0 makes the deadline already past, so requeueing for bob makes it due again
        // with attemptCount 2, one per markAttempt.
        markAttempt("m1", 0.0)
        requeueExpiredUnconfirmed("bob")
        assertEquals(2, dueForRetry("bob").single().attemptCount)
        // rescheduleAsPending pushes it 3600.0 ahead, out of dueForRetry, until scheduleNow makes
        // it due at once.
        rescheduleAsPending("m1", 3600.0)
        assertTrue(dueForRetry().isEmpty())
        scheduleNow("m1")
        assertEquals(listOf("m1"), pendingOutgoingIds("bob"))

        // Once acked, the message no longer counts as pending for bob.
        markAcked("m1")
        assertEquals("acked", messageState("m1"))
        assertTrue(pendingOutgoingIds("bob").isEmpty())

        // Programado: fuera de la cola hasta que vence.
        enqueueMessage("p1", "bob", "outgoing", ByteArray(0), "TEXT", "luego", state = "programado")
        // A time of 1e12 lies beyond 1e9, so nothing is due yet; moving it to 1.0 makes it due
        // when asked at 2.0.
        setProgramado("p1", 1e12)
        assertTrue(programadosVencidos(1e9).isEmpty())
        setProgramado("p1", 1.0)
        assertEquals("luego", programadosVencidos(2.0).single().body)

        // Lo entrante queda sin leer hasta que se lee.
        enqueueMessage("e1", "bob", "incoming", ByteArray(0), "TEXT", "hey")
        // Only the incoming e1 counts as unread; the outgoing and acked rows for bob do not.
        assertEquals(mapOf("bob" to 1), unreadCounts())
        // markConversationRead returns true only when it marked something; the second call finds
        // nothing left to mark.
        assertTrue(markConversationRead("bob"))
        assertFalse(markConversationRead("bob"))
        close()
    }

    @Test
    fun `grupos con miembros, roles y copias`() = abrir().run {
        val admin = identidad(3)
        // The group is stored with the admin's identity, list version 2 and a one-byte signed
        // list; it is not large.
        createGroup("g", "Amigos", admin.peerId, admin, soyAdmin = false, estado = "invitado", listaVersion = 2, listaFirmada = byteArrayOf(9))
        val g = group("g")!!
        assertEquals(admin, g.adminIdentidad)
        assertEquals(2 to false, g.listaVersion to g.grande)

        upsertGroupMember("g", "ana", "ana.onion", "activo")
        upsertGroupMember("g", "bea", null, "invitado")
        // Rol and moderator flag are set before the list is replaced, so their survival can be
        // checked afterwards.
        setMemberRol("g", "ana", 1)
        setMemberModerador("g", "ana", true)
        assertTrue(isActiveMember("g", "ana") && !isActiveMember("g", "bea"))
        assertEquals(1, memberRol("g", "ana"))

        // La lista firmada nueva: bea sale, ana sigue con su rol y su moderación, carla entra.
        replaceGroupMembers("g", listOf(
            SecureStorage.StoredGroupMember("ana", null, "activo", false),
            SecureStorage.StoredGroupMember("carla", "c.onion", "activo", false),
        ))
        val miembros = groupMembers("g").associateBy { it.peerId }
        assertEquals(setOf("ana", "carla"), miembros.keys)
        assertEquals(1, miembros.getValue("ana").rol)
        assertTrue(isModerador("g", "ana"))
        // The null onion in the new list does not overwrite the address Ana already had.
        assertEquals("ana.onion", miembros.getValue("ana").onion)

        // Un mensaje del grupo con una copia por miembro.
        enqueueMessage("msg", "g", "outgoing", ByteArray(0), "TEXT", "hola", "group_text")
        // Copies are per-member rows of type group_copy linked to the parent by groupParent; the
        // parent keeps an empty envelope.
        enqueueMessage("c-ana", "ana", "outgoing", byteArrayOf(1), "TEXT", msgType = "group_copy", groupParent = "msg")
        enqueueMessage("c-carla", "carla", "outgoing", byteArrayOf(2), "TEXT", msgType = "group_copy", groupParent = "msg")
        markAcked("c-ana")
        // After Ana's copy is acked and confirmed against its parent, progress is 1 confirmed out
        // of 2 copies.
        confirmarCopiaGrupo("c-ana", groupParentOf("c-ana")!!)
        assertEquals(1 to 2, groupCopyProgress("msg"))
        assertFalse(allGroupCopiesAcked("msg"))
        // Removing Carla's copies returns the affected parent; the only copy left is Ana's acked
        // one, so all are acked.
        assertEquals(listOf("msg"), deleteGroupCopiesForPeer("g", "carla"))
        assertTrue(allGroupCopiesAcked("msg"))

        // deleteGroup also removes the members and the copies that belonged to the group.
        deleteGroup("g")
        assertNull(group("g"))
        assertTrue(groupMembers("g").isEmpty() && !messageExists("c-ana"))
        close()
    }

    @Test
    fun `agenda de las notas`() = abrir().run {
        enqueueMessage("n1", "yo", "outgoing", ByteArray(0), "TEXT", "dentista", state = "acked")
        enqueueMessage("n2", "yo", "outgoing", ByteArray(0), "TEXT", "compra", state = "acked")
        val fila = SecureStorage.AgendaFila("n1", 0, false, "2030-01-02T10:00", "Europe/Madrid", 30, null, null, "0,15",
            100.0, null, null, null, null, 2)
        guardarAgenda(fila)
        // n2 differs only in its id, a later proximo of 500.0 and a postponement to 50.0.
        guardarAgenda(fila.copy(msgId = "n2", proximo = 500.0, pospuesto = 50.0))
        assertEquals(fila, agenda("n1"))
        assertEquals(setOf("n1", "n2"), agendaDe("yo").map { it.msgId }.toSet())
        // Manda el aplazamiento si lo hay.
        assertEquals(listOf("n2"), agendaVencida(60.0).map { it.msgId })
        // At 200.0 n1 is due at 100.0, and n2 is due through its postponement.
        assertEquals(listOf("n1", "n2"), agendaVencida(200.0).map { it.msgId }.sorted())

        deleteMessage("n1")
        assertNull(agenda("n1"))
        // n2 is removed with deleteMessageRow and then limpiarAgendaHuerfana; after both, its
        // agenda row is gone.
        deleteMessageRow("n2")
        limpiarAgendaHuerfana()
        assertNull(agenda("n2"))
        close()
    }

    @Test
    fun `canales y suscripciones`() = abrir().run {
        crearCanalPropio("c1", "Noticias", "")
        appendPublicacion("c1", 0, 1000L, ByteArray(32) { 1 }, ByteArray(32), byteArrayOf(7), byteArrayOf(8))
        // The second publication carries the first one's hash as its previous hash, forming a
        // chain.
        appendPublicacion("c1", 1, 1001L, ByteArray(32) { 2 }, ByteArray(32) { 1 }, byteArrayOf(7), byteArrayOf(8), etapa = 1)
        // After publications 0 and 1, seqActual is 2.
        assertEquals(2, listCanalesPropios().single().seqActual)
        val (seq, hash) = ultimaPublicacion("c1")!!
        assertEquals(1, seq)
        assertContentEquals(ByteArray(32) { 2 }, hash)
        // Reading from seq 1 returns only the second publication, the one with etapa 1.
        assertEquals(listOf(1), publicacionesDesde("c1", 1, 10).map { it.etapa })
        recortarPublicaciones("c1", 1)
        // After trimming at 1, reading from 0 returns only seq 1.
        assertEquals(listOf(1), publicacionesDesde("c1", 0, 10).map { it.seq })

        // A subscription starting at seq 5, created without a full identity, so identidad reads as
        // null.
        crearSuscripcion("s1", "Otro", "otro.onion", ByteArray(32) { 3 }, ByteArray(32) { 4 }, desdeSeq = 5)
        assertNull(suscripcion("s1")!!.identidad)
        setSuscripcionIdentidad("s1", ByteArray(32) { 5 }, ByteArray(1952) { 6 })
        insertarLectura("s1", 6, 10.0, "uno".encodeToByteArray(), ByteArray(32))
        insertarLectura("s1", 7, 11.0, "dos".encodeToByteArray(), ByteArray(32))
        avanzarSuscripcion("s1", 7, ByteArray(32) { 9 }, "Otro firmado", null)
        val s = suscripcion("s1")!!
        // Advancing sets the last seq to 7 and the signed name, while desdeSeq stays at 5.
        assertEquals(Triple(7, "Otro firmado", 5), Triple(s.ultimoSeq, s.nombre, s.desdeSeq))
        assertContentEquals(ByteArray(32) { 5 }, s.identidad!!.ed25519)
        // Both readings inserted at seq 6 and 7 count as unread for s1.
        assertEquals(mapOf("s1" to 2), sinLeerPorCanal())
        assertTrue(marcarCanalLeido("s1"))
        assertFalse(marcarCanalLeido("s1"))
        assertTrue(sinLeerPorCanal().isEmpty())

        borrarSuscripcion("s1")
        // Deleting the subscription also removes its readings.
        assertTrue(lecturas("s1").isEmpty() && listSuscripciones().isEmpty())
        close()
    }

    @Test
    fun `ajustes, cambio de clave y clave equivocada`() {
        abrir().run {
            assertNull(getSetting("tema"))
            setSetting("tema", "claro")
            // Setting the same key again overwrites the value, so the reopened base reads oscuro.
            setSetting("tema", "oscuro")
            changePassphrase("otra clave".toCharArray())
            close()
        }
        // After changePassphrase the old key no longer opens the file, and opening throws
        // SQLException.
        assertFailsWith<SQLException> { abrir() }
        abrir("otra clave".toCharArray()).run {
            assertEquals("oscuro", getSetting("tema"))
            close()
        }
    }

    @Test
    fun `una base con el esquema anterior se pone al día`() {
        val ana = identidad(1)
        AlmacenJdbc.abrir(ruta, clave).apply {
            // The tables are created in the older shape directly through AlmacenJdbc, before
            // SecureStorage has ever opened the file.
            ejecutar("CREATE TABLE messages (id TEXT PRIMARY KEY, peer_id TEXT NOT NULL, direction TEXT NOT NULL, " +
                "ciphertext_blob BLOB NOT NULL, bucket_size TEXT NOT NULL, fragment_index INTEGER, total_fragments INTEGER, " +
                "state TEXT NOT NULL DEFAULT 'pending', attempt_count INTEGER NOT NULL DEFAULT 0, next_retry_at REAL, " +
                "created_at REAL NOT NULL, acked_at REAL, ephemeral_ttl INTEGER)")
            ejecutar("CREATE TABLE contacts (peer_id TEXT PRIMARY KEY, display_name TEXT NOT NULL DEFAULT '', " +
                "onion_address TEXT, identity_ed25519 BLOB, identity_x25519 BLOB, ratchet_state TEXT, verified INTEGER NOT NULL DEFAULT 0)")
            ejecutar("CREATE TABLE group_members (group_id TEXT NOT NULL, peer_id TEXT NOT NULL, ed25519 BLOB NOT NULL, " +
                "x25519 BLOB NOT NULL, estado TEXT NOT NULL DEFAULT 'activo', presentado INTEGER NOT NULL DEFAULT 0, " +
                "added_at REAL NOT NULL, PRIMARY KEY (group_id, peer_id))")
            ejecutar("CREATE TABLE suscripciones (canal_id TEXT PRIMARY KEY, nombre TEXT NOT NULL, onion TEXT NOT NULL, " +
                "ed25519 BLOB NOT NULL, clave_lectura BLOB NOT NULL, created_at REAL NOT NULL)")
            ejecutar("INSERT INTO messages (id, peer_id, direction, ciphertext_blob, bucket_size, created_at) VALUES ('viejo', ?, 'incoming', X'', 'TEXT', 1.0)",
                arrayOf(ana.peerId))
            // The old contact has only an x25519 key and no ed25519 or ML-DSA key.
            ejecutar("INSERT INTO contacts (peer_id, display_name, identity_x25519) VALUES (?, 'Ana', ?)", arrayOf(ana.peerId, ana.x25519Public))
            ejecutar("INSERT INTO group_members (group_id, peer_id, ed25519, x25519, added_at) VALUES ('g', 'ana', X'01', X'02', 1.0)")
            ejecutar("INSERT INTO suscripciones (canal_id, nombre, onion, ed25519, clave_lectura, created_at) VALUES ('s', 'S', 'o', X'01', X'02', 1.0)")
            cerrar()
        }
        abrir().run {
            val viejo = storedMessage("viejo")!!
            // A row from the old schema reads with msgType text and an empty body.
            assertEquals("text" to "", viejo.msgType to viejo.body)
            // pie is a column the old table lacked, so storing and reading it proves the upgrade
            // added it.
            enqueueMessage("nuevo", ana.peerId, "outgoing", ByteArray(0), "TEXT", "foto.jpg", "attachment", pie = "mira")
            assertEquals("mira", storedMessage("nuevo")!!.pie)
            // La 1.x no tenía ML-DSA: el contacto queda sin identidad completa.
            assertNull(listContacts().single().identidad)
            // The contact without a full identity still appears in contactosParaDespedida.
            assertEquals(ana.peerId, contactosParaDespedida().single().peerId)

            // Sin el NOT NULL de la 1.x: miembros sin claves y suscripciones sin ed25519.
            upsertGroupMember("g", "bea", null, "activo")
            setMemberRol("g", "ana", 1)
            // The old member keeps the rol set here, and bea, added without keys, defaults to rol
            // 0.
            assertEquals(listOf("ana" to 1, "bea" to 0), groupMembers("g").map { it.peerId to it.rol })
            crearSuscripcion("s2", "Nueva", "n.onion", ByteArray(32), ByteArray(32))
            assertEquals(setOf("s", "s2"), listSuscripciones().map { it.canalId }.toSet())
            close()
        }
        // Abrir otra vez no vuelve a tocar nada.
        abrir().run {
            // Reopening an upgraded base keeps both members, with none dropped or duplicated.
            assertEquals(2, groupMembers("g").size)
            close()
        }
    }
}
