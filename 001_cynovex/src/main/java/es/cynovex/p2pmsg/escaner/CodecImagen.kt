package es.cynovex.p2pmsg.escaner

/** Codec de imagen. */
interface CodecImagen {
    /** Decodifica `bytes` en un ráster cuyo lado mayor no exceda `ladoMax`,
     *  o null si no puede. */
    fun descodificar(bytes: ByteArray, ladoMax: Int): Raster?

    /** Codifica el ráster con la calidad dada. */
    fun codificar(r: Raster, calidad: Int): ByteArray
}
