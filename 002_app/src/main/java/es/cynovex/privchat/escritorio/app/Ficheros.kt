package es.cynovex.privchat.escritorio.app

import es.cynovex.p2pmsg.Registro
import java.awt.EventQueue
import java.io.File
import javax.swing.JFileChooser
import javax.swing.SwingUtilities

/**
 * Diálogos del sistema para elegir un fichero que abrir o una ruta de guardado.
 *
 * En Windows se usa el nativo (`java.awt.FileDialog`); el resto de plataformas usan el selector de
 * Swing.  Sincrónico y llamable desde cualquier hilo.
 */
object Ficheros {

    private val esWindows: Boolean
        get() = System.getProperty("os.name").lowercase().startsWith("windows")

    /** No hace nada. */
    fun terminar(fichero: java.io.File) {}

    /** Diálogo "abrir fichero".  `null` si se cancela. */
    fun abrir(titulo: String, alElegir: (java.io.File?) -> Unit) {
        val f = enElHiloDeEventos {
            if (esWindows) nativoAbrir(titulo) else swing(titulo, guardar = false, sugerido = null)
        }
        // Only an existing regular file is passed on. A directory or a missing path becomes null.
        alElegir(f?.takeIf { it.isFile })
    }

    /** Diálogo "guardar fichero".  Devuelve la ruta — bytes es cosa del llamador. */
    fun guardar(titulo: String, sugerido: String, alElegir: (java.io.File?) -> Unit) {
        val f = enElHiloDeEventos {
            if (esWindows) nativoGuardar(titulo, sugerido)
            else swing(titulo, guardar = true, sugerido = sugerido)
        }
        // The path is not checked for existence, because a save target may not exist yet.
        alElegir(f)
    }

    private fun nativoAbrir(titulo: String): java.io.File? {
        val d = java.awt.FileDialog(null as java.awt.Frame?, titulo, java.awt.FileDialog.LOAD)
        d.isVisible = true
        // The modal dialog returns after closing. A null directory or name means it was cancelled.
        val dir = d.directory ?: return null
        val nombre = d.file ?: return null
        return java.io.File(dir, nombre)
    }

    private fun nativoGuardar(titulo: String, sugerido: String): java.io.File? {
        val d = java.awt.FileDialog(null as java.awt.Frame?, titulo, java.awt.FileDialog.SAVE)
        // This is only a suggested name that the user may change, so the name is read back after
        // the dialog closes.
        d.file = sugerido
        d.isVisible = true
        val dir = d.directory ?: return null
        val nombre = d.file ?: return null
        return java.io.File(dir, nombre)
    }

    private fun swing(titulo: String, guardar: Boolean, sugerido: String?): java.io.File? {
        val fc = JFileChooser().apply {
            dialogTitle = titulo
            isMultiSelectionEnabled = false
            if (sugerido != null) selectedFile = java.io.File(sugerido)
        }
        val eligio = if (guardar) fc.showSaveDialog(null) else fc.showOpenDialog(null)
        return if (eligio == JFileChooser.APPROVE_OPTION) fc.selectedFile else null
    }

    /** Corre el diálogo en el hilo de despacho y devuelve el resultado al llamador. */
    private fun enElHiloDeEventos(bloque: () -> File?): File? {
        // invokeAndWait cannot be called from the event thread itself, so in that case the dialog
        // runs directly.
        if (SwingUtilities.isEventDispatchThread()) return runCatching(bloque).getOrElse { fallo(it) }
        var r: File? = null
        var error: Throwable? = null
        // invokeAndWait can also fail, for example when interrupted. Every failure is logged and
        // turned into null rather than thrown.
        runCatching {
            EventQueue.invokeAndWait {
                // The dialog's own errors are caught on the event thread and handed back here, so
                // the caller gets them unwrapped.
                try { r = bloque() } catch (t: Throwable) { error = t }
            }
        }.onFailure { error = it }
        error?.let { return fallo(it) }
        return r
    }

    private fun fallo(error: Throwable): File? {
        Registro.w("Plataforma", "El selector de ficheros no se pudo abrir", error)
        return null
    }
}
