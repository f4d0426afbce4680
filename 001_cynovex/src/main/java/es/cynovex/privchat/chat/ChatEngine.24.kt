/*
 * Builds the chat screen's message lists and publishes chat state through a read-only StateFlow.
 * Messages are enriched with half-received incoming attachments and with poll tallies. Queued
 * outgoing batches are sent by popping them one at a time under a lock and sending each row, and a
 * latch is opened once the queue is drained. Mailbox and queue details from contacts are stored
 * only while colaCercaActiva is true. The class also wipes attachment files, seeds demo rows, and
 * builds edit and delete payloads, with contentKey and attachmentsDir shared by the attachment
 * paths.
 */
package es.cynovex.privchat.chat

import android.content.Context
import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.Pestillo
import es.cynovex.p2pmsg.protocol.AttachmentPayload
import es.cynovex.p2pmsg.protocol.ColaBuzon
import es.cynovex.p2pmsg.protocol.ColaCerca
import es.cynovex.p2pmsg.protocol.TextPayload
import es.cynovex.p2pmsg.storage.ContentVault
import es.cynovex.p2pmsg.storage.SecureDelete
import es.cynovex.p2pmsg.storage.SecureStorage
import java.io.File
import java.io.InputStream
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChatEngine(
    private val appContext: Context,
    private val storage: SecureStorage,
    private val identity: Identity,
    private val crypto: MessageCrypto,
) {
    /**
     * Mutable backing holder; outside code sees it only through the read-only state view below.
     */
    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state

    // Clave con la que se leen los adjuntos cifrados de attachmentsDir.
    @Volatile private var contentKey: ByteArray = crypto.deriveAesKeyForArchive(identity.pin)
    /**
     * Created at construction if absent, so every attachment path used later is
     * File(attachmentsDir, id).
     */
    private val attachmentsDir: File = File(appContext.filesDir, "secret/attachments").apply { mkdirs() }

    // Solo con esta cola activa se aceptan buzones y colas recibidos de contactos.
    private var colaCercaActiva: Boolean = false

    // Orden de los reels: por fecha de publicación y luego por índice.
    private val ordenReels: Comparator<SecureStorage.ReelGuardado> =
        compareBy({ it.publicadoEn }, { it.indice })

    /** Añade como mensajes las transferencias entrantes a medias del par, con su progreso. */
    private fun List<MessageUi>.conEntrantesAMedias(peerId: String): List<MessageUi> {
        val parciales = storage.transferenciasActivas("incoming", peerId)
        // With no partial transfers the list is returned as is, without re-sorting.
        if (parciales.isEmpty()) return this
        // The name comes from the header in fragment 0; if that fragment or header can't be read,
        // the name is an empty string.
        val extra = parciales.map { t ->
            val nombre = ContentVault.leerFragmentoV3(contentKey, File(attachmentsDir, t.id), 0)
                ?.let { AttachmentPayload.leerCabecera(it)?.name } ?: ""
            var recibidos = 0
            // recibidos is a bitmap with one bit per fragment. The mask stops sign extension, so a
            // byte of -1 counts 8 rather than 32; bytes 0xFF and 0x03 give 10 received.
            t.recibidos?.forEach { recibidos += Integer.bitCount(it.toInt() and 0xff) }
            // The size is totalFrag times the fragment size, computed in Long: 10 fragments of
            // 65536 give 655360. Progress is the pair received to total.
            MessageUi(
                t.id,
                false,
                nombre,
                AttachmentUi(
                    t.id,
                    nombre,
                    t.totalFrag.toLong() * t.trozo,
                    recibidos to t.totalFrag,
                    0,
                    null,
                    false,
                    false,
                    true,
                ),
                null,
                null,
                null,
                null,
                null,
                MessageState.ACKED,
                0,
                t.createdAt,
                formatearHora(t.createdAt),
            )
        }
        // Merges and sorts by createdAt, so partial transfers sit among the stored messages in
        // time order.
        return (this + extra).sortedBy { it.createdAt }
    }

    /** Sustituye los mensajes que son encuestas por su vista con recuento de votos. */
    private fun List<MessageUi>.conEncuestas(
        encuestas: Map<String, SecureStorage.EncuestaGuardada>,
        votos: List<SecureStorage.VotoGuardado>,
        soyAdmin: Boolean = false,
    ): List<MessageUi> {
        if (encuestas.isEmpty()) return this
        // Groups votes by poll id so each message looks up only its own votes.
        val votosPorEncuesta = votos.groupBy { it.encuestaId }
        return map { m ->
            encuestas[m.id]?.let { e ->
                val suyos = votosPorEncuesta[m.id].orEmpty()
                // Marks as chosen the indices of the first vote whose peerId equals the peerId in
                // scope; with no such vote, nothing is marked.
                val mios = suyos.firstOrNull { it.peerId == peerId }?.indices.orEmpty().toSet()
                // Each option counts the votes that include its index: with votes [0,2] and [2],
                // option 2 scores 2 and option 0 scores 1.
                val opciones = e.opciones.mapIndexed { i, texto ->
                    OpcionEncuestaUi(texto, suyos.count { it.indices.contains(i) }, mios.contains(i))
                }
                // Voters count only votes with at least one index. A poll can be closed only while
                // it is open and either has no author or soyAdmin is true. Messages that are not
                // polls pass through unchanged.
                m.copy(
                    encuesta = EncuestaUi(
                        m.id,
                        m.body,
                        opciones,
                        e.multiple,
                        suyos.count { it.indices.isNotEmpty() },
                        e.cerrada,
                        !e.cerrada && (e.autor == null || soyAdmin),
                    )
                )
            } ?: m
        }
    }

    /** Filtro de invitación multiuso: no acepta ninguna. */
    private fun invitacionMultiusoFiltro(it: String): Boolean = false

    /** Entrada de bytes del transporte iniciado en start(). */
    private fun alRecibirWire(it: ByteArray) {
        onWire(it)
    }

    private fun siguienteLote(
        cerrojoCola: Cerrojo,
        cola: ArrayDeque<List<SecureStorage.DueMessage>>,
    ): List<SecureStorage.DueMessage>? {
        // The lock is held only while a batch is popped, not while it is sent, so others can
        // enqueue during sending; null means the queue is empty.
        cerrojoCola.tomar()
        try {
            return cola.removeFirstOrNull()
        } finally {
            cerrojoCola.soltar()
        }
    }

    /** Envía lote a lote hasta vaciar la cola; un envío fallido solo se registra. */
    private fun drenarCola(cerrojoCola: Cerrojo, cola: ArrayDeque<List<SecureStorage.DueMessage>>) {
        // Ends only when a pop finds the queue empty, so batches added during sending are also
        // sent.
        while (true) {
            val filas = siguienteLote(cerrojoCola, cola) ?: return
            for (f in filas) {
                // A failing row is logged with the first 8 characters of its id and the loop moves
                // on; it is not retried here.
                runCatching { enviarFila(f) }.onFailure {
                    Registro.w("ChatEngine", "Envio de ${f.id.take(8)} fallido", it)
                }
            }
        }
    }

    private fun drenarYAbrir(
        pestillo: Pestillo,
        cerrojoCola: Cerrojo,
        cola: ArrayDeque<List<SecureStorage.DueMessage>>,
    ) {
        // The finally block opens the latch even if draining throws, so anything waiting on it is
        // released.
        try {
            drenarCola(cerrojoCola, cola)
        } finally {
            pestillo.abrir()
        }
    }

    /** Borra de forma segura el fichero del adjunto, si existe. */
    private fun borrarAdjunto(id: String) {
        val file = File(attachmentsDir, id)
        // A missing file is a no-op.
        if (file.exists()) {
            SecureDelete.wipe(file)
        }
    }

    private fun alLeerBuzon(sender: String, b: ColaBuzon.Leida) {
        if (colaCercaActiva) {
            storage.setBuzonDeContacto(sender, b.direccion)
        }
    }

    private fun alRecibirCola(sender: String, cola: ColaCerca.Cola) {
        if (colaCercaActiva) {
            clavesPar.colaRecibida(sender, cola)
        }
    }

    private fun filaDemoConversacion(
        bob: String,
        base: Double,
        lejos: Double,
        id: String,
        dir: String,
        cuerpo: String,
        tipo: String,
        estado: String,
        offset: Int,
    ) {
        // Demo rows carry an empty payload. The state "acked" goes through markAcked and any other
        // state through markState, and times are seeded at base plus offset.
        storage.enqueueMessage(id, bob, dir, ByteArray(0), "b1k", cuerpo, tipo)
        if (estado == "acked") {
            storage.markAcked(id)
        } else {
            storage.markState(id, estado)
        }
        storage.debugSeedTimes(id, base + offset, lejos)
    }

    private fun filaDemoGrupo(
        groupId: String,
        base: Double,
        lejos: Double,
        id: String,
        dir: String,
        cuerpo: String,
        remitente: String,
        offset: Int,
    ) {
        // Deleting first makes re-seeding replace a row with the same id; group demo rows are
        // always acked.
        storage.deleteMessageRow(id)
        storage.enqueueMessage(
            id, groupId, dir, ByteArray(0), "TEXT", cuerpo, "group_text",
            null, null, null, null, remitente,
        )
        storage.markAcked(id)
        storage.debugSeedTimes(id, base + offset, lejos)
    }

    /** Cuerpo de la edición de un mensaje para el destino `d`. */
    private fun payloadEdicion(
        nuevo: String,
        msgId: String,
        validas: List<TextPayload.Mencion>,
        contactos: Map<String, SecureStorage.StoredContact>,
        d: String,
    ): ByteArray = payloadTextoPara(d, nuevo, msgId, validas, true, contactos)

    /** Cuerpo del borrado para todos del mensaje `msgId`. */
    private fun payloadEliminar(msgId: String, it: String): ByteArray =
        TextPayload.encode("", msgId, false, false, true)

    /**
     * Own reactions show as "yo", others by author, and "el" when the author is null.
     */
    private fun autorDe(r: SecureStorage.ReaccionGuardada): String =
        if (r.mia) "yo" else r.autor ?: "el"

    data class CuracionPq(val activaDesde: Long, val parada: Boolean)

    private class Cursor(val entrada: InputStream, var indice: Int)

    /**
     * The message includes the clip limit that was exceeded.
     */
    class DemasiadosClips(val maximo: Int) : IllegalStateException("La historia ya tiene $maximo clips")

    class OrigenPerdido(val origen: String) : IllegalStateException("El documento ya no esta")

    class PaqueteCreado(val id: String, val fichero: ByteArray, val nSobres: Int)

    class PaqueteImportado(val peerId: String, val nSobres: Int, val abiertos: Int)
}
