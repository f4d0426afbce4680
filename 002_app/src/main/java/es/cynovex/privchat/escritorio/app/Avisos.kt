package es.cynovex.privchat.escritorio.app

import es.cynovex.p2pmsg.Registro
import es.cynovex.privchat.escritorio.ServiciosEscritorio
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.io.ByteArrayInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.LineEvent

/**
 * Avisos del sistema en el Escritorio: mensajes en el icono de bandeja de `java.awt.SystemTray`
 * y, si el ajuste lo permite, un sonido.
 */
object Avisos {

    /** Icono de bandeja ya creado, que se reutiliza. */
    private var icono: TrayIcon? = null

    /**
     * Conecta los avisos al motor de [servicios]. [sonido] es el WAV que suena con los avisos
     * que lo llevan; sin él no suena nada.
     */
    fun conectar(
        servicios: ServiciosEscritorio,
        textos: TextosAviso,
        sonido: ByteArray?
    ) {
        // This is null when there is no tray. The callbacks are still registered, so sound can
        // play without a message.
        val bandeja = preparar(textos.titulo)

        /** Decide título y texto, los muestra en la bandeja y suena si toca. */
        fun aviso(chatId: String?, cuerpo: String?, porDefecto: String, conSonido: Boolean) {
            val (titulo, texto) = textoDeAviso(servicios, textos, chatId, cuerpo, porDefecto)
            if (bandeja != null) avisar(bandeja, titulo, texto)
            // The preference is read on every notice, so changing it takes effect without
            // reconnecting.
            if (conSonido && sonido != null && servicios.preferencias.sonidoDentro) sonar(sonido)
        }

        // Messages, mentions and grouped notices sound. Reminders and new contacts stay silent.
        // Un mensaje avisa una vez, por onIncomingText: onMensajeEntrante llega también con cada
        // reacción, edición o borrado, que no avisan.
        servicios.engine.onIncomingText = { peer, cuerpo ->
            aviso(peer, cuerpo, textos.mensajeNuevo, conSonido = true)
        }
        servicios.engine.onMencion = { chat, cuerpo ->
            aviso(chat, cuerpo, textos.mencion, conSonido = true)
        }
        servicios.engine.onRecordatorio = { chat, cuerpo ->
            aviso(chat, cuerpo, textos.recordatorio, conSonido = false)
        }
        // Tres o menos, uno a uno con lo que decían; más se agrupan.
        servicios.engine.onAvisos = { avisos ->
            if (avisos.size > 3) aviso(null, null, textos.recordatorio, conSonido = true)
            else avisos.forEach { a ->
                aviso(a.chatId, a.texto, textos.recordatorio, conSonido = true)
            }
        }
        servicios.engine.onContactoNuevo = { peer, _ ->
            aviso(peer, null, textos.contactoNuevo, conSonido = false)
        }
    }

    fun olvidar() {
        // El icono se queda en la bandeja mientras la app viva.
    }

    /** Reproduce el sonido de aviso (WAV). */
    private fun sonar(wav: ByteArray) {
        runCatching {
            val entrada = AudioSystem.getAudioInputStream(ByteArrayInputStream(wav))
            // Each notice opens its own clip. The STOP listener closes it, so overlapping sounds
            // don't hold lines open.
            AudioSystem.getClip().apply {
                open(entrada)
                // Libera la línea al parar.
                addLineListener { if (it.type == LineEvent.Type.STOP) close() }
                start()
            }
        }.onFailure { Registro.w("Plataforma", "No se pudo sonar el aviso", it) }
    }

    /**
     * Crea el icono de bandeja una vez y lo reutiliza. Devuelve null si no hay bandeja en esta
     * plataforma o no se pudo crear el icono.
     */
    private fun preparar(titulo: String): TrayIcon? {
        // Reusing the icon keeps repeated calls from adding a second icon to the tray.
        icono?.let { return it }
        if (!SystemTray.isSupported()) {
            Registro.i("Plataforma", "Este escritorio no tiene bandeja: no habra avisos")
            return null
        }
        return runCatching {
            // Imagen vacía: TrayIcon necesita una.
            val imagen = Toolkit.getDefaultToolkit().createImage(ByteArray(0))
            TrayIcon(imagen, titulo).apply {
                isImageAutoSize = true
                // If add throws, icono is not set, so the next call tries again.
                SystemTray.getSystemTray().add(this)
            }.also { icono = it }
        }.onFailure { Registro.w("Plataforma", "No se pudo poner el icono de bandeja", it) }.getOrNull()
    }

    private fun avisar(icono: TrayIcon, titulo: String, texto: String) {
        // Failures are only logged, so one failed notice doesn't stop the callback that raised it.
        runCatching { icono.displayMessage(titulo, texto, TrayIcon.MessageType.NONE) }
            .onFailure { Registro.w("Plataforma", "No se pudo mostrar el aviso", it) }
    }
}
