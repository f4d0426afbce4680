package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.comun.escribirBytes
import es.cynovex.p2pmsg.comun.leerBytes
import es.cynovex.p2pmsg.comun.leerTodo
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.protocol.AttachmentPayload
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.ReelBloque
import es.cynovex.p2pmsg.protocol.capacidadBucket
import es.cynovex.p2pmsg.protocol.singleFragmentAttachment
import es.cynovex.p2pmsg.storage.ContentVault
import es.cynovex.p2pmsg.storage.SecureDelete
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.transport.Transport
import java.io.File
import kotlinx.coroutines.flow.StateFlow

class ChatEngine(
  private val storage: SecureStorage,
  private val transport: Transport,
  private val attachmentsDir: File,
  contentKey: ByteArray,
) {

  @Volatile private var contentKey: ByteArray = contentKey
  private val sessionLock = Cerrojo()
  val state: StateFlow<ChatState>
  private val diferido = HiloUnico()

  class DemasiadosClips(val maximo: Int) : IllegalStateException("La historia ya tiene $maximo clips")

  private fun sendAck(peerId: String, originalMsgId: ByteArray, fragmentIndex: Int?) {
    val peerAddress = storage.getOnionAddress(peerId) ?: return
    // The ratchet is advanced, saved and sealed under one lock so that two concurrent sends never
    // encrypt from the same ratchet state. The network send runs after the lock is released.
    sessionLock.tomar()
    val envelope = try {
      // With no session no ACK is sent. The finally block still releases the lock.
      val ratchet = session(peerId) ?: return
      val ack = Packet.newAck(originalMsgId, fragmentIndex)
      val sessionBytes = cifrar(ratchet, ack, peerId)
      guardarRatchet(peerId, ratchet)
      sellar(peerId, ratchet, sessionBytes, false)
    } finally {
      sessionLock.soltar()
    }
    // The ACK is queued for reenviarAcksPendientes only when both direct delivery and the mailbox
    // fail. A storage error there is swallowed and that ACK is dropped.
    if (!transport.send(peerAddress, envelope) && !dejarEnSuBuzon(peerId, envelope)) {
      Registro.w("ChatEngine",
        "No se pudo enviar el ACK a ${peerId.take(8)}: se guarda para el paquete de vuelta")
      // Se reintenta más tarde desde reenviarAcksPendientes.
      runCatching { storage.guardarAckPendiente(peerId, envelope) }
    }
  }

  private fun reenviarAcksPendientes(peerId: String) {
    val pendientes = storage.sacarAcksPendientes(peerId)
    if (pendientes.isEmpty()) return
    val peerAddress = storage.getOnionAddress(peerId) ?: return
    for (sobre in pendientes) {
      if (!transport.send(peerAddress, sobre)) {
        // Envelopes that fail again are stored back, so they stay pending until a send succeeds.
        storage.guardarAckPendiente(peerId, sobre)
      }
    }
  }

  private fun writeAttachment(name: String, content: ByteArray) {
    attachmentsDir.mkdirs()
    // Attachments are stored under their message id, wrapped with the current contentKey.
    escribirBytes(File(attachmentsDir, name), ContentVault.wrap(contentKey, content))
  }

  fun marcarUnaVezVista(id: String) {
    val m = storage.storedMessage(id) ?: return
    // This only applies to attachments in the unaVez state 1. State 2 is set even if the file was
    // already gone.
    if (m.msgType == "attachment" && m.unaVez == 1) {
      val file = File(attachmentsDir, id)
      if (file.exists()) SecureDelete.wipe(file)
      storage.setUnaVez(id, 2)
      refresh()
    }
  }

  fun readAttachment(id: String): ByteArray {
    val file = File(attachmentsDir, id)
    if (ContentVault.esPorFragmentos(file)) {
      val m = storage.storedMessage(id)
      // If the message row is missing, the header and tail lengths are read as 0.
      return ContentVault.leerV3(contentKey, file, m?.cabeceraBytes ?: 0, m?.colaBytes ?: 0)
        .use { leerTodo(it) }
    }
    return ContentVault.unwrap(contentKey, leerBytes(file))
  }

  fun rekeyStorage(passphrase: CharArray) {
    storage.changePassphrase(passphrase)
  }

  /**
   * A missing setting reads as false, because only "1" counts as on.
   */
  fun reelsSoloVerificados(): Boolean = storage.getSetting("reels.solo_verificados") == "1"

  fun setReelsSoloVerificados(solo: Boolean) {
    storage.setSetting("reels.solo_verificados", if (solo) "1" else "0")
    refresh()
  }

  fun reelsSoloWifi(): Boolean = storage.getSetting("reels.solo_wifi") == "1"

  fun setReelsSoloWifi(solo: Boolean) {
    storage.setSetting("reels.solo_wifi", if (solo) "1" else "0")
    // Only turning wifi-only off triggers an immediate retry pass, on the diferido thread.
    if (!solo) {
      diferido.ejecutar { runCatching { processRetryTick() } }
    }
  }

  fun reelsFilaVisible(): Boolean = storage.getSetting("reels.fila") == "1"

  fun setReelsFilaVisible(visible: Boolean) {
    storage.setSetting("reels.fila", if (visible) "1" else "0")
    refresh()
  }

  fun setReelsExcluido(peerId: String, excluido: Boolean) {
    storage.setReelsExcluido(peerId, excluido)
    refresh()
  }

  fun setReelsOcultos(peerId: String, ocultos: Boolean) {
    storage.setReelsOcultos(peerId, ocultos)
    refresh()
  }

  fun audienciaReels(): List<SecureStorage.StoredContact> =
    storage.listContacts().filter { elegibleReels(it) }

  private fun elegibleReels(c: SecureStorage.StoredContact): Boolean =
    c.soportaReels && !c.reelsExcluido && !c.bloqueado && !c.caducado &&
      (!reelsSoloVerificados() || c.verified) && tieneSesion(c.peerId)

  /** Número de destinatarios y bytes estimados de enviar [clips] clips a cada uno. */
  fun costeReel(clips: Int = 1): Pair<Int, Long> {
    val n = audienciaReels().size
    // n is widened to Long before multiplying so the product cannot overflow Int. For example, 3
    // recipients and 2 clips give 3 × 2 × 1048776 = 6292656 bytes.
    return n to n.toLong() * clips * 1048776L
  }

  private fun misClipsVivos(): List<SecureStorage.ReelGuardado> =
    storage.reelsVivos(ahoraMs())
      .filter { it.outgoing && it.peerId == peerId }
      .sortedBy { it.indice }

  fun publicarReel(name: String, content: ByteArray, pie: String = "", vidaMs: Long = 86400000L): String {
    val vivos = misClipsVivos()
    // A story holds at most 4 live clips, so the fifth one throws.
    if (vivos.size >= 4) throw DemasiadosClips(4)
    val ahora = ahoraMs()
    // Todos los clips vivos comparten el id de la historia.
    val reelId = vivos.firstOrNull()?.reelId ?: hex(CryptoPrimitives.randomBytes(16))
    // The index follows the highest live index: the first clip gets 0, and live clips 0, 1 and 3
    // give 4.
    val indice = (vivos.maxOfOrNull { it.indice } ?: -1) + 1
    val bloque = ReelBloque(reelId, indice, ahora, ahora + vidaMs)
    val pieLimpio = pie.trim()
    val payload = AttachmentPayload.encode(name, content, pieLimpio, false, bloque)
    val techo = capacidadBucket("ATTACHMENT_FRAGMENT")
    // The size is checked before anything is written, so an oversized clip leaves no file and no
    // row.
    if (payload.size > techo) throw DemasiadoGrande(payload.size, techo)
    val clipId = hex(CryptoPrimitives.randomBytes(16))
    writeAttachment(clipId, content)
    // The local copy has an empty body and starts as acked. Delivery is tracked per recipient
    // through the reel_copia rows.
    storage.enqueueMessage(clipId, peerId, "outgoing", ByteArray(0), "ATTACHMENT_FRAGMENT", name, "reel",
      pie = pieLimpio.ifBlank { null }, status = "acked",
      reelId = reelId, reelIndice = indice, reelPublicadoEn = ahora, reelCaducaEn = ahora + vidaMs)
    storage.setSetting("reels.fila", "1")
    val audiencia = audienciaReels()
    for (c in audiencia) {
      encolarCopiaReel(c.peerId, clipId, name, payload, bloque)
    }
    Registro.i("ChatEngine",
      "Historia ${clipId.take(8)} (clip $indice) publicada a ${audiencia.size} contacto(s): ${payload.size} B")
    refresh()
    diferido.ejecutar { runCatching { processRetryTick() } }
    return clipId
  }

  private fun encolarCopiaReel(destino: String, clipId: String, name: String, payload: ByteArray, bloque: ReelBloque) {
    sessionLock.tomar()
    try {
      // Una sola copia por destinatario y clip.
      if (storage.copiasDeReel(clipId).any { it.peerId == destino }) return
      val ratchet = session(destino) ?: return
      val fragmento = singleFragmentAttachment(payload)
      val copiaId = hex(fragmento.msgId)
      enqueueOutgoing(destino, ratchet, fragmento, "$copiaId-0", null, "fragment", null)
      storage.enqueueMessage(copiaId, destino, "outgoing", ByteArray(0), fragmento.bucket, name, "reel_copia",
        fragmentCount = 1, copiaDe = clipId,
        reelId = bloque.reelId, reelIndice = bloque.indice,
        reelPublicadoEn = bloque.publicadoEn, reelCaducaEn = bloque.caducaEn)
    } finally {
      sessionLock.soltar()
    }
  }

  private fun aprenderSoporteGrande(peerId: String) {
    val c = storage.listContacts().firstOrNull { it.peerId == peerId } ?: return
    if (c.soportaGrande) return
    storage.setSoportaGrande(peerId)
    Registro.i("ChatEngine", "${peerId.take(8)} lee los grupos grandes")
    if (miNombre() != null) {
      storage.setPerfilEnviado(peerId, 0L)
      enviarMiFotoSiToca(peerId)
    }
    refresh()
  }

  private fun aprenderSoporteReels(peerId: String) {
    val c = storage.listContacts().firstOrNull { it.peerId == peerId } ?: return
    if (c.soportaReels) return
    storage.setSoportaReels(peerId)
    Registro.i("ChatEngine", "${peerId.take(8)} sabe recibir historias")
    // c was read before the flag was set, so the copy stands in for the updated contact.
    if (!elegibleReels(c.copy(soportaReels = true))) {
      refresh()
      return
    }
    // Se le mandan los clips que siguen vivos.
    var alguna = false
    for (clip in misClipsVivos()) {
      val bloque = ReelBloque(clip.reelId, clip.indice, clip.publicadoEn, clip.caducaEn)
      val payload = runCatching {
        AttachmentPayload.encode(clip.nombre, readAttachment(clip.id), clip.pie ?: "", false, bloque)
      }.getOrNull() ?: continue
      encolarCopiaReel(peerId, clip.id, clip.nombre, payload, bloque)
      alguna = true
    }
    refresh()
    if (alguna) {
      diferido.ejecutar { runCatching { processRetryTick(peerId) } }
    }
  }
}
