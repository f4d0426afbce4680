package es.cynovex.privchat.escritorio.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import es.cynovex.p2pmsg.transport.PuentesTexto
import es.cynovex.p2pmsg.transport.TorStatus
import es.cynovex.privchat.escritorio.GestorMalla
import es.cynovex.privchat.escritorio.Preferencias
import es.cynovex.privchat.escritorio.Puentes
import es.cynovex.privchat.escritorio.ServiciosEscritorio
import es.cynovex.privchat.malla.Meshtastic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ajustes: tema y preferencias, avisos, modo de dibujo, la duración de "En persona", puentes de
 * Tor (incorporados, propios o pedidos al Moat), la radio de malla y la pantalla de donar.
 */
@Composable
fun PantallaAjustes(servicios: ServiciosEscritorio, modifier: Modifier = Modifier) {
    val p = servicios.preferencias
    var aviso by remember { mutableStateOf<String?>(null) }
    var donar by remember { mutableStateOf(false) }
    LaunchedEffect(aviso) { if (aviso != null) { delay(5_000); aviso = null } }

    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Ajustes", style = MaterialTheme.typography.titleLarge)
        aviso?.let { Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall) }

        Seccion("Apariencia")
        var tema by remember { mutableStateOf(p.tema) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            for ((valor, nombre) in listOf(Preferencias.Tema.SISTEMA to "Sistema", Preferencias.Tema.CLARO to "Claro", Preferencias.Tema.OSCURO to "Oscuro")) {
                RadioButton(tema == valor, onClick = { tema = valor; p.tema = valor })
                Text(nombre, Modifier.clickable { tema = valor; p.tema = valor }.padding(end = 16.dp))
            }
        }
        val motivo = AjustesDibujo.motivo
        Interruptor(
            "Dibujar por software (sin aceleración)",
            when (motivo) {
                MotivoDibujo.ACELERADO -> "Ahora se dibuja con la tarjeta gráfica."
                MotivoDibujo.DE_FUERA -> "Lo decide una variable de Skiko puesta fuera de la app."
                MotivoDibujo.PEDIDO -> "Ahora se dibuja por software, como se pidió aquí."
                MotivoDibujo.MAQUINA_VIRTUAL -> "Ahora se dibuja por software: es una máquina virtual."
            } + " Se aplica al reiniciar.",
            AjustesDibujo.pedido(),
            activo = AjustesDibujo.disponible && motivo != MotivoDibujo.DE_FUERA,
        ) { AjustesDibujo.pedir(it) }

        Seccion("Privacidad")
        Interruptor("Tráfico de relleno", "Mensajes falsos que ocultan cuándo escribes. Se aplica al reiniciar.", p.relleno) { p.relleno = it }

        Seccion("En persona")
        Text("Cuánto dura el enlace en persona con un contacto, que se empieza desde su chat.", style = MaterialTheme.typography.bodySmall)
        var duracion by remember { mutableStateOf(DuracionEnPersona.de(p.enPersonaMinutos)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            for (d in DuracionEnPersona.entries) {
                val nombre = if (d.minutos < 60) "${d.minutos} minutos" else "${d.minutos / 60} h"
                RadioButton(duracion == d, onClick = { duracion = d; p.enPersonaMinutos = d.minutos })
                Text(nombre, Modifier.clickable { duracion = d; p.enPersonaMinutos = d.minutos }.padding(end = 16.dp))
            }
        }

        Seccion("Avisos")
        Interruptor("Mostrar quién escribe", null, p.avisosRemitente) { p.avisosRemitente = it }
        Interruptor("Mostrar el texto del mensaje", null, p.avisosTexto) { p.avisosTexto = it }
        Interruptor("Sonido con la app abierta", null, p.sonidoDentro) { p.sonidoDentro = it }

        Seccion("Puentes de Tor")
        SeccionPuentes(servicios) { aviso = it }

        Seccion("Radio de malla")
        SeccionMalla(servicios.malla) { aviso = it }

        Seccion("Apoyar el proyecto")
        TextButton(onClick = { donar = true }) { Text("Donar…") }
    }
    if (donar) PantallaDonar { donar = false }
}

/** Los puentes guardados, los incorporados, los que se pegan y los que se piden al Moat. */
@Composable
private fun SeccionPuentes(servicios: ServiciosEscritorio, alAviso: (String) -> Unit) {
    val ambito = rememberCoroutineScope()
    val incorporados = remember { Puentes.incorporados() }
    var guardado by remember { mutableStateOf(Puentes.leer(servicios.ajustes)) }
    var texto by remember { mutableStateOf(guardado) }
    var pidiendo by remember { mutableStateOf(false) }
    val estadoTor by servicios.estadoTor.collectAsState()

    fun guardar(lineas: String) {
        runCatching { Puentes.guardar(servicios.ajustes, lineas) }
            .onSuccess { alAviso("Puentes guardados: se aplican la próxima vez que arranque Tor.") }
            .onFailure { alAviso("No se han podido guardar los puentes.") }
        guardado = Puentes.leer(servicios.ajustes)
        texto = guardado
    }

    Text(
        "Tor: " + when (val e = estadoTor) {
            TorStatus.Stopped -> "parado"
            TorStatus.Bootstrapping -> "conectando…"
            is TorStatus.Online -> "en línea"
            is TorStatus.Failed -> "fallo (${e.reason})"
            TorStatus.Unavailable -> "no disponible"
        } + ". Conexión: " + when (Puentes.modoDe(guardado, incorporados)) {
            PuentesTexto.Modo.DIRECTA -> "directa, sin puentes."
            PuentesTexto.Modo.INCORPORADOS -> "con los puentes incorporados."
            PuentesTexto.Modo.PROPIOS -> "con puentes propios."
        },
        style = MaterialTheme.typography.bodyMedium,
    )
    Row {
        TextButton(onClick = { guardar("") }) { Text("Sin puentes") }
        if (incorporados.isNotBlank()) TextButton(onClick = { guardar(incorporados) }) { Text("Usar los incorporados") }
        TextButton(enabled = !pidiendo, onClick = {
            pidiendo = true
            ambito.launch {
                val r = withContext(Dispatchers.IO) { runCatching { pedirPuentesMoat(servicios.tor) }.getOrNull() }
                pidiendo = false
                if (r == null || r.lineas.isEmpty()) alAviso("No se han podido pedir puentes.")
                else {
                    guardar(ampliarPuentes(guardado, r.lineas))
                    alAviso("${r.lineas.size} puentes recibidos " + if (r.via == ViaMoat.TOR) "por Tor." else "por conexión directa.")
                }
            }
        }) { Text(if (pidiendo) "Pidiendo puentes…" else "Pedir puentes (Moat)") }
    }
    OutlinedTextField(
        texto, { texto = it }, Modifier.fillMaxWidth(), minLines = 3, maxLines = 8,
        label = { Text("Puentes propios, uno por línea") },
    )
    val c = Puentes.clasifica(texto)
    Text(
        "${c.utilizables} utilizables" +
            (if (c.noSoportados.isNotEmpty()) ", transportes no soportados: ${c.noSoportados.joinToString()}" else "") +
            (if (c.invalidos > 0) ", ${c.invalidos} líneas no válidas" else ""),
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    TextButton(enabled = texto != guardado, onClick = { guardar(texto) }) { Text("Guardar los puentes") }
}

/** La radio de malla: encenderla, el nodo (por dirección o buscando puertos), su región y las mallas propias. */
@Composable
private fun SeccionMalla(malla: GestorMalla, alAviso: (String) -> Unit) {
    // Mientras se ve la sección, el mantenimiento sostiene la conexión con el nodo.
    DisposableEffect(malla) {
        malla.pantallaAbierta = true
        SeccionMallaDisposeEffect(malla)
    }
    val estado by malla.estado.collectAsState()
    var direccion by remember { mutableStateOf("") }
    var regiones by remember { mutableStateOf(false) }

    Interruptor("Usar la radio de malla", "Mensajes por un nodo Meshtastic o MeshCore, sin Internet.", estado.encendido) {
        malla.encender(it)
    }
    Text(
        estado.nodo?.let { "Nodo: ${estado.nombreNodo ?: it} ($it), " + estado.conexion.name.lowercase().replace('_', ' ') }
            ?.plus(if (estado.conexion != GestorMalla.Conexion.LISTO) "" else malla.nodoMeshCore?.let { ", ${it.frecuenciaMhz} MHz" }
                ?: ", región ${Meshtastic.nombreDeRegion(malla.transporte.region).ifEmpty { "sin poner" }}")
            ?: "Sin nodo emparejado.",
        style = MaterialTheme.typography.bodyMedium,
    )
    estado.fallo?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            direccion, { direccion = it }, Modifier.weight(1f), singleLine = true,
            label = { Text("Dirección del nodo (host:puerto o puerto serie)") },
        )
        TextButton(enabled = direccion.isNotBlank(), onClick = {
            malla.emparejar(GestorMalla.NodoVisto(direccion.trim(), direccion.trim()))
            direccion = ""
        }) { Text("Conectar") }
    }
    Row {
        TextButton(enabled = !estado.buscando, onClick = { malla.buscar() }) {
            Text(if (estado.buscando) "Buscando…" else "Buscar puertos serie")
        }
        if (estado.nodo != null) TextButton(onClick = { malla.olvidar() }) { Text("Olvidar el nodo") }
        // Solo un nodo Meshtastic cambia de región.
        if (malla.nodoMeshCore == null) Column {
            TextButton(enabled = estado.conexion == GestorMalla.Conexion.LISTO, onClick = { regiones = true }) {
                Text("Cambiar la región…")
            }
            DropdownMenu(regiones, onDismissRequest = { regiones = false }) {
                // La región que toca por el país del sistema, primero.
                val propuesta = malla.regionPropuesta()
                Meshtastic.REGIONES.sortedBy { it.first != propuesta }.forEach { (region, nombre) ->
                    DropdownMenuItem(text = { Text(if (region == propuesta) "$nombre (la de tu país)" else nombre) }, onClick = {
                        regiones = false
                        malla.cambiarRegion(region) { ok -> alAviso(if (ok) "Región $nombre puesta en el nodo." else "El nodo no ha cambiado de región.") }
                    })
                }
            }
        }
    }
    estado.encontrados.forEach { n ->
        TextButton(onClick = { malla.emparejar(n) }) { Text("Emparejar ${n.nombre}") }
    }

    // Con qué contactos se habla por radio; `cambio` avisa de que hay que volver a leerlo.
    val contactos = remember(estado.cambio) { malla.contactosParaRadio() }
    if (contactos.isNotEmpty()) Text("Por radio con", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
    contactos.forEach { (peerId, nombre) ->
        Interruptor(nombre, null, malla.porRadioCon(peerId)) { malla.ponerPorRadioCon(peerId, it) }
    }

    // Mallas propias; `cambio` avisa de que hay que volver a leerlas.
    val propias = remember(estado.cambio) { malla.mallasPropias() }
    Text(if (propias.isEmpty()) "Sin mallas propias: se crean desde el chat de un contacto." else "Mallas propias",
        style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
    propias.forEach { propia ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${propia.malla.nombre} · canal ${propia.indice}" + if (propia.malla.aparte) " · aparte" else "")
                propia.contactos.forEach { UsoMallaPropiaPc(it) }
            }
            TextButton(onClick = {
                malla.quitarMallaPropia(propia.indice) { enRadio ->
                    alAviso(if (enRadio) "Malla quitada también del nodo." else "Malla quitada; el nodo la quitará cuando se conecte.")
                }
            }) { Text("Quitar") }
        }
    }
}

/** Título de una sección. */
@Composable
private fun Seccion(titulo: String) {
    Spacer(Modifier.height(16.dp))
    HorizontalDivider()
    Spacer(Modifier.height(8.dp))
    Text(titulo, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
}

/** Un ajuste de sí o no; [alCambiar] lo guarda. */
@Composable
private fun Interruptor(titulo: String, detalle: String?, inicial: Boolean, activo: Boolean = true, alCambiar: (Boolean) -> Unit) {
    var valor by remember(inicial) { mutableStateOf(inicial) }
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(titulo, style = MaterialTheme.typography.bodyLarge)
            detalle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        Switch(valor, { valor = it; alCambiar(it) }, enabled = activo)
    }
}
