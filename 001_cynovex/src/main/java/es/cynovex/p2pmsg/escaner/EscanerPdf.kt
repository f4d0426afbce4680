package es.cynovex.p2pmsg.escaner

/** Constantes de la receta del escáner. */
object EscanerPdf {
    val FILTRO_POR_DEFECTO = FiltroEscaner.COLOR

    /** Cota de páginas y de lado. */
    const val MAX_PAGINAS = 300
    const val LADO_PAGINA = 2_400
    const val CALIDAD = 88

    /** Umbral en bytes relativo a montar el documento en memoria. */
    const val EN_MEMORIA = 16 * 1024 * 1024L

    /** Lado máximo de la foto. */
    const val LADO_FOTO = 4_096

    /** El nombre tecleado, saneado y con extensión `.pdf` obligatoria. */
    fun nombreLimpio(nombre: String, porDefecto: String): String {
        // Control characters and path-reserved characters become spaces.
        val seguro = nombre
            .map { if (it.code < 32 || it in "\\/:*?\"<>|") ' ' else it }
            .joinToString("")
            .trim()
        val base = when {
            // The extension match ignores case, so "Acta.PDF" gives "Acta".
            seguro.lowercase().endsWith(".pdf") -> seguro.dropLast(4).trim()
            else -> seguro
        }.ifEmpty { porDefecto }
        // The base is capped at 120 characters, so the result is at most 124.
        return base.take(120) + ".pdf"
    }
}
