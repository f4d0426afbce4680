package es.cynovex.privchat.escritorio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import es.cynovex.privchat.escritorio.AlmacenEscritorio
import es.cynovex.privchat.escritorio.ErrorDeAlmacen
import es.cynovex.privchat.escritorio.Frase
import es.cynovex.privchat.escritorio.Preferencias
import es.cynovex.privchat.escritorio.ServiciosEscritorio
import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.ic_ajustes
import es.cynovex.privchat.escritorio.app.recursos.ic_identidad
import es.cynovex.privchat.escritorio.app.recursos.ic_lista
import es.cynovex.privchat.escritorio.app.recursos.recordatorio_titulo
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.stringResource

/** La frase fija del perfil simulado, la misma que usa la autoprueba. */
private const val FRASE_SIMULADA = "abeja rio nube ancla musgo"

/**
 * La raíz de la ventana. Antes de nada abre (o crea) el perfil cifrado de [dir] con su frase;
 * después pone en marcha sus [ServiciosEscritorio] y enseña las pantallas: `lista` (y, con un
 * chat o un canal abierto, su pantalla), `identidad`, `ajustes` y `presentacion`.
 *
 * @param torListo / [nativa] si está la librería nativa; sin ella Tor queda no disponible y los demás
 *  servicios (malla, enlace cercano) arrancan igual.
 * @param demo siembra los contactos de ejemplo; [nombreDemo] es el idioma de la demostración.
 * @param simulando abre el perfil sin preguntar, con una frase fija, y lo siembra en [idiomaApp]
 *  (capturas y vídeo).
 * @param pantalla la pantalla con la que se abre.
 * @param demoPantallaUno fuerza una pantalla mientras no sea null; con `chat`, la del contacto
 *  principal de la demostración. Con null se navega con normalidad.
 */
@Composable
fun Raiz(
    dir: File,
    torListo: Boolean = false,
    nativa: Boolean = torListo,
    demo: Boolean = false,
    simulando: Boolean = false,
    nombreDemo: String? = null,
    pantalla: String? = null,
    idiomaApp: String? = null,
    demoPantallaUno: String? = null,
) {
    var almacen by remember(dir) { mutableStateOf<AlmacenEscritorio?>(null) }
    TemaPrivChat {
        Surface(Modifier.fillMaxSize()) {
            val abierto = almacen
            when {
                abierto != null -> Perfil(
                    abierto, simulando, demo || simulando,
                    idioma = idiomaApp ?: nombreDemo ?: idiomaDelSistema(), pantalla, demoPantallaUno,
                )
                simulando -> AperturaSimulada(dir) { almacen = it }
                else -> PantallaFrase(dir) { almacen = it }
            }
        }
    }
}

/** Abre el almacén de [dir] con [frase], o lo estrena si aún no hay ninguno. */
private fun abrirOEstrenar(dir: File, frase: CharArray): AlmacenEscritorio =
    if (AlmacenEscritorio.existe(dir)) AlmacenEscritorio.abrir(dir, frase) else AlmacenEscritorio.estrenar(dir, frase)

/** Abre el perfil simulado sin preguntar; si falla, lo dice. */
@Composable
private fun AperturaSimulada(dir: File, alAbrir: (AlmacenEscritorio) -> Unit) {
    var fallo by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(dir) {
        runCatching { withContext(Dispatchers.IO) { abrirOEstrenar(dir, FRASE_SIMULADA.toCharArray()) } }
            .onSuccess(alAbrir)
            .onFailure { fallo = it.message ?: it.toString() }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(fallo ?: "Abriendo el perfil…") }
}

/**
 * La puerta del perfil: pide la frase y lo abre, o propone una y lo crea si la carpeta está
 * vacía. Los fallos del almacén se enseñan con su texto.
 */
@Composable
private fun PantallaFrase(dir: File, alAbrir: (AlmacenEscritorio) -> Unit) {
    val existe = remember(dir) { AlmacenEscritorio.existe(dir) }
    var frase by remember { mutableStateOf(if (existe) "" else Frase.proponer()) }
    var error by remember { mutableStateOf<String?>(null) }
    var abriendo by remember { mutableStateOf(false) }
    val ambito = rememberCoroutineScope()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.width(520.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(if (existe) "Abre tu perfil" else "Crea tu perfil", style = MaterialTheme.typography.headlineSmall)
            Text(
                if (existe) "Escribe la frase de este perfil."
                else "Esta frase cifra tu perfil en este equipo. Apúntala: sin ella no se puede abrir " +
                    "y nadie puede recuperarla. Puedes cambiarla por otra de al menos " +
                    "${Frase.MINIMO_CARACTERES} caracteres.",
            )
            OutlinedTextField(
                frase,
                { frase = it; error = null },
                label = { Text("Frase") },
                singleLine = true,
                visualTransformation = if (existe) PasswordVisualTransformation() else VisualTransformation.None,
                modifier = Modifier.width(520.dp),
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(enabled = !abriendo && frase.isNotEmpty(), onClick = {
                abriendo = true
                ambito.launch {
                    val r = runCatching {
                        withContext(Dispatchers.IO) {
                            val c = frase.toCharArray()
                            if (existe) AlmacenEscritorio.abrir(dir, c) else AlmacenEscritorio.estrenar(dir, c)
                        }
                    }
                    abriendo = false
                    r.onSuccess(alAbrir).onFailure {
                        error = if (it is ErrorDeAlmacen) it.message else "No se pudo abrir el perfil: ${it.message}"
                    }
                }
            }) { Text(if (abriendo) "Abriendo…" else if (existe) "Abrir" else "Crear el perfil") }
        }
    }
}

/** El perfil abierto: sus servicios, su tema y la pantalla que toca. */
@Composable
private fun Perfil(
    almacen: AlmacenEscritorio,
    simulando: Boolean,
    sembrar: Boolean,
    idioma: String,
    pantalla: String?,
    demoPantallaUno: String?,
) {
    val s = remember(almacen) { ServiciosEscritorio(almacen) }
    val textos = TextosAviso(
        titulo = "PrivChat",
        mensajeNuevo = "Mensaje nuevo",
        mencion = "Te han mencionado",
        recordatorio = stringResource(Res.string.recordatorio_titulo),
        contactoNuevo = "Contacto nuevo",
    )
    DisposableEffect(s) {
        if (!simulando) s.arrancar() else s.engine.refresh()
        s.canales.refresh()
        // Sin bandeja ni sonido fuera de pantalla.
        if (!simulando) Avisos.conectar(s, textos, tonoDeAviso())
        if (sembrar) sembrarDemo(s, idioma)
        onDispose { s.close() }
    }
    val estado = traducido(s.engine.state.collectAsState().value)
    val canales by s.canales.state.collectAsState()
    val aceptada = remember(s) { s.preferencias.presentacionVista && s.preferencias.condicionesAceptadas }
    var nav by remember(s) { mutableStateOf(pantalla ?: if (aceptada || simulando) "lista" else "presentacion") }
    var chatElegido by remember(s) { mutableStateOf<Abierto?>(null) }
    val actual = demoPantallaUno ?: nav
    val principal = if (sembrar) estado.contacts.firstOrNull { it.name == contactoPrincipalDemo(idioma) }?.peerId else null
    // Un grupo rechazado desaparece del estado, y con él su chat.
    val abierto = when {
        demoPantallaUno == "chat" -> principal?.let { Abierto.Persona(it) }
        demoPantallaUno != null -> null
        else -> chatElegido ?: if (nav == "chat") (principal ?: estado.contacts.firstOrNull()?.peerId)?.let { Abierto.Persona(it) } else null
    }?.takeUnless { it is Abierto.Grupo && estado.grupo(it.groupId) == null }
    // El tema se cambia en ajustes, que no avisa: se relee cada segundo.
    val tema by produceState(s.preferencias.tema, s) {
        while (true) { delay(1_000); value = s.preferencias.tema }
    }
    TemaPrivChat(oscuro = tema != Preferencias.Tema.CLARO) {
        Surface(Modifier.fillMaxSize()) {
            if (actual == "presentacion") {
                PantallaPresentacion(s.preferencias, alTerminar = { nav = "lista" })
                return@Surface
            }
            Row(Modifier.fillMaxSize()) {
                NavigationRail {
                    Destino("Chats", Res.drawable.ic_lista, actual == "lista" || actual == "chat") { nav = "lista" }
                    Destino("Identidad", Res.drawable.ic_identidad, actual == "identidad") { nav = "identidad" }
                    Destino("Ajustes", Res.drawable.ic_ajustes, actual == "ajustes") { nav = "ajustes" }
                }
                when (actual) {
                    "identidad" -> PantallaIdentidad(s, estado, Modifier.weight(1f).fillMaxHeight())
                    "ajustes" -> PantallaAjustes(s, Modifier.weight(1f).fillMaxHeight())
                    else -> {
                        PantallaLista(s, estado, canales, abierto, alAbrir = {
                            chatElegido = it
                            nav = "chat"
                        }, Modifier.width(400.dp).fillMaxHeight())
                        VerticalDivider()
                        val resto = Modifier.weight(1f).fillMaxHeight()
                        when (abierto) {
                            is Abierto.Persona -> PantallaChat(s, estado, abierto.peerId, resto)
                            is Abierto.Grupo -> PantallaChat(s, estado, abierto.groupId, resto)
                            is Abierto.CanalMio, is Abierto.CanalAjeno -> PantallaCanal(s, canales, abierto, resto)
                            null -> Box(resto, contentAlignment = Alignment.Center) {
                                Text("Elige un chat", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Un destino de la barra lateral. */
@Composable
private fun Destino(texto: String, icono: DrawableResource, elegido: Boolean, alPulsar: () -> Unit) {
    NavigationRailItem(
        selected = elegido,
        onClick = alPulsar,
        icon = { IconoPc(icono, texto) },
        label = { Text(texto) },
        modifier = Modifier.padding(vertical = 4.dp),
    )
}

/** El sonido de los avisos: un tono corto de 880 Hz que se apaga, en WAV. */
private fun tonoDeAviso(): ByteArray {
    val tasa = 16_000
    val n = tasa / 6
    val pcm = ByteArray(n * 2)
    for (i in 0 until n) {
        val v = (sin(2 * PI * 880 * i / tasa) * 8000 * (1 - i.toDouble() / n)).toInt()
        pcm[2 * i] = v.toByte()
        pcm[2 * i + 1] = (v shr 8).toByte()
    }
    return wavDePcm(pcm, 1, tasa)
}
