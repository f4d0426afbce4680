package es.cynovex.privchat.escritorio.app

/** Elige un fichero de disco y entrega sus bytes. Cancelar o un fallo al leer devuelve null. */
object SelectorFotos {
    fun elegir(titulo: String, alElegir: (ByteArray?) -> Unit) {
        Ficheros.abrir(titulo) { f ->
            if (f == null) {
                alElegir(null)
                return@abrir
            }
            val bytes = runCatching { f.readBytes() }.getOrNull()
            // Runs whether or not the read failed, so the file goes back to Ficheros before the
            // callback.
            Ficheros.terminar(f)
            alElegir(bytes)
        }
    }
}
