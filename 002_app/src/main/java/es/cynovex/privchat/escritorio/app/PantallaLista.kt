/*
 * Draws the left-hand column: a header with an add-contact button, a tab row, and either the chat
 * rows of the chosen tab or the agenda. The tab is held as a `Pestana` value, with null meaning
 * the agenda. The agenda is drawn at index `Pestana.entries.size`, after the enum tabs. The choice
 * is saved in `UltimaPestana.agenda`, so the screen starts on the agenda when it was last open
 * there. In chat tabs, `entradas` builds one `Entrada` per chat and `FilaDeChat` draws it;
 * `nivelDe` gives the trust label. `PestanaAgenda` maps each agenda action to an engine call. A
 * successful add opens the new chat through `alAbrir`.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.protocol.Invitation
import es.cynovex.privchat.agenda.DatosEntrada
import es.cynovex.privchat.agenda.VistaAgenda
import es.cynovex.privchat.agenda.ZonasDelSistema
import es.cynovex.privchat.agenda.aLocal
import es.cynovex.privchat.chat.CanalesState
import es.cynovex.privchat.chat.ChatState
import es.cynovex.privchat.chat.ContactUi
import es.cynovex.privchat.escritorio.ServiciosEscritorio
import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.agenda_cambiar_fecha
import es.cynovex.privchat.escritorio.app.recursos.agenda_poner_fecha
import es.cynovex.privchat.escritorio.app.recursos.cancel
import es.cynovex.privchat.escritorio.app.recursos.fecha_hoy
import es.cynovex.privchat.escritorio.app.recursos.ic_anadir_persona
import es.cynovex.privchat.escritorio.app.recursos.msg_delete
import es.cynovex.privchat.escritorio.app.recursos.msg_quitar_pendiente
import es.cynovex.privchat.escritorio.app.recursos.prog_cancelar
import es.cynovex.privchat.escritorio.app.recursos.rec_clear
import org.jetbrains.compose.resources.stringResource

/**
 * La lista de la izquierda: pestañas de personas (con el chat de notas), grupos, canales y
 * agenda. Cada chat lleva su avatar, su última línea, su hora, lo que hay sin leer, su nivel de
 * confianza y sus marcas; arriba, el botón para añadir un contacto desde una invitación.
 */
@Composable
internal fun PantallaLista(
    servicios: ServiciosEscritorio,
    estado: ChatState,
    canales: CanalesState,
    abierto: Abierto?,
    alAbrir: (Abierto) -> Unit,
    modifier: Modifier = Modifier,
) {
    // null = la pestaña de la agenda.
    var pestana by remember { mutableStateOf(if (UltimaPestana.agenda) null else Pestana.PERSONAS) }
    // This only controls whether `DialogoAnadirContacto` is shown. The dialog's own fields are
    // discarded when it closes.
    var anadiendo by remember { mutableStateOf(false) }
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("PrivChat", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            IconButton(onClick = { anadiendo = true }) { IconoPc(Res.drawable.ic_anadir_persona, "Añadir contacto") }
        }
        val titulos = listOf("Personas", "Grupos", "Canales", "Agenda")
        // `entradas` covers three `Pestana` cases without an else branch, so the agenda index is
        // 3, matching the fourth title. The titles must stay in enum order, because a click at
        // index i maps back through `entries.getOrNull(i)`. For example, clicking index 3 gets
        // null, which selects the agenda.
        PrimaryTabRow(selectedTabIndex = pestana?.ordinal ?: Pestana.entries.size) {
            titulos.forEachIndexed { i, t ->
                Tab(selected = i == (pestana?.ordinal ?: Pestana.entries.size), onClick = {
                    pestana = Pestana.entries.getOrNull(i)
                    UltimaPestana.agenda = pestana == null
                }, text = { Text(t, maxLines = 1) })
            }
        }
        val p = pestana
        if (p == null) {
            // The agenda only passes a chat id. If `estado` knows a group with that id, the group
            // opens; otherwise the id is opened as a person.
            PestanaAgenda(servicios, estado, { id ->
                alAbrir(if (estado.grupo(id) != null) Abierto.Grupo(id) else Abierto.Persona(id))
            }, Modifier.weight(1f))
        } else {
            LazyColumn(Modifier.weight(1f)) {
                // Rows are keyed by chat id, so each id must appear only once within a tab.
                items(entradas(estado, canales, p), key = { it.id }) { e ->
                    val contacto = (e.clave as? Abierto.Persona)?.let { estado.contact(it.peerId) }
                    val mensajes = estado.messages(e.id)
                    FilaDeChat(
                        e,
                        nivel = contacto?.takeUnless { it.esPropio }?.let(::nivelDe),
                        fijado = mensajes.any { it.fijado },
                        pendiente = contacto?.pending == true || estado.grupo(e.id)?.pendienteAceptar == true ||
                            mensajes.any { it.pendiente },
                        elegida = e.clave == abierto,
                        alPulsar = { alAbrir(e.clave) },
                    )
                }
            }
        }
    }
    // On success the dialog closes first, then the new contact's chat opens with the peer id
    // returned by the engine.
    if (anadiendo) DialogoAnadirContacto(servicios, alCerrar = { anadiendo = false }) { peer ->
        anadiendo = false
        alAbrir(Abierto.Persona(peer))
    }
}

/** Las filas de una pestaña de chats, de los estados del motor y de los canales. */
private fun entradas(estado: ChatState, canales: CanalesState, pestana: Pestana): List<Entrada> {
    // This is the time of the chat's last message. A chat with no messages gets an empty string.
    fun hora(id: String) = estado.messages(id).lastOrNull()?.time.orEmpty()
    return when (pestana) {
        // The notes chat, when present, comes before the contacts. `esPropio` renames that row to
        // "Notas".
        Pestana.PERSONAS -> (listOfNotNull(estado.notas) + estado.contacts).map { c ->
            val titulo = if (c.esPropio) "Notas" else c.name
            Entrada(Abierto.Persona(c.peerId), titulo, c.lastMessage.orEmpty(), hora(c.peerId), c.unread, c.foto, c.peerId, pestana)
        }
        Pestana.GRUPOS -> estado.grupos.map { g ->
            Entrada(Abierto.Grupo(g.groupId), g.nombre, g.lastMessage.orEmpty(), hora(g.groupId), g.unread, g.foto, g.groupId, pestana)
        }
        // The user's own channels come first, followed by subscribed ones. Own channels get no
        // time and 0 unread. When a channel has no posts, its description is shown instead.
        Pestana.CANALES -> canales.propios.map { c ->
            Entrada(Abierto.CanalMio(c.canalId), c.nombre, c.publicaciones.lastOrNull()?.texto ?: c.descripcion, "", 0, c.foto, c.canalId, pestana)
        } + canales.suscritos.map { c ->
            Entrada(Abierto.CanalAjeno(c.canalId), c.nombre, c.posts.lastOrNull()?.texto ?: c.descripcion, "", c.unread, c.foto, c.canalId, pestana)
        }
    }
}

/** Cuánto se fía uno de la identidad de un contacto. */
private fun nivelDe(c: ContactUi): NivelConfianza = when {
    // Verification is checked before group introduction. A verified contact that also has
    // `viaGrupo` set is still VERIFICADO; one with neither falls to INVITACION.
    c.verified -> NivelConfianza.VERIFICADO
    c.viaGrupo != null -> NivelConfianza.PRESENTADO
    else -> NivelConfianza.INVITACION
}

/** Una fila de la lista de chats; [alPulsar] la abre. */
@Composable
private fun FilaDeChat(
    e: Entrada,
    nivel: NivelConfianza?,
    fijado: Boolean,
    pendiente: Boolean,
    elegida: Boolean,
    alPulsar: () -> Unit,
) {
    // The row whose key equals `abierto` gets the surfaceVariant background. The whole row is
    // clickable.
    Row(
        Modifier.fillMaxWidth()
            .background(if (elegida) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent)
            .clickable(onClick = alPulsar)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(e.titulo, e.id, e.foto)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // `fill = false` lets a long title shrink with an ellipsis while the pin and
                // pending icons stay right after it.
                Text(e.titulo, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false))
                if (fijado) IconoFijado("Fijado")
                if (pendiente) IconoPendiente("Pendiente")
            }
            nivel?.let {
                Text(stringResource(it.etiqueta), style = MaterialTheme.typography.labelSmall,
                    color = if (it == NivelConfianza.VERIFICADO) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(e.debajo, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(e.hora, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The badge is drawn only when the unread count is above zero.
            if (e.sinLeer > 0) Badge { Text("${e.sinLeer}") }
        }
    }
}

/**
 * Añadir un contacto desde una invitación: escrita, pegada o leída de un código QR. El nombre
 * propuesto es el que trae la invitación.
 */
@Composable
private fun DialogoAnadirContacto(servicios: ServiciosEscritorio, alCerrar: () -> Unit, alAnadir: (String) -> Unit) {
    var texto by remember { mutableStateOf("") }
    var nombre by remember { mutableStateOf("") }
    var leyendo by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Both typing and a QR scan come through here. A name is suggested only while the name field
    // is blank, so a name the user typed is never replaced. A read that fails, or that is not
    // `Leida.Completa`, suggests an empty name.
    fun ponerTexto(t: String) {
        texto = t
        error = null
        if (nombre.isBlank()) {
            nombre = runCatching { (Invitation.leer(t) as? Invitation.Leida.Completa)?.parsed?.suggestedName }
                .getOrNull().orEmpty()
        }
    }
    AlertDialog(
        onDismissRequest = alCerrar,
        title = { Text("Añadir contacto") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(texto, ::ponerTexto, label = { Text("Invitación") }, maxLines = 4)
                OutlinedTextField(nombre, { nombre = it }, label = { Text("Nombre") }, singleLine = true)
                // The same button opens and closes the reader.
                TextButton(onClick = { leyendo = !leyendo }) { Text(if (leyendo) "Cerrar el lector" else "Leer un código QR") }
                // A successful scan fills the invitation field, then closes the reader.
                if (leyendo) VisorQr { ponerTexto(it); leyendo = false }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(enabled = texto.isNotBlank() && nombre.isNotBlank(), onClick = {
                runCatching { servicios.engine.addContactFromInvitation(texto.trim(), nombre.trim()) }
                    .onSuccess(alAnadir)
                    .onFailure { error = it.message ?: "Esa invitación no vale" }
            }) { Text("Añadir") }
        },
        dismissButton = { TextButton(onClick = alCerrar) { Text(stringResource(Res.string.cancel)) } },
    )
}

/** Título de una sección de la agenda. */
@Composable
private fun tituloDe(seccion: VistaAgenda.Seccion): String {
    // `hoy` is read on each composition. The MANANA title shows `hoy` plus one day.
    val hoy = FormatoAgenda.hoy()
    return when (seccion) {
        VistaAgenda.Seccion.ATRASADO -> "Atrasado"
        VistaAgenda.Seccion.HOY -> "${stringResource(Res.string.fecha_hoy)} · ${FormatoAgenda.dia(hoy)}"
        VistaAgenda.Seccion.MANANA -> "Mañana · ${FormatoAgenda.dia(hoy.masDias(1))}"
        VistaAgenda.Seccion.SEMANA -> "Esta semana"
        VistaAgenda.Seccion.DESPUES -> "Más adelante"
        VistaAgenda.Seccion.SIN_FECHA -> "Sin fecha"
        VistaAgenda.Seccion.HECHAS -> "Hechas"
    }
}

/** Clave única de una fila de la agenda: una nota repetida sale una vez por ocurrencia. */
private val claveDeFila: (Any?) -> Any = { f ->
    (f as VistaAgenda.Fila).let { "${it.seccion}|${it.clase}|${it.msgId}|${it.ocurrencia}|${it.instante}" }
}

/**
 * La pestaña de la agenda: las notas con fecha, las pendientes, los recordatorios y los envíos
 * programados, por secciones; arriba, una nota nueva con su fecha.
 */
@Composable
private fun PestanaAgenda(servicios: ServiciosEscritorio, estado: ChatState, alAbrir: (String) -> Unit, modifier: Modifier) {
    // When the state has no notes chat, the user's own peer id is used as the notes chat id.
    val engine = servicios.engine
    val notasId = estado.notas?.peerId ?: engine.peerId
    // `onSaltar` does nothing when no occurrence is given. `onIrA` ignores its second argument and
    // opens only the chat id.
    val acciones = AccionesAgenda(
        onNueva = { t, d -> engine.guardarNotaConFecha(t, d) },
        onFecha = engine::ponerFecha,
        onQuitarFecha = engine::quitarFecha,
        onHecha = { id, hecha, f -> engine.marcarHecha(id, hecha, f) },
        onSaltar = { id, f -> if (f != null) engine.saltarOcurrencia(id, f) },
        onPosponer = engine::posponerAviso,
        onQuitarPendiente = { engine.setMensajePendiente(it, false) },
        onQuitarRecordatorio = { engine.setRecordatorio(it, null) },
        onBorrar = engine::deleteMessage,
        onIrA = { chat, _ -> alAbrir(chat) },
    )
    // The agenda is rebuilt whenever `estado` changes, so `sueltos` and the tags are read from the
    // engine again at those times only.
    val agenda = remember(estado) {
        AgendaDeNotas(
            acciones, engine.sueltosDeAgenda(), engine.etiquetasAgenda(),
            nombreDeChat = { id -> estado.contact(id)?.let { if (it.esPropio) "Notas" else it.name } ?: estado.grupo(id)?.nombre },
            conPin = false,
            onCasilla = engine::alternarCasilla,
            onEtiqueta = engine::setEtiquetaAgenda,
            onVaciar = { conservar -> engine.clearConversation(notasId, conservar) },
        )
    }
    val notas = estado.messages(notasId).map { VistaAgenda.Nota(it.id, it.body, it.agenda, it.pendiente) }
    // Times are passed in seconds (milliseconds divided by 1000). The time is captured when
    // `filas` is computed, and `filas` is recomputed only when `notas` or `sueltos` stop being
    // equal to their previous values.
    val filas = remember(notas, agenda.sueltos) { VistaAgenda.lista(notas, agenda.sueltos, ahoraMs() / 1000, ZonasDelSistema) }
    // These two are passed as MutableState into the row content, so a row can open the date or
    // delete dialog below.
    val editando = remember { mutableStateOf<VistaAgenda.Fila?>(null) }
    val borrando = remember { mutableStateOf<VistaAgenda.Fila?>(null) }
    var texto by remember { mutableStateOf("") }
    var fechando by remember { mutableStateOf(false) }
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(texto, { texto = it }, placeholder = { Text("Nota nueva") }, singleLine = true, modifier = Modifier.weight(1f))
            TextButton(enabled = texto.isNotBlank(), onClick = { fechando = true }) { Text(stringResource(Res.string.agenda_poner_fecha)) }
        }
        LazyColumn(Modifier.weight(1f)) {
            // `groupBy` keeps sections in the order they first appear in `filas`. Header keys are
            // the section values and row keys are strings from `claveDeFila`, so the two kinds of
            // key cannot collide.
            for ((seccion, deLaSeccion) in filas.groupBy { it.seccion }) {
                item(key = seccion) {
                    Text(tituloDe(seccion), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp))
                }
                // Rows with no date use the first content builder, which takes no section. Every
                // other section passes `seccion` to its rows.
                if (seccion == VistaAgenda.Seccion.SIN_FECHA) {
                    items(deLaSeccion.size, AgendaItemsKey1(claveDeFila, deLaSeccion),
                        AgendaItemsContentType1(AgendaItemsNullType1, deLaSeccion)) { i ->
                        AgendaItemsContent1(deLaSeccion, agenda.nombreDeChat, agenda.acciones, editando, borrando)(this, i)
                    }
                } else {
                    items(deLaSeccion.size, AgendaItemsKey2(claveDeFila, deLaSeccion),
                        AgendaItemsContentType2(AgendaItemsNullType2, deLaSeccion)) { i ->
                        AgendaItemsContent2(deLaSeccion, seccion, agenda.nombreDeChat, agenda.acciones, editando, borrando)(this, i)
                    }
                }
            }
        }
    }
    // The picked value `s` is parsed with `toLong` and read in the system zone. After saving, the
    // text field is cleared and the dialog closes.
    if (fechando) MomentoDialog("Nota nueva", cuandoCambia = { s ->
        acciones.onNueva(texto, DatosEntrada(cuando = ZonasDelSistema.aLocal(s.toLong())))
        texto = ""
        fechando = false
    }, alCerrar = { fechando = false })
    // Only `cuando` changes; the rest is copied from the existing entry. The new time is read in
    // the entry's own zone. A row with no entry starts from a default `DatosEntrada`.
    editando.value?.let { f ->
        MomentoDialog(stringResource(Res.string.agenda_cambiar_fecha), cuandoCambia = { s ->
            // La fecha nueva conserva lo demás de la entrada: tipo, repetición, avisos y etiqueta.
            val base = f.entrada?.let { DatosEntrada(it.tipo, false, null, it.zona, it.duracionMin, it.regla, it.avisos, it.etiqueta) }
                ?: DatosEntrada()
            acciones.onFecha(f.msgId, base.copy(cuando = ZonasDelSistema.aLocal(s.toLong(), base.zona)))
            editando.value = null
        }, alCerrar = { editando.value = null })
    }
    // The confirm label and action depend on the row's class; for example, a PROGRAMADO row
    // cancels the scheduled send. The delete button always deletes the whole message.
    borrando.value?.let { f ->
        val (quitar, alQuitar) = when (f.clase) {
            VistaAgenda.Clase.ENTRADA -> "Quitar la fecha" to { acciones.onQuitarFecha(f.msgId) }
            VistaAgenda.Clase.PENDIENTE -> stringResource(Res.string.msg_quitar_pendiente) to { acciones.onQuitarPendiente(f.msgId) }
            VistaAgenda.Clase.RECORDATORIO -> stringResource(Res.string.rec_clear) to { acciones.onQuitarRecordatorio(f.msgId) }
            VistaAgenda.Clase.PROGRAMADO -> stringResource(Res.string.prog_cancelar) to { engine.cancelarProgramado(f.msgId) }
        }
        AlertDialog(
            onDismissRequest = { borrando.value = null },
            title = { Text(f.texto, maxLines = 2, overflow = TextOverflow.Ellipsis) },
            confirmButton = { TextButton(onClick = { alQuitar(); borrando.value = null }) { Text(quitar) } },
            dismissButton = {
                Row {
                    TextButton(onClick = { acciones.onBorrar(f.msgId); borrando.value = null }) { Text(stringResource(Res.string.msg_delete)) }
                    TextButton(onClick = { borrando.value = null }) { Text(stringResource(Res.string.cancel)) }
                }
            },
        )
    }
}
