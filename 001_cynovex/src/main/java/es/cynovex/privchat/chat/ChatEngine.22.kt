package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.storage.SecureStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChatEngine internal constructor(
    private val storage: SecureStorage,
    private val displayName: String,
    private val _state: MutableStateFlow<ChatState>,
) {
    val state: StateFlow<ChatState> = _state

    /**
     * Rehace el estado del chat: contactos vivos y caducados, grupos, el chat de
     * notas propias y las historias, y lo publica en el flujo de estado.
     */
    fun refresh() {
        val contacts = mutableListOf<ContactUi>()
        val conversations = mutableMapOf<String, List<MessageUi>>()
        val unread = storage.unreadCounts()
        val unreadMentions = storage.unreadMencionCounts()
        val pendientesPorChat = storage.pendientesPorChat()
        val gruposPorId = storage.listGroups().associateBy { it.groupId }

        // Seconds as a Double so fractions survive, e.g. 12_345_678 ms gives 12_345.678 s;
        // entregaEnDuda compares against this value, while the story query further down takes
        // milliseconds.
        val ahoraSeg = ahoraMs() / 1000.0
        val contactosVivos = storage.listContacts()
        // Nombres visibles automáticos que se repiten entre contactos. Solo cuentan los
        // nombres asignados automáticamente: un displayName propio repetido no es ambiguo.
        val repetidos = contactosVivos.filter { esNombreAutomatico(it) && it.nombreVisible != null }
            .groupingBy { it.nombreVisible!! }.eachCount().filter { it.value > 1 }.keys
        // Grupos activos de cada miembro, en una sola consulta. Los ids se
        // resuelven a nombre con el mapa de grupos ya cargado.
        val gruposPorMiembro = storage.gruposActivosPorMiembro()

        // A contact already pushed here is found first by the story lookup, even if the same
        // peerId also appears in the expired list.
        contactosVivos.forEach { s ->
            val messages =
                storage.messagesFor(s.peerId).conCitas().conReacciones(storage.reaccionesDe(s.peerId)).conEntrantesAMedias(s.peerId)
            // Grupos comunes (nombres) para el panel del contacto.
            val gruposComunes = gruposPorMiembro[s.peerId]?.mapNotNull { gid -> gruposPorId[gid]?.let { it.nombreLocal ?: it.nombre } } ?: emptyList()
            // Receives only the automatic names that occur more than once, so a repeated
            // user-chosen displayName is passed through unchanged.
            val nombreCorto = nombreMostrado(s, repetidos)
            contacts += ContactUi(
                peerId = s.peerId,
                name = conGrupos(nombreCorto, s, gruposComunes),
                displayName = s.displayName, nombreVisible = s.nombreVisible, automatico = esNombreAutomatico(s),
                soportaGrande = s.soportaGrande,
                address = s.address,
                verified = s.verified,
                safetyNumber = huellaDe(s),
                lastMessage = messages.lastOrNull()?.preview(),
                hayEntregaEnDuda = messages.any { entregaEnDuda(it, ahoraSeg) },
                tieneSesion = tieneSesion(s.peerId),
                // Sesión rota: tres fallos de sesión o escribe sin leer lo mío.
                avisarSesionRota = s.fallosSesion >= 3 || storage.meEscribeSinLeerme(s.peerId, 3),
                hasRelayBundle = s.peerBundle != null,
                ephemeralSeconds = s.ephemeralTtl,
                inviteLabel = storage.myInviteId(s.peerId)?.let { id -> storage.invitation(id)?.label },
                invitadoPorPeer = storage.peerInviteId(s.peerId) != null,
                unreadCount = unread[s.peerId] ?: 0,
                // Grupo a través del cual llegó el contacto, si lo hay.
                viaGrupo = s.viaGroupId?.let { id -> gruposPorId[id]?.let { it.nombreLocal ?: it.nombre } },
                // Fondo de chat por contacto.
                fondo = fondoDe(s.peerId),
                foto = s.foto,
                bloqueado = s.bloqueado,
                pendientesSalir = pendientesPorChat[s.peerId] ?: 0,
                soportaUnaVez = s.soportaUnaVez,
                pendiente = s.pendiente,
                pendienteRechazada = s.pendienteRechazada,
                soportaReels = s.soportaReels,
                reelsExcluido = s.reelsExcluido,
                reelsOcultos = s.reelsOcultos,
                nombreCorto = nombreCorto,
                gruposComunes = gruposComunes,
            )
            conversations[s.peerId] = messages
        }
        // Contactos caducados: se conservan sus mensajes y se marcan como caducados.
        storage.listContactsCaducados().forEach { s ->
            val messages = storage.messagesFor(s.peerId).conCitas().conReacciones(storage.reaccionesDe(s.peerId))
            // Expired contacts never report a session, verification, safety number, unread count
            // or a message in doubt, and their messages skip conEntrantesAMedias.
            contacts += ContactUi(
                peerId = s.peerId, name = s.displayName, address = s.address,
                verified = false, safetyNumber = "",
                lastMessage = messages.lastOrNull()?.preview(),
                hayEntregaEnDuda = false, tieneSesion = false,
                caducado = true,
                ephemeralSeconds = s.ephemeralTtl,
                inviteLabel = null, invitadoPorPeer = false, unreadCount = 0,
                fondo = fondoDe(s.peerId),
                foto = s.foto,
            )
            // Plain map put: if a peerId is also live, this replaces the live conversation, and
            // the later entry also wins in both name maps.
            conversations[s.peerId] = messages
        }

        // Mapas peer→nombre: el nombre corto para remitentes, menciones y miembros
        // de grupo; el nombre con grupos para las historias.
        val nameByPeer = contacts.associate { it.peerId to it.nombreCorto }
        // For live contacts this name includes the common groups, while nameByPeer keeps the short
        // one.
        val nameByPeerGroup = contacts.associate { it.peerId to it.name }

        val groups = storage.listGroups().map { g ->
            val msgs = storage.messagesFor(g.groupId).conCitas()
                .conReacciones(storage.reaccionesDe(g.groupId))
                .conEncuestas(
                    encuestas = storage.encuestasDe(g.groupId),
                    votos = storage.votosDe(g.groupId),
                    soyAdmin = g.soyAdmin,
                )
                .map { m ->
                    val conNombre = if (m.remitente == null) m
                        else m.copy(nombreRemitente = nameByPeer[m.remitente] ?: ("Miembro ${m.remitente.take(8)}"))
                    // Menciones: la mía lleva mi nombre; el resto, el de mis contactos.
                    if (conNombre.menciones.isEmpty()) conNombre
                    else conNombre.copy(menciones = conNombre.menciones.map { mn ->
                        if (mn.esTodos) mn
                        else if (mn.soyYo) mn.copy(nombre = displayName)
                        else mn.copy(nombre = nameByPeer[mn.peerId] ?: ("Miembro ${mn.peerId.take(8)}"))
                    })
                }
            val peticiones = storage.peticiones(g.groupId)
            // Members who are not contacts show "Miembro " plus the first 8 characters of their
            // id, e.g. "a1b2c3d4e5f6" gives "Miembro a1b2c3d4". My own row gets a null name.
            val miembrosUI = storage.groupMembers(g.groupId).map { m ->
                MiembroGrupoUi(
                    peerId = m.peerId,
                    name = if (m.peerId == peerId) null else (nameByPeer[m.peerId] ?: "Miembro ${m.peerId.take(8)}"),
                    estado = m.estado,
                    esAdmin = m.peerId == g.adminPeerId,
                    // Con sesión si soy yo o si ya hay estado de ratchet con él.
                    tieneSesion = m.peerId == peerId || storage.loadRatchetStateJson(m.peerId) != null,
                    soloLectura = m.rol == 1,
                    pendientePresentador = m.estado == "invitado" && m.presentador != null,
                    moderador = m.moderador,
                    peticionMano = peticiones[m.peerId],
                )
            }
            // Groups and peers share one map keyed by id, so the group's messages must be stored
            // before the sort below reads their last timestamp.
            conversations[g.groupId] = msgs
            GrupoUi(
                groupId = g.groupId, caducado = g.caducado, nombre = g.nombreLocal ?: g.nombre, nombreRed = g.nombre,
                soyAdmin = g.soyAdmin, estado = g.estado, adminPeerId = g.adminPeerId,
                adminName = if (g.soyAdmin) null else nameByPeer[g.adminPeerId] ?: ("Miembro ${g.adminPeerId.take(8)}"),
                foto = g.foto,
                pendientesSalir = pendientesPorChat[g.groupId] ?: 0,
                soyLector = miembrosUI.any { it.peerId == peerId && it.soloLectura },
                presentado = if (g.soyAdmin) true else miembrosUI.any { it.peerId == peerId && it.estado == "activo" },
                soyModerador = miembrosUI.any { it.peerId == peerId && it.moderador },
                bytesEnviados = g.bytesEnviados,
                lastMessage = msgs.lastOrNull()?.preview(), unreadCount = unread[g.groupId] ?: 0,
                ephemeralSeconds = g.ephemeralTtl,
                fondo = fondoDe(g.groupId),
                permisosFlags = g.permisosFlags,
                mencionesSinLeer = unreadMentions[g.groupId] ?: 0,
                // Otros miembros activos con los que hay sesión.
                miembrosConSesion = miembrosUI.count { it.estado == "activo" && it.peerId != peerId && it.tieneSesion },
                huecos = storage.huecosDe(g.groupId),
                grande = g.grande,
                miembros = miembrosUI,
            )
        }

        // Las conversaciones más recientes arriba, ordenadas al vuelo por el
        // último mensaje.
        val ordenados = contacts.sortedByDescending { conversations[it.peerId]?.lastOrNull()?.timestamp ?: 0.0 }
        // Chats with no messages sort as 0.0 and sink to the bottom. The sort is stable, so ties
        // keep insertion order.
        val gruposOrdenados = groups.sortedByDescending { conversations[it.groupId]?.lastOrNull()?.timestamp ?: 0.0 }

        // Notas propias: un chat con mi propio peerId; cada mensaje se enlaza con
        // su entrada de la agenda, si la tiene. Si la agenda falla, no hay entradas.
        val entradas = runCatching { agenda.entradas() }.getOrNull().orEmpty().associateBy { it.msgId }
        // If the agenda call throws, every note is shown without an entry instead of failing the
        // refresh.
        val notasMsgs = storage.messagesFor(peerId).conCitas()
            .conReacciones(storage.reaccionesDe(peerId))
            .map { m ->
                val e = entradas[m.id] ?: return@map m
                m.copy(entrada = e)
            }
        // Stored after contacts and groups, so under my own peerId the notes always take the map
        // slot.
        conversations[peerId] = notasMsgs
        val notas = ContactUi(
            peerId = peerId, name = "", address = null,
            verified = true, safetyNumber = "",
            lastMessage = notasMsgs.lastOrNull()?.preview(),
            hayEntregaEnDuda = false,
            esNotas = true, tieneSesion = true,
            foto = miFoto(), pendientesSalir = pendientesPorChat[peerId] ?: 0,
            ephemeralSeconds = null, inviteLabel = null, invitadoPorPeer = false,
            fondo = fondoDe(peerId),
        )

        // Historias: mis clips vivos y los de cada contacto.
        val vivos = storage.reelsVivos(ahoraMs())
        // The story query takes milliseconds, unlike ahoraSeg above.
        val misReels = vivos.filter { it.outgoing }.map { clipUi(it, nameByPeerGroup) }
        // Stories from peers that are not in the contact list are dropped. The author name is the
        // one with groups.
        val reelsContacto = vivos.filter { !it.outgoing }
            .groupBy { it.peerId }
            .mapNotNull { (peerId, rafagas) ->
                val contacto = contacts.firstOrNull { it.peerId == peerId } ?: return@mapNotNull null
                // Historias ocultas, contacto bloqueado o caducado: no se muestran.
                if (contacto.reelsOcultos || contacto.bloqueado || contacto.caducado) return@mapNotNull null
                // Each group from groupBy has at least one clip, so the maxOf in the author sort
                // never runs on an empty list. Clips play oldest first, and id breaks ties on
                // creadoEn.
                HistoriasAutorUi(
                    peerId = peerId, nombre = contacto.name, foto = contacto.foto,
                    rafagas = rafagas.sortedWith(
                        compareBy<SecureStorage.ReelGuardado>({ it.creadoEn }, { it.id })
                    ).map { clipUi(it, nameByPeerGroup) },
                    hayNuevas = rafagas.any { !it.visto },
                )
            }
            // Con historias NUEVAS arriba; si no, la más reciente.
            .sortedWith(
                compareByDescending<HistoriasAutorUi> { it.hayNuevas }
                    .thenByDescending { it.rafagas.maxOf { r -> r.recibidoEn } },
            )

        // The whole state is replaced in one assignment, so collectors never see contacts from one
        // refresh and groups from another.
        _state.value = ChatState(
            contacts = ordenados,
            conversations = conversations,
            invitations = invitations(),
            groups = gruposOrdenados,
            notas = notas,
            reelsContactos = reelsContacto,
            misReels = misReels,
        )
    }
}
