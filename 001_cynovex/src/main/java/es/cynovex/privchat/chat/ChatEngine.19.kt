package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.protocol.Grupo
import es.cynovex.p2pmsg.storage.SecureStorage

class ChatEngine(
    private val storage: SecureStorage,
) {
    var onIncomingText: ((fromPeerId: String, text: String) -> Unit)? = null

    /** Ejecuta trabajo diferido (p. ej. un processRetryTick tras un envío)
     * en un hilo propio, fuera del hilo que lo pide. */
    private val diferido = HiloUnico("ChatEngine-diferido")

    /** Encuesta de grupo. Crea una con varias opciones, de un solo voto o de
     * varios, y la difunde a todo el grupo como un mensaje de control.
     *
     * Lanza si el grupo no existe, si no está 'activo' o si no tengo el
     * permiso de crear encuestas. Devuelve el id de la encuesta. */
    fun crearEncuesta(groupId: String, pregunta: String, opciones: List<String>, multiple: Boolean): String {
        val grupo = storage.group(groupId) ?: error("grupo desconocido")
        check(grupo.estado == "activo") { "grupo no activo" }
        // La creación de encuestas depende del permiso del grupo: si no puedo,
        // no se envía nada.
        comprobarPermiso(groupId, 2)
        // Normalización en el origen: sin espacios sobrantes y sin opciones en
        // blanco.
        val ops = opciones.map { it.trim() }.filter { it.isNotEmpty() }
        val encuestaId = hex(CryptoPrimitives.randomBytes(16))
        val encuesta = Grupo.Encuesta(encuestaId, multiple, pregunta.trim(), ops)
        val cuerpo = Grupo.encodeEncuesta(encuesta)
        // The poll's id doubles as its message id, which is what the receiver's messageExists
        // check deduplicates on.
        storage.insertEncuesta(encuestaId, groupId, ops, multiple)
        enviarControlAGrupo(groupId, Grupo.Subtipo.ENCUESTA, cuerpo, encuestaId, "encuesta", encuesta.pregunta, replyTo = null)
        refresh()
        // Failures in the deferred retry are swallowed so they never escape the deferred thread.
        // The poll id is returned regardless.
        diferido.ejecutar { try { processRetryTick() } catch (_: Throwable) {} }
        return encuestaId
    }

    /** Emite mi voto en una encuesta del grupo. Cada voto nuevo sustituye al
     * anterior (queda el más reciente). El voto se guarda también en mi
     * propia base. */
    fun votar(groupId: String, encuestaId: String, indices: List<Int>) {
        // La encuesta debe ser de ESTE grupo.
        if (storage.encuestaGrupo(encuestaId) != groupId) return
        // No se permite un voto que la base ya sabe que no contará.
        if (storage.encuestaAutor(encuestaId)?.second == true) throw EncuestaCerrada(encuestaId)
        // Un miembro de solo lectura no puede votar.
        if (storage.memberRol(groupId, peerId) == 1) throw SoloLectura(groupId)
        // Indices are deduplicated and sorted, so [2, 0, 2] is sent and stored as [0, 2].
        val voto = Grupo.Voto(encuestaId, indices.distinct().sorted())
        val cuerpo = Grupo.encodeVoto(voto)
        storage.guardarVoto(encuestaId, peerId, voto.indices)   // mi voto también en MI base
        // Cada voto lleva un id lógico propio; la encuesta va como replyTo.
        val votoMsgId = hex(CryptoPrimitives.randomBytes(16))
        enviarControlAGrupo(groupId, Grupo.Subtipo.VOTO, cuerpo, votoMsgId, "group_voto", "", replyTo = encuestaId)
        refresh()
        diferido.ejecutar { try { processRetryTick() } catch (_: Throwable) {} }
    }

    /** Recibe una encuesta (o su cierre) de un miembro activo del grupo. Si ya
     * la conozco, solo adopto su cierre. */
    private fun recibirEncuesta(sender: String, frame: Grupo.Frame) {
        val g = storage.group(frame.groupId) ?: return
        if (g.estado != "activo" || !storage.isActiveMember(frame.groupId, sender)) return
        // Role 1 is read-only, and its polls and closures are ignored here just as its votes are
        // in recibirVoto.
        if (storage.memberRol(frame.groupId, sender) == 1) return
        // Con el permiso de encuestas cerrado para el emisor, su encuesta (y su
        // cierre) se ignoran.
        if (permisoCerradoPara(frame.groupId, sender, 2)) return
        val recibida = Grupo.decodeEncuesta(frame.cuerpo) ?: return
        // Idempotencia: una entrega repetida con el mismo id no duplica la
        // encuesta en el chat.
        if (storage.messageExists(recibida.encuestaId)) {
            // Adopto el cierre solo si lo manda el autor de la encuesta o el
            // admin del grupo, y solo si aún no estaba cerrada.
            if (recibida.cerrada) {
                // With no stored author row, autor is null, so only the group admin's closure can
                // be adopted.
                val (autor, cerrada) = storage.encuestaAutor(recibida.encuestaId) ?: Pair(null, false)
                if (!cerrada && (autor == sender || sender == g.adminPeerId)) {
                    storage.cerrarEncuesta(recibida.encuestaId)
                    refresh()
                }
            }
            return
        }
        storage.insertEncuesta(recibida.encuestaId, frame.groupId, recibida.opciones, recibida.multiple, sender)
        // The payload is empty; the question text goes in body and the poll is shown under the
        // "encuesta" group name.
        storage.enqueueMessage(recibida.encuestaId, frame.groupId, "incoming", ByteArray(0),
            msgType = "TEXT", body = recibida.pregunta, groupName = "encuesta",
            ttlSeconds = g.ephemeralTtl, senderPeerId = sender)
        refresh()
        // Aviso de la nueva encuesta en la conversación del grupo.
        onIncomingText?.invoke(frame.groupId, recibida.pregunta)
    }

    /** Recibe un voto de un miembro activo: SUSTITUYE el anterior del mismo
     * votante. Se ignora si la encuesta no es de este grupo, si ya está
     * cerrada o si elige varias opciones en una encuesta de opción única.
     * Un miembro de solo lectura no vota. */
    private fun recibirVoto(sender: String, frame: Grupo.Frame) {
        val g = storage.group(frame.groupId) ?: return
        if (g.estado != "activo" || !storage.isActiveMember(frame.groupId, sender)) return
        if (storage.memberRol(frame.groupId, sender) == 1) return
        val voto = Grupo.decodeVoto(frame.cuerpo) ?: return
        // La encuesta votada debe ser de ESTE grupo.
        val encuestaGrupo = storage.encuestaGrupo(voto.encuestaId)
        if (encuestaGrupo != frame.groupId) return
        // Un voto que llega tras el cierre no altera el resultado ya fijado.
        if (storage.encuestaAutor(voto.encuestaId)?.second == true) return
        // Para una encuesta de opción única, más de una opción invalida el voto entero.
        val enc = storage.encuestasDe(frame.groupId)[voto.encuestaId]
        // A single-choice vote with more than one index is dropped whole, not trimmed. The check
        // runs only when the poll is found in encuestasDe.
        if (enc != null && !enc.multiple && voto.indices.size > 1) return
        storage.guardarVoto(voto.encuestaId, sender, voto.indices)
        refresh()
    }

    /** Cierra una encuesta de mi grupo: la marco cerrada en MI base y difundo
     * el cierre al grupo. Si ya estaba cerrada no hace nada. Solo el AUTOR de
     * la encuesta o el ADMIN pueden cerrarla; cualquier otro recibe
     * SinPermiso, y el receptor lo vuelve a verificar. */
    fun cerrarEncuesta(groupId: String, encuestaId: String) {
        val g = storage.group(groupId) ?: return
        if (g.estado != "activo") return
        val (autor, yaCerrada) = storage.encuestaAutor(encuestaId) ?: return
        if (yaCerrada) return
        val soyAutor = (autor == null)   // autor NULL = lo emití yo
        if (!soyAutor && !g.soyAdmin) throw SinPermiso(groupId)
        val msg = storage.storedMessage(encuestaId) ?: return
        val enc = storage.encuestasDe(groupId)[encuestaId] ?: return
        // The closure reuses the poll's id with the closed flag set. Receivers already holding
        // that id take the messageExists branch and only adopt the closure.
        val cuerpo = Grupo.encodeEncuesta(Grupo.Encuesta(encuestaId, enc.multiple, msg.body, enc.opciones, true))
        // Marking it closed first means a repeated call stops at yaCerrada, even if the broadcast
        // below fails.
        storage.cerrarEncuesta(encuestaId)   // la marco cerrada en mi base antes de difundir
        val cierreMsgId = hex(CryptoPrimitives.randomBytes(16))
        // The closure needs its own message id because encuestaId is already the stored poll
        // message. The poll id travels as replyTo instead.
        enviarControlAGrupo(groupId, Grupo.Subtipo.ENCUESTA, cuerpo, cierreMsgId, "group_cierre", "", replyTo = encuestaId)
        refresh()
        diferido.ejecutar { try { processRetryTick() } catch (_: Throwable) {} }
    }

    /** Para cada grupo activo y no caducado donde no soy admin y aún no conozco
     * los roles o los permisos, pido al admin el estado del grupo (lista
     * firmada, roles y permisos), como mucho una vez al día. */
    private fun pedirEstadoGrupos() {
        val ahora = ahoraMs() / 1000.0
        storage.listGroups().forEach { g ->
            if (g.soyAdmin || g.estado != "activo" || g.caducado) return@forEach
            // Versión 0 o menor = nunca he visto los roles o los permisos.
            val necesita = g.rolesVersion <= 0 || g.permisosVersion <= 0
            // ahora is in seconds (ahoraMs / 1000.0), so 86_400 is one day. A request stamped at
            // 1000.0 is not repeated before 87400.0.
            val pidePronto = g.solicitado == null || ahora - g.solicitado >= 86_400.0
            if (!necesita || !pidePronto) return@forEach
            // The value 7 sets all three request bits (1 | 2 | 4), matching the bits tested in
            // recibirSolicito.
            val que = 7   // lista, roles y permisos
            val enviado = sendGrupoCtrl(g.adminPeerId, g.groupId, Grupo.Subtipo.SOLICITO, Grupo.encodeSolicito(que))
            if (enviado) {
                // The timestamp is stored only after a successful send. A failed send is retried
                // on the next pass rather than waiting a day.
                storage.setGroupSolicitado(g.groupId, ahora)
                Registro.i("ChatEngine", "Grupo ${g.groupId.take(8)}: pedido el estado al admin")
            }
        }
    }

    /** Como admin, respondo a un SOLICITO de un miembro activo con lo que pide
     * en sus bits: la lista firmada (1), los roles (2) y los permisos (4). */
    private fun recibirSolicito(sender: String, frame: Grupo.Frame) {
        val g = storage.group(frame.groupId) ?: return
        if (!g.soyAdmin || g.estado != "activo") {
            return
        }


        if (!storage.isActiveMember(frame.groupId, sender)) {
            return
        }


        val que = Grupo.decodeSolicito(frame.cuerpo) ?: return   // cuerpo inválido

        if ((que and 1) != 0) {                            // lista firmada
            // If there is no signed list yet, bit 1 is silently skipped while the other bits are
            // still served.
            g.listaFirmada?.let { sendGrupoCtrl(sender, frame.groupId, subtipoLista(g), it) }
        }
        if ((que and 2) != 0) {
            enviarRolesA(frame.groupId, sender)
        }
        if ((que and 4) != 0) {
            enviarPermisosA(frame.groupId, sender)
        }
        // Reintento de lo pendiente hacia el emisor, en el hilo diferido.
        diferido.ejecutar { try { processRetryTick(sender) } catch (_: Throwable) {} }
    }

    /** Propone un nuevo miembro para el grupo. Si soy el admin lo añado
     * directamente; si soy moderador, mando al admin una PETICION con la ficha
     * del candidato y la dejo pendiente mientras el admin decide.
     *
     * Lanza SinPermiso si no soy moderador, y SinSesion si el candidato no es
     * un contacto mío o si no se puede mandar la petición al admin. */
    fun proponerMiembro(groupId: String, peerIdCandidato: String) {
        val g = storage.group(groupId) ?: return
        if (g.estado != "activo") return
        // Si soy el admin, no hay a quién pedirlo: lo invito yo.
        if (g.soyAdmin) {
            // The admin path returns before the moderator, contact and existing-member checks
            // below.
            addMembersToGroup(groupId, listOf(peerIdCandidato))
            return
        }
        if (!storage.isModerador(groupId, peerId)) throw SinPermiso(groupId)

        val contacto = storage.listContacts().firstOrNull { it.peerId == peerIdCandidato }
            ?: throw SinSesion(peerIdCandidato)   // sin address/clave no hay a quién mandar

        // Quien ya es miembro (y no ha salido) no se vuelve a proponer.
        if (storage.groupMembers(groupId).any { it.peerId == peerIdCandidato && it.estado != "salido" } ) return

        // A contact with no address yields an empty address in the candidate's record.
        val ficha = Grupo.Miembro(peerIdCandidato, contacto.address.orEmpty())
        val cuerpo = Grupo.encodePeticion(Grupo.Peticion(4, peerIdCandidato, ficha))
        val enviado = sendGrupoCtrl(g.adminPeerId, groupId, Grupo.Subtipo.PETICION, cuerpo)
        // The pending request is recorded only after the send succeeds, so a failed send leaves
        // nothing pending locally.
        if (!enviado) throw SinSesion(g.adminPeerId)
        // Pendiente local mientras el admin decide.
        storage.insertPeticion(groupId, peerIdCandidato, 4)
        refresh()
        // Pending traffic is retried towards the admin, who must receive the request.
        diferido.ejecutar { try { processRetryTick(g.adminPeerId) } catch (_: Throwable) {} }
    }


}
