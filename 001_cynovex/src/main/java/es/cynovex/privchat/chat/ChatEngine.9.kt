package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.SumideroEnMemoria
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.comun.getUsableSpace
import es.cynovex.p2pmsg.protocol.AttachmentPayload
import es.cynovex.p2pmsg.protocol.MsgType
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.capacidadBucket
import es.cynovex.p2pmsg.storage.ContentVault
import es.cynovex.p2pmsg.storage.SecureDelete
import es.cynovex.p2pmsg.storage.SecureStorage
import java.io.EOFException
import java.io.File
import java.io.InputStream

class ChatEngine(
    private val storage: SecureStorage,
    /** Directorio de los ficheros-archivo. */
    private val attachmentsDir: File,
) {
    /** Llave de los ficheros-archivo (vault v3), en memoria. */
    @Volatile
    private var contentKey: ByteArray = ByteArray(0)

    private val sessionLock = Cerrojo()

    private var onIncomingText: ((peerId: String, text: String) -> Unit)? = null

    private var onMensajeEntrante: ((peerId: String, msgIdHex: String) -> Unit)? = null

    /** Cauce diferido. */
    private val diferido = HiloUnico("cauce-diferido")

    // ----- adjunto saliente -----

    /** Cursor de lectura de un envío en curso. */
    private class Cursor(val entrada: InputStream, var indice: Int)

    /** Transferencias salientes abiertas, por id. */
    private val cursores = mutableMapOf<String, Cursor>()

    private fun cerrarCursor(id: String) {
        // The cursor is removed from the map first, and errors on close are ignored.
        cursores.remove(id)?.let { runCatching { it.entrada.close() } }
    }

    /**
     * Empuja las transferencias salientes activas, con hasta 16 fragmentos enviados sin
     * confirmar por transferencia.
     *
     * Las que pasan 24 h sin que se confirme ningún fragmento se rinden y su mensaje queda
     * en fallido. Las entrantes que pasan 24 h sin fragmentos se borran.
     */
    private fun avanzarTransferencias(peerId: String? = null) {
        // Time is handled in seconds here, so 86400.0 is 24 h measured against ultimoOk.
        val ahora = ahoraMs() / 1_000.0
        for (t in storage.transferenciasActivas("outgoing", peerId)) {
            // This runs before the 24 h check so that a fully confirmed send is closed as done and
            // never given up.
            if (t.confirmados >= t.totalFrag) {
                // Todos los fragmentos confirmados: el envío acabó
                storage.setEstadoTransferencia(t.id, "hecha")
                cerrarCursor(t.id)
                continue
            }
            // ¿24 h sin confirmar nada?
            if (ahora - t.ultimoOk > 86400.0) {
                rendirTransferencia(t.id, "24 h sin confirmar ningun fragmento")
                continue
            }
            var i = t.siguiente
            // Keeps at most 16 fragments in flight past the last confirmed one. With confirmados =
            // 10 and siguiente = 20, fragments 20 to 25 go out, and 26 waits for more
            // confirmations.
            while (i - t.confirmados < 16 && i < t.totalFrag) {
                // Si el origen ya no se puede leer o ya no existe, la transferencia se
                // rinde con su motivo registrado.
                val payload = try {
                    leerPayloadFragmento(t, i)
                } catch (e: Exception) {
                    Registro.w("ChatEngine",
                        "Transferencia ${t.id.take(8)}: no se pudo leer el fragmento $i", e)
                    rendirTransferencia(t.id, "el documento ya no se puede leer")
                    break
                } ?: run {
                    rendirTransferencia(t.id, "el documento ya no esta")
                    break
                }
                // The lock covers only the session lookup and the enqueue. Reading the document
                // happens outside it.
                sessionLock.tomar()
                val encolado: Boolean = try {
                    val state = session(t.peerId)
                    if (state == null) {
                        // Sin sesión con el contacto: no se encola
                        false
                    } else {
                        enqueueOutgoing(
                            peerId = t.peerId,
                            state = state,
                            packet = Packet(
                                MsgType.ATTACHMENT_FRAGMENT,
                                t.id.aBytes(16),
                                i,
                                t.totalFrag,
                                payload,
                                "ATTACHMENT_FRAGMENT",
                            ),
                            keyBase = "${t.id}-$i",
                            fallbackText = null,
                            kind = "fragment",
                            seconds = t.ttl,
                        )
                        true
                    }
                } finally {
                    sessionLock.soltar()
                }
                // With no session the loop stops without moving siguiente, so the same fragment is
                // tried again on the next pass.
                if (!encolado) break
                i += 1
                // siguiente is saved after every enqueue, so a later pass resumes after the last
                // fragment already queued.
                storage.avanzarTransferencia(t.id, i)
            }
        }
        // Entrantes sin fragmentos en 24 h: se borran su fichero y su transferencia.
        for (t in storage.transferenciasActivas("incoming")) {
            if (ahora - t.ultimoOk > 86400.0) {
                Registro.i("ChatEngine", "Entrante ${t.id.take(8)} abandonada: 24 h sin fragmentos")
                // The file is wiped before its row goes, so no row is left pointing to a deleted
                // file.
                File(attachmentsDir, t.id).takeIf { it.exists() }?.let { SecureDelete.wipe(it) }
                storage.borrarTransferencia(t.id)
            }
        }
    }

    /** Da por rendida una transferencia saliente: aviso visible, contenido intacto. */
    private fun rendirTransferencia(id: String, motivo: String) {
        Registro.w("ChatEngine", "Transferencia ${id.take(8)} rendida: $motivo")
        storage.setEstadoTransferencia(id, "rendida")
        cerrarCursor(id)
        // El mensaje pasa a fallido; el contenido no se borra.
        storage.markState(id, "failed")
        refresh()
    }

    /**
     * Reanuda una transferencia rendida: la reactiva, marca su mensaje como pendiente y
     * lanza un reintento en el cauce diferido.
     */
    fun continuarTransferencia(id: String) {
        val t = storage.transferencia(id) ?: return
        // Only transfers that were given up can be resumed.
        if (t.estado != "rendida") return
        storage.reactivarTransferencia(id)
        storage.markState(id, "pending")
        refresh()
        val peerId = t.peerId
        // Errors in the retry are swallowed here and do not reach the deferred thread.
        diferido.ejecutar { runCatching { processRetryTick(peerId) } }
    }

    /**
     * Lee el payload de un fragmento (0 ≤ i < total): cabecera, contenido y cola según
     * dónde caiga.
     *
     * Un cursor por transferencia avanza hacia adelante con cada fragmento. Si el
     * documento mide menos de lo anunciado se lanza [EOFException]; si el origen ya no
     * se puede abrir se devuelve null.
     */
    private fun leerPayloadFragmento(t: SecureStorage.Transferencia, i: Int): ByteArray? {
        // The stream is header, then content, then tail. Fragment i covers [i*trozo,
        // min(i*trozo+trozo, total)). With header 100, content 1000, tail 50 and trozo 512,
        // fragment 2 is bytes 1024 to 1150: content 924 to 1000 plus all 50 tail bytes.
        val totalBytes = t.cabeceraBytes + t.totalBytes + t.colaBytes
        val desde = i.toLong() * t.trozo
        val hasta = (desde + t.trozo).coerceAtMost(totalBytes)
        // An index past the end of the stream yields an empty payload.
        if (hasta <= desde) return ByteArray(0)
        // Un buffer con la capacidad del fragmento reservada de entrada.
        val salida = SumideroEnMemoria((hasta - desde).toInt())

        // Cabecera: se recompone de su nombre
        if (desde < t.cabeceraBytes) {
            val cabecera = AttachmentPayload.cabecera(t.nombre)
            val hastaCab = hasta.coerceAtMost(t.cabeceraBytes)
            // The rebuilt header must measure exactly cabeceraBytes, or the later bands shift.
            salida.write(cabecera, desde.toInt(), (hastaCab - desde).toInt())
        }

        // Contenido: solo si el fragmento toca la banda del contenido
        val finContenido = t.cabeceraBytes + t.totalBytes
        val cDesde = maxOf(desde, t.cabeceraBytes) - t.cabeceraBytes
        val cHasta = minOf(hasta, finContenido) - t.cabeceraBytes
        if (cHasta > cDesde) {
            // An origin that cannot be opened makes the whole fragment null, and the caller gives
            // the transfer up.
            val cursor = cursorPara(t, i, cDesde) ?: return null
            var pendiente = cHasta - cDesde
            val buf = ByteArray(65536)
            while (pendiente > 0) {
                // A read may return fewer bytes than asked, so the loop runs until the band is
                // filled.
                val leidos = cursor.entrada.read(buf, 0, minOf(pendiente, buf.size.toLong()).toInt())
                if (leidos < 0) throw EOFException("El documento mide menos de lo anunciado")
                salida.write(buf, 0, leidos)
                pendiente -= leidos
            }
            // The stream now sits at the end of this band, so fragment i+1 can reuse it without
            // reopening.
            cursor.indice = i + 1
        }

        // Cola: se recompone del pie
        if (hasta > finContenido) {
            val cola = AttachmentPayload.cola(t.pie.orEmpty(), false)
            val kDesde = maxOf(desde, finContenido) - finContenido
            salida.write(cola, kDesde.toInt(), (hasta - finContenido - kDesde).toInt())
        }
        return salida.toByteArray()
    }

    /** Cursor de lectura posicionado al inicio del contenido para el fragmento pedido. */
    private fun cursorPara(t: SecureStorage.Transferencia, i: Int, contenidoDesde: Long): Cursor? {
        val actual = cursores[t.id]
        // Reuse is valid only when the stream stands exactly where fragment i begins.
        if (actual != null && actual.indice == i) return actual
        // Retroceso o salto: se cierra el cursor y se reabre el origen en la posición pedida.
        cerrarCursor(t.id)
        // A transfer without an origin cannot be read and is treated like a missing document.
        val entrada = abrirOrigen(t.origen ?: return null, contenidoDesde) ?: return null
        return Cursor(entrada, i).also { cursores[t.id] = it }
    }

    private fun receiveFragment(sender: String, packet: Packet) {
        val msgIdHex = packet.msgId.hex()

        // ¿Ya se tiene todo el mensaje? Entonces el fragmento tardío no hace falta
        if (!storage.messageExists(msgIdHex)) {
            try {
                guardarFragmentoEntrante(sender, msgIdHex, packet)
            } catch (t: Throwable) {
                // El fallo se registra; el fragmento se acusa igualmente.
                Registro.w("ChatEngine",
                    "Fragmento ${packet.fragmentIndex} de ${msgIdHex.take(8)} no se pudo guardar", t)
            }
        }
        // Cada fragmento se acusa de forma independiente, dupes incluidos.
        sendAck(sender, packet.msgId, packet.fragmentIndex)
    }

    /**
     * Guarda un fragmento entrante en el fichero del vault v3 y, al completarse el
     * adjunto, registra el mensaje.
     */
    private fun guardarFragmentoEntrante(sender: String, msgIdHex: String, packet: Packet) {
        val total = packet.totalFragments
        // An index out of range, or a total of zero or less, is dropped before any file is
        // touched.
        if (total <= 0 || packet.fragmentIndex !in 0 until total) return

        val trozo = capacidadBucket(packet.bucket)
        val fichero = File(attachmentsDir, msgIdHex)
        var transfer = storage.transferencia(msgIdHex)

        // Si el espacio libre conocido no alcanza para el fragmento más una reserva de
        // 64 MiB, el fragmento espera. Un espacio desconocido (0) no lo detiene.
        val libre = runCatching { getUsableSpace(attachmentsDir) }.getOrDefault(0L)
        // The fragment waits when known free space is under trozo plus 64 MiB. With trozo = 65536
        // and 50 MiB free, it waits. A reading of 0 counts as unknown and lets it through.
        if (libre in 1 until trozo + 67108864L) {
            Registro.w("ChatEngine",
                "Adjunto ${msgIdHex.take(8)}: quedan $libre B; este fragmento espera")
            return
        }

        // A new file and transfer are created both when no transfer row exists and when the file
        // is gone.
        if (transfer == null || !fichero.exists()) {
            // Primer fragmento que llega de este adjunto: se crea su fichero v3.
            attachmentsDir.mkdirs()
            ContentVault.crearV3(contentKey, fichero, trozo, total)
            storage.crearTransferencia(
                msgIdHex,
                sender,
                "incoming",
                null,
                "",
                null,
                storage.getEphemeralTtl(sender),
                0L,
                total,
                trozo,
                0,
                0,
                false,
            )
            // Los fragmentos que la versión anterior guardaba en filas pasan al fichero.
            migrarFragmentosEnFilas(sender, msgIdHex, fichero, total)
            // The row is read back so the checks below use the stored descriptor.
            transfer = storage.transferencia(msgIdHex) ?: return
        }
        // Offsets in the file depend on trozo and totalFrag, so a fragment that disagrees with
        // them is not written.
        if (transfer.totalFrag != total || transfer.trozo != trozo) {
            // Descriptor que no cuadra con el fichero existente: ignorado sin tocar nada.
            Registro.w("ChatEngine",
                "Adjunto ${msgIdHex.take(8)} con fragmentos que no cuadran: se ignora")
            return
        }

        if (storage.fragmentoRecibido(msgIdHex, packet.fragmentIndex)) return

        // Un fragmento ya escrito en el fichero se cuenta sin reescribirlo.
        if (ContentVault.fragmentoEscritoV3(fichero, packet.fragmentIndex)) {
            Registro.w("ChatEngine",
                "Fragmento ${packet.fragmentIndex} de ${msgIdHex.take(8)} ya estaba escrito: no se reescribe")
            val recibidos = storage.marcarFragmentoRecibido(msgIdHex, packet.fragmentIndex, total)
            // marcarFragmentoRecibido returns the count received so far, and reaching total
            // completes the adjunto.
            if (recibidos >= total) completarEntrante(sender, msgIdHex, fichero, total, packet.bucket)
            else refrescarParcial()
            return
        }
        ContentVault.escribirFragmentoV3(contentKey, fichero, packet.fragmentIndex, packet.payload)
        val recibidos = storage.marcarFragmentoRecibido(msgIdHex, packet.fragmentIndex, total)
        if (recibidos >= total) {
            completarEntrante(sender, msgIdHex, fichero, total, packet.bucket)
        } else {
            refrescarParcial()
        }
    }

    /**
     * Pasa al fichero v3 los fragmentos que la versión anterior guardaba en filas, los
     * marca como recibidos y borra las filas.
     */
    private fun migrarFragmentosEnFilas(sender: String, msgIdHex: String, fichero: File, total: Int) {
        val rows = storage.incomingFragmentSizes(sender, msgIdHex)
        if (rows.isEmpty()) return
        Registro.i("ChatEngine",
            "Adjunto ${msgIdHex.take(8)}: ${rows.size} fragmentos de la version anterior pasan al fichero")
        // Fragments are written in index order. One that fails is skipped unmarked, so a resent
        // copy is still accepted.
        for (i in rows.keys.sorted()) {
            val payload = storage.incomingFragment(sender, msgIdHex, i) ?: continue
            try {
                ContentVault.escribirFragmentoV3(contentKey, fichero, i, payload)
            } catch (t: Throwable) {
                Registro.w("ChatEngine", "Fragmento $i de ${msgIdHex.take(8)} no migrado", t)
                continue
            }
            storage.marcarFragmentoRecibido(msgIdHex, i, total)
        }
        // The rows are deleted even when some fragments failed to migrate.
        storage.deleteFragments(sender, msgIdHex)
    }

    /**
     * El adjunto está completo: lee su cabecera y su cola del fichero, comprueba el
     * tamaño del contenido y registra el mensaje.
     */
    private fun completarEntrante(sender: String, msgIdHex: String, fichero: File, total: Int, bucket: String) {
        // The header always starts in fragment 0.
        val cabiv = ContentVault.leerFragmentoV3(contentKey, fichero, 0)
        val cabecera = cabiv?.let { AttachmentPayload.leerCabecera(it) }
        if (cabecera == null) {
            Registro.w("ChatEngine",
                "Adjunto ${msgIdHex.take(8)} de ${sender.take(8)} con cabecera ilegible: descartado")
            if (fichero.exists()) SecureDelete.wipe(fichero)
            storage.borrarTransferencia(msgIdHex)
            return
        }
        // With a single fragment, header and tail share the same payload.
        val colaIv = if (total == 1) cabiv
            else ContentVault.leerFragmentoV3(contentKey, fichero, total - 1)
        // Unlike an unreadable header, this leaves the file and the transfer in place.
        if (colaIv == null) return  // cola ilegible: no hay nada más que hacer
        // The tail may begin inside the penultimate fragment, so up to its last 4160 bytes are put
        // in front of the last fragment before parsing.
        val ventanaConocida = if (total >= 2) {
            ContentVault.leerFragmentoV3(contentKey, fichero, total - 2)
                ?.let { it.copyOfRange(maxOf(0, it.size - 4160), it.size) }
                ?: ByteArray(0)
        } else ByteArray(0)
        val cola = AttachmentPayload.leerCola(ventanaConocida + colaIv)
        // A negative size means the header, content and tail do not fit the file, and the adjunto
        // is discarded.
        val totalBytes = ContentVault.tamanoV3(fichero, cabecera.bytes, cola.bytes)
        if (totalBytes < 0) {
            Registro.w("ChatEngine",
                "Adjunto ${msgIdHex.take(8)} de ${sender.take(8)} no cuadra: descartado")
            if (fichero.exists()) SecureDelete.wipe(fichero)
            storage.borrarTransferencia(msgIdHex)
            return
        }
        if (cola.reel != null) {
            // Historia: se completa por su propio camino.
            completarHistoriaEntrante(sender, msgIdHex, fichero, total, bucket, cabecera, cola)
            return
        }
        Registro.i("ChatEngine",
            "Adjunto ${msgIdHex.take(8)} de ${sender.take(8)} completo: $totalBytes B en $total fragmento(s)")
        storage.enqueueMessage(
            msgId = msgIdHex,
            peerId = sender,
            direction = "incoming",
            payload = ByteArray(0),
            bucket = bucket,
            attName = cabecera.name,
            kind = "attachment",
            total = total,
            expiresAutoDelete = storage.getEphemeralTtl(sender),
            text = cola.pie.ifBlank { null },
            unaVez = if (cola.unaVez) 1 else 0,
            cabeceraBytes = cabecera.bytes,
            colaBytes = cola.bytes,
        )
        // El mensaje ya está registrado: la transferencia no hace falta.
        storage.borrarTransferencia(msgIdHex)
        refresh()
        // When there is no footer text, the notice shows the attachment name instead.
        onIncomingText?.invoke(sender, cola.pie.ifBlank { "[adjunto] ${cabecera.name}" })
        onMensajeEntrante?.invoke(sender, msgIdHex)
    }

}
