package es.cynovex.p2pmsg.escaner

import es.cynovex.p2pmsg.comun.borrarRecursivo
import es.cynovex.p2pmsg.comun.escribirBytes
import es.cynovex.p2pmsg.comun.hijos
import es.cynovex.p2pmsg.comun.leerBytes
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import java.io.File

/**
 * Las imágenes de las páginas mientras dura el retoque, guardadas cifradas en
 * un directorio que se borra entero al cerrar.
 */
class PaginasEscaneadas(private val dir: File) {
    // Una clave por instancia, que sólo vive en memoria.
    private val clave = CryptoPrimitives.randomBytes(32)
    // Los ficheros del último PDF preparado, que se tiran al preparar el siguiente.
    private val finales = ArrayList<File>()

    init {
        dir.mkdirs()
    }

    /** Una página dentro del directorio, identificada de forma estable. */
    class Pagina internal constructor(val id: String, internal val fichero: File)

    /** Guarda el JPEG de una página nueva y la devuelve. */
    fun anadir(jpeg: ByteArray): Pagina {
        /**
         * Eight random bytes give a 16-hex-character id, and the file is named "p-<id>".
         */
        val id = CryptoPrimitives.randomBytes(8)
            .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
        val p = Pagina(id, File(dir, "p-$id"))
        guardar(p.fichero, jpeg)
        return p
    }

    /** Cambia la imagen de una página por otra. */
    fun sustituir(p: Pagina, jpeg: ByteArray) = guardar(p.fichero, jpeg)

    /** El JPEG guardado de la página, ya descifrado. */
    fun leer(p: Pagina): ByteArray = abrir(p.fichero)

    fun quitar(p: Pagina) {
        p.fichero.delete()
    }

    /** Borra el directorio con todas las páginas. */
    fun cerrar() {
        // This also removes the f- files behind the last prepared PDF.
        dir.borrarRecursivo()
    }

    /** La miniatura que se enseña mientras se retoca. `null` si no se puede descodificar. */
    fun miniatura(
        p: Pagina, filtro: FiltroEscaner, giro: Int, codec: CodecImagen, lado: Int = 360,
    ): Raster? {
        val r = codec.descodificar(leer(p), lado) ?: return null
        return Filtros.aplicar(r, filtro).girada(giro)
    }

    /**
     * Monta el PDF con los filtros y giros ya aplicados. Cada página final se
     * guarda cifrada y se lee al escribir el PDF.
     *
     * @param orden página y giro en el orden que llevará el resultado.
     */
    fun preparar(
        orden: List<Pair<Pagina, Int>>,
        filtro: FiltroEscaner,
        codec: CodecImagen,
        titulo: String,
        progreso: (hechas: Int, total: Int) -> Unit = { _, _ -> },
    ): DocumentoPdf {
        require(orden.isNotEmpty()) { "sin páginas" }
        require(orden.size <= EscanerPdf.MAX_PAGINAS) { "más de 300 páginas" }
        // Los ficheros del PDF anterior sobran.
        finales.forEach { it.delete() }
        finales.clear()
        // Nombres distintos en cada PDF preparado.
        val tanda = CryptoPrimitives.randomBytes(4)
            .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
        // progreso gets 0..total-1 before each page and then total once at the end.
        val paginas = orden.mapIndexed { i, (p, giro) ->
            progreso(i, orden.size)
            // Se descodifica a 2400 de lado como máximo.
            val raster = codec.descodificar(leer(p), EscanerPdf.LADO_PAGINA)
                ?: throw IllegalStateException("página ilegible")
            // 88 is the JPEG quality passed to the codec for every final page.
            val jpeg = codec.codificar(Filtros.aplicar(raster, filtro).girada(giro), EscanerPdf.CALIDAD)
            val info = Jpeg.info(jpeg)
                ?: throw IllegalStateException("el codificador no dio un JPEG")
            val f = File(dir, "f-$tanda-$i")
            guardar(f, jpeg)
            finales.add(f)
            // The length is that of the plaintext JPEG, which matches what abrir returns. Each
            // read decrypts the file again.
            PaginaPdf(info.ancho, info.alto, info.componentes, jpeg.size.toLong()) { abrir(f) }
        }
        progreso(orden.size, orden.size)
        return EscritorPdf.preparar(paginas, titulo)
    }

    private fun guardar(f: File, claro: ByteArray) {
        // All files use the per-instance key and a fixed AAD, so files left by another instance
        // cannot be decrypted. That is why limpiarRestos only deletes.
        f.escribirBytes(CryptoPrimitives.aeadEncrypt(clave, AAD, claro))
    }

    private fun abrir(f: File): ByteArray =
        CryptoPrimitives.aeadDecrypt(clave, AAD, f.leerBytes())

    companion object {
        private val AAD = "privchat-escaner-v1".encodeToByteArray()

        /** Borra lo que hubiera quedado en el directorio. No se descifra nada. */
        fun limpiarRestos(dir: File) {
            // When hijos() gives null, nothing is deleted.
            dir.hijos()?.forEach { it.borrarRecursivo() }
        }
    }
}
