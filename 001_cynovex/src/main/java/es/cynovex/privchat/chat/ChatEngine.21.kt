package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.HiloUnico
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.protocol.Grupo
import es.cynovex.p2pmsg.protocol.TextPayload
import es.cynovex.p2pmsg.storage.SecureStorage

class ChatEngine(
    private val identity: IdentityKeyPair,
    private val storage: SecureStorage,
    private val diferido: HiloUnico,
) {
    /**
     * El administrador nombra o retira moderadores entre los miembros activos. Si el nuevo
     * moderador tenía el rol 1, pasa al rol 0 y se publican los roles. Después se firman y
     * se difunden los permisos.
     */
    fun setModerador(
        groupId: String,
        target: String,
        esModerador: Boolean,
    ) {
        val grupo = storage.group(groupId) ?: return
        if (!grupo.soyAdmin || grupo.estado != "activo") return
        if (target == peerId) return
        val miembro =
            storage.groupMembers(groupId).firstOrNull { it.peerId == target && it.estado == "activo" }
                ?: return
        // Returning when nothing changes avoids a new version and a needless broadcast.
        if (miembro.moderador == esModerador) return
        storage.setMemberModerador(groupId, target, esModerador)
        // Roles are published before permissions, so a promoted member's role 0 is sent before the
        // signed moderator list.
        if (esModerador && miembro.rol == 1) {
            storage.setMemberRol(groupId, target, 0)
            publicarRoles(groupId)
        }
        publicarPermisos(groupId)
        refresh()
        // The retry runs later on the single thread, and runCatching keeps its failure from
        // reaching that thread.
        diferido.ejecutar { runCatching { processRetryTick() } }
    }

    /**
     * El administrador cambia las banderas sin tocar la lista de moderadores. Solo se
     * conservan los 16 bits bajos; el resultado se firma y se difunde.
     */
    fun setPermisosGrupo(
        groupId: String,
        flags: Int,
    ) {
        val grupo = storage.group(groupId) ?: return
        if (!grupo.soyAdmin || grupo.estado != "activo") return
        // Only the low 16 bits are kept. For example, 0x12345 becomes 0x2345 and -1 becomes
        // 0xFFFF.
        publicarPermisos(groupId, flags and 0xFFFF)
        refresh()
        diferido.ejecutar { runCatching { processRetryTick() } }
    }

    // ---- permisos -------------------------------------------------------------------------
    //
    // Las banderas y la lista de moderadores las firma el administrador y se envían a cada
    // miembro activo como control del grupo.

    private fun publicarPermisos(
        groupId: String,
        flags: Int? = null,
    ) {
        val grupo = storage.group(groupId) ?: return
        if (!grupo.soyAdmin) return
        val miembros = storage.groupMembers(groupId).filter { it.estado == "activo" }
        // The administrator never appears in the signed moderator list.
        val moderadores = miembros.filter { it.moderador && it.peerId != peerId }.map { it.peerId }
        // A null flags value keeps the current flags, so a moderator change alone does not alter
        // them.
        val nuevosFlags = flags ?: grupo.permisosFlags
        // The version is the stored one plus one. If signing fails, nothing is saved and the
        // stored version stays the same.
        val version = grupo.permisosVersion + 1
        val firmados =
            try {
                if (grupo.grande) {
                    Grupo.encodePermisos3(
                        Grupo.firmarPermisos3(identity, groupId, version, nuevosFlags, moderadores),
                    )
                } else {
                    Grupo.encodePermisos(
                        Grupo.firmarPermisos(identity, groupId, version, nuevosFlags, moderadores),
                    )
                }
            } catch (e: Grupo.ListaInvalida) {
                Registro.w(
                    "ChatEngine",
                    "No se pudieron firmar los permisos del grupo ${groupId.take(8)}",
                    e,
                )
                return
            }
        // The new permissions are saved before sending, so a failed send to some members does not
        // undo them. enviarPermisosA can resend this stored copy later.
        storage.saveGroupPermisos(groupId, version, nuevosFlags, firmados)
        for (m in miembros) {
            if (m.peerId == peerId) continue
            // A failure for one member is logged and the loop continues with the rest.
            runCatching { sendGrupoCtrl(m.peerId, groupId, subtipoPermisos(grupo), firmados) }
                .onFailure { e -> Registro.w("ChatEngine", "Permisos a ${m.peerId.take(8)} imposibles", e) }
        }
    }

    /** Reenvía la copia firmada vigente a un solo miembro; los fallos se ignoran. */
    private fun enviarPermisosA(
        groupId: String,
        destino: String,
    ) {
        val grupo = storage.group(groupId) ?: return
        if (!grupo.soyAdmin) return
        val firmados = grupo.permisosFirmados ?: return
        runCatching { sendGrupoCtrl(destino, groupId, subtipoPermisos(grupo), firmados) }
    }

    private fun recibirPermisos(
        sender: String,
        gf: Grupo.Frame,
        v3: Boolean,
    ) {
        val grupo = storage.group(gf.groupId) ?: return
        // Solo se aceptan del administrador, y nunca si el administrador somos nosotros.
        if (grupo.soyAdmin || sender != grupo.adminPeerId) return
        val permisos: Grupo.Permisos =
            try {
                if (v3) Grupo.decodePermisos3(gf.cuerpo) else Grupo.decodePermisos(gf.cuerpo)
            } catch (e: Grupo.ListaInvalida) {
                Registro.w("ChatEngine", "Permisos de grupo ilegibles: ignorados", e)
                return
            }
        // Only a strictly newer version is accepted, so a replayed or reordered copy with an equal
        // or older version is dropped before any signature work.
        if (permisos.version <= grupo.permisosVersion) return
        val adminIdentidad = grupo.adminIdentidad ?: return
        val firma = if (v3) Grupo.verificarPermisos3(permisos, adminIdentidad, gf.groupId) else Grupo.verificarPermisos(permisos, adminIdentidad, gf.groupId)
        if (!firma) {
            Registro.w("ChatEngine", "Permisos de grupo con firma invalida: descartados")
            return
        }
        // The received bytes are stored exactly as signed, not re-encoded, so the stored copy
        // still matches the administrator's signature.
        storage.saveGroupPermisos(gf.groupId, permisos.version, permisos.flags, gf.cuerpo)
        // La marca de moderador de cada miembro se toma de la lista firmada.
        val conRol = permisos.moderadores.toSet()
        for (m in storage.groupMembers(gf.groupId)) {
            // Every stored member is overwritten, inactive ones included, so anyone missing from
            // the signed list loses the moderator mark.
            storage.setMemberModerador(gf.groupId, m.peerId, m.peerId in conRol)
        }
        // Las peticiones pendientes se descartan.
        storage.clearPeticiones(gf.groupId)
        refresh()
    }

    // ---- expulsiones y solo lectura pedidas -----------------------------------------------
    //
    // Un moderador no actúa por sí mismo: envía una petición al administrador, que la aplica.

    /** Pide al administrador que expulse a un miembro. */
    fun pedirExpulsion(
        groupId: String,
        target: String,
    ) = pedirAlAdmin(groupId, target, 1)

    /** Pide al administrador que ponga a un miembro en solo lectura o que se la quite. */
    fun pedirSoloLectura(
        groupId: String,
        target: String,
        soloLectura: Boolean,
    ) = pedirAlAdmin(groupId, target, if (soloLectura) 2 else 3)

    private fun pedirAlAdmin(
        groupId: String,
        target: String,
        tipo: Int,
    ) {
        val grupo = storage.group(groupId) ?: return
        if (grupo.soyAdmin || grupo.estado != "activo") return
        // Solo los moderadores pueden pedir.
        if (!storage.isModerador(groupId, peerId)) throw SinPermiso(groupId)
        // No se pide nada sobre el administrador, sobre uno mismo ni sobre otro moderador.
        if (target == grupo.adminPeerId || target == peerId || storage.isModerador(groupId, target)) {
            throw SinPermiso(groupId)
        }
        // Sobre quien ya no es miembro activo no hay nada que pedir.
        if (!storage.isActiveMember(groupId, target)) return
        val cuerpo = Grupo.encodePeticion(Grupo.Peticion(tipo, target))
        // The request is recorded only after the send succeeds. If the send returns false,
        // SinSesion is thrown and nothing is stored.
        if (!sendGrupoCtrl(grupo.adminPeerId, groupId, Grupo.Subtipo.PETICION, cuerpo)) {
            throw SinSesion(grupo.adminPeerId)
        }
        storage.insertPeticion(groupId, target, tipo)
        refresh()
        // Se intenta entregar la petición al administrador cuanto antes.
        diferido.ejecutar { runCatching { processRetryTick(grupo.adminPeerId) } }
    }

    private fun recibirPeticion(
        sender: String,
        gf: Grupo.Frame,
    ) {
        val grupo = storage.group(gf.groupId) ?: return
        if (!grupo.soyAdmin || grupo.estado != "activo") return
        // Solo se atienden peticiones de moderadores.
        if (!storage.isModerador(gf.groupId, sender)) {
            Registro.i("ChatEngine", "Peticion de grupo de ${sender.take(8)}, que no es moderador: ignorada")
            return
        }
        val p = Grupo.decodePeticion(gf.cuerpo) ?: return
        // El tipo 4 es una propuesta, que se atiende aparte.
        if (p.tipo == 4) {
            atenderPropuesta(sender, gf.groupId, p)
            return
        }
        // El destinatario se revalida aquí, no solo en el origen.
        if (p.peerId == peerId ||
            storage.isModerador(gf.groupId, p.peerId) ||
            !storage.isActiveMember(gf.groupId, p.peerId)
        ) {
            return
        }
        // Se aplica con los mismos métodos que usa el administrador directamente.
        when (p.tipo) {
            1 -> expelMember(gf.groupId, p.peerId)
            2 -> setSoloLectura(gf.groupId, p.peerId, true)
            3 -> setSoloLectura(gf.groupId, p.peerId, false)
            else -> return // tipo desconocido: ignorado
        }
    }
    // ---- menciones -------------------------------------------------------------------------

    /**
     * Codifica la carga útil de texto con sus menciones; `destino` y `contactos` no
     * intervienen en el resultado.
     */
    private fun payloadTextoPara(
        destino: String,
        texto: String,
        replyTo: String?,
        menciones: List<TextPayload.Mencion>,
        esEdicion: Boolean = false,
        contactos: Map<String, SecureStorage.StoredContact>? = null,
    ): ByteArray = TextPayload.encode(texto, replyTo, esEdicion = esEdicion, menciones = menciones)

    /**
     * Deja solo las menciones a miembros activos (o a todos) cuyo tramo cae dentro del texto,
     * sin repetir inicio, ordenadas por inicio y como mucho 16.
     */
    private fun mencionesValidas(
        groupId: String,
        texto: String,
        menciones: List<TextPayload.Mencion>,
    ): List<TextPayload.Mencion> {
        // An empty list returns without reading the members from storage.
        if (menciones.isEmpty()) return emptyList()
        // Solo cuentan los miembros activos del grupo.
        val activos =
            storage
                .groupMembers(groupId)
                .filter { it.estado == "activo" }
                .map { it.peerId }
                .toSet()
        return menciones
            .filter { m ->
                val válida =
                    m.peerId == "00000000000000000000000000000000" || m.peerId in activos
                // With a five-character text, start 3 and length 2 pass, but start 3 and length 3
                // are rejected.
                válida && m.longitud >= 1 && m.inicio >= 0 && m.inicio + m.longitud <= texto.length
            }.distinctBy { it.inicio }
            .sortedBy { it.inicio }
            .take(16)
    }
}
