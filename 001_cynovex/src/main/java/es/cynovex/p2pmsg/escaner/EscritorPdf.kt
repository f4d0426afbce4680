package es.cynovex.p2pmsg.escaner

/**
 * Un PDF con lo justo: cada página lleva su JPEG tal cual (`DCTDecode`), sin
 * recodificar.
 *
 * Estructura en línea recta — catálogo, páginas y tres objetos por hoja — sin
 * flujos comprimidos ni fuentes. El título se escribe como cadena hexadecimal
 * UTF-16 con BOM, que admite tildes.
 */
object EscritorPdf {

    /**
     * Monta la estructura sin leer todavía los bytes de las imágenes; las páginas
     * con un número de componentes no admitido se rechazan antes de empezar.
     */
    fun preparar(paginas: List<PaginaPdf>, titulo: String): DocumentoPdf {
        require(paginas.isNotEmpty()) { "un PDF sin páginas" }
            for (p in paginas) {
                require(p.componentes == 1 || p.componentes == 3) { "JPEG de ${p.componentes} componentes" }
            }

            // Los objetos ocupan números fijos, que es lo que hace la tabla indexable por posición.
            //   1 Catalog · 2 Pages · 3 Info
            //   4 + 3i  Página   · 4 + 3i +1 Contents · 4 + 3i +2 Imagen
            val trozos = ArrayList<Trozo>()
            // Index 0 stays unused for the free entry, so object numbers index the array directly.
            // With 2 pages the size is 10, holding objects 1 to 9.
            val posiciones = LongArray(3 + 3 * paginas.size + 1)
            var pos = 0L

            fun literal(texto: String) {
                val b = texto.encodeToByteArray()
                trozos.add(Trozo(b.size.toLong()) { b })
                pos += b.size
            }

            fun binario(b: ByteArray) {
                trozos.add(Trozo(b.size.toLong()) { b })
                pos += b.size
            }

            // Número del objeto de página `i` en la tabla fija.
            fun objPagina(i: Int) = 4 + 3 * i

            // El comentario con bytes por encima de 127 no es decorado: marca el archivo
            // como binario y obliga a los lectores a leerlo por bytes y no por líneas.
            literal("%PDF-1.4\n")
            binario(byteArrayOf('%'.code.toByte(), 0xE2.toByte(), 0xE3.toByte(), 0xCF.toByte(), 0xD3.toByte(), '\n'.code.toByte()))

            posiciones[1] = pos
            literal("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n")

            posiciones[2] = pos
            val kids = paginas.indices.joinToString(" ") { "${objPagina(it)} 0 R" }
            literal("2 0 obj\n<< /Type /Pages /Kids [$kids] /Count ${paginas.size} >>\nendobj\n")

            posiciones[3] = pos
            literal("3 0 obj\n<< /Title ${textoPdf(titulo)} >>\nendobj\n")

            paginas.forEachIndexed { i, p ->
                // Tamaño de A4 con el lado largo que toque: la imagen ocupa la hoja entera.
                val escala = LADO_LARGO_PT / maxOf(p.ancho, p.alto)
                // The long side becomes 842 pt. A 3000×4000 image gives a scale of 842/4000 =
                // 0.2105, so 631.50 × 842.00 pt.
                val w = puntos(p.ancho * escala)
                val h = puntos(p.alto * escala)
                val nPag = objPagina(i)

                posiciones[nPag] = pos
                literal(
                    "$nPag 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] " +
                            "/Resources << /XObject << /Im0 ${nPag + 2} 0 R >> >> /Contents ${nPag + 1} 0 R >>\nendobj\n",
                )

                val dibujo = "q $w 0 0 $h 0 0 cm /Im0 Do Q"
                posiciones[nPag + 1] = pos
                // /Length counts characters, which equals bytes here because the drawing string
                // holds only ASCII digits, dots and letters.
                literal("${nPag + 1} 0 obj\n<< /Length ${dibujo.length} >>\nstream\n$dibujo\nendstream\nendobj\n")

                posiciones[nPag + 2] = pos
                val espacio = if (p.componentes == 1) "/DeviceGray" else "/DeviceRGB"
                literal(
                    "${nPag + 2} 0 obj\n<< /Type /XObject /Subtype /Image /Width ${p.ancho} /Height ${p.alto} " +
                            "/ColorSpace $espacio /BitsPerComponent 8 /Filter /DCTDecode /Length ${p.bytes} >>\nstream\n",
                )
                // Only the announced length goes into the offsets. The image bytes are read later
                // through `p.leer`, and FlujoPdf checks that they match `p.bytes`.
                trozos.add(Trozo(p.bytes, p.leer))
                pos += p.bytes
                literal("\nendstream\nendobj\n")
            }

            val nObjetos = 3 + 3 * paginas.size
            // Every object is already placed, so this byte offset of "xref" is what startxref must
            // point to.
            val inicioTabla = pos
            val tabla = StringBuilder()
            tabla.append("xref\n0 ${nObjetos + 1}\n")
            // Each entry must be exactly 20 bytes: ten digits, space, five digits, space, flag,
            // space, newline.
            tabla.append("0000000000 65535 f \n")
            for (n in 1..nObjetos) {
                tabla.append(diezCifras(posiciones[n])).append(" 00000 n \n")
            }
            tabla.append("trailer\n<< /Size ${nObjetos + 1} /Root 1 0 R /Info 3 0 R >>\n")
            tabla.append("startxref\n$inicioTabla\n%%EOF\n")
            literal(tabla.toString())

        return DocumentoPdf(trozos)
    }

    /** Un número en puntos de PDF, con dos decimales. */
    private fun puntos(v: Double): String {
        // Rounds to hundredths and pads the fraction to two digits. 595.276 becomes 59528, giving
        // "595.28", and 7.05 gives "7.05", not "7.5".
        val centesimas = kotlin.math.round(v * 100).toLong()
        val entero = centesimas / 100
        val decimas = centesimas % 100
        return "$entero.${if (decimas < 10) "0" else ""}$decimas"
    }

    private fun diezCifras(n: Long) = n.toString().padStart(10, '0')

    /** Cadena hexadecimal UTF-16BE con BOM: la forma de escribir texto no ASCII en un PDF. */
    internal fun textoPdf(s: String): String {
        val hex = "0123456789ABCDEF"
        val sb = StringBuilder("<FEFF")
        for (c in s) {
            val v = c.code
            // Each Kotlin Char is one UTF-16 code unit and becomes four hex digits, so "é" is
            // "00E9". Characters outside the BMP come out as their two surrogates, which is valid
            // UTF-16BE.
            sb.append(hex[(v shr 12) and 0xF]).append(hex[(v shr 8) and 0xF])
                .append(hex[(v shr 4) and 0xF]).append(hex[v and 0xF])
        }
        return sb.append('>').toString()
    }

    /** A4 por el lado largo. La imagen encaja entera. */
    const val LADO_LARGO_PT = 842.0
}
