package es.cynovex.privchat.malla

import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.transport.Cerca
import java.io.ByteArrayOutputStream

/**
 * Trozo que se manda por la red de malla.
 *
 * Cada trozo lleva un SELLO: el sello de [Cerca] del periodo recortado a
 * 8 bytes.
 *
 * Rótulos:
 *   TROZO  — un trozo de un sobre.
 *   FALTAN — qué trozos de un sobre no han llegado.
 *
 * Formato:
 * ```
 *   [1 ver][1 tipo][8 sello][4 id][2 largo original][1 total][1 necesarios][1 índice][N datos]
 * ```
 * En FALTAN los datos son los índices que faltan, un byte cada uno.
 */
object TramaMalla {
    /**
     * Decoding rejects any other version, so both ends must agree on this byte.
     */
    const val VERSION: Byte = 1
    const val TROZO: Byte = 1
    const val FALTAN: Byte = 2

    /** Los 8 primeros bytes del sello. */
    const val SELLO_BYTES = 8

    /**
     * 1+1+8+4+2+1+1+1 = 19 header bytes before the data.
     */
    const val CABECERA = 1 + 1 + SELLO_BYTES + 4 + 2 + 1 + 1 + 1

    /** Lo más de DATOS que lleva un trozo. */
    const val DATOS_MAX = 205

    /** Lo que cabe de DATOS en la carga aprovechable de UN paquete Meshtastic. */
    fun datosPorTrozo(cargaMaxima: Int): Int = minOf(DATOS_MAX, cargaMaxima - CABECERA)

    /** Mínimos de trozos de datos y de paridad por sobre. */
    const val DATOS_POR_SOBRE = 6
    /**
     * With DATOS_POR_SOBRE this gives the smallest split: 6 data plus 2 parity pieces.
     */
    const val PARIDAD_POR_SOBRE = 2

    /** El sobre máximo con [DATOS_MAX] por trozo: 191 trozos. */
    const val SOBRE_MAX = 39155

    /**
     * El sobre máximo según los datos por trozo: 191 trozos × datosMax, los más que
     * caben con su paridad (191 + 64) en los 255 de Reed-Solomon.
     */
    fun sobreMax(datosMax: Int): Int = datosMax * 191

    class Trama(
        val tipo: Byte,
        val sello: ByteArray,
        val id: Int,
        val largo: Int,
        val total: Int,
        val necesarios: Int,
        val indice: Int,
        val datos: ByteArray,
    )

    fun codificar(t: Trama): ByteArray {
        /**
         * The header offsets depend on a seal of exactly 8 bytes.
         */
        require(t.sello.size == SELLO_BYTES && t.datos.size <= DATOS_MAX)
        val w = ByteArrayOutputStream()
        w.write(VERSION.toInt())
        w.write(t.tipo.toInt())
        w.write(t.sello)
        /**
         * write(Int) keeps only the low 8 bits, so the id goes out big-endian, high byte first.
         */
        for (i in 3 downTo 0) w.write(t.id ushr (8 * i))
        /**
         * Length travels in 2 bytes; sobreMax(DATOS_MAX) = 39155 stays under 65535.
         */
        w.write(t.largo ushr 8); w.write(t.largo)
        /**
         * One byte each, which is why trocear requires k + m <= 255.
         */
        w.write(t.total); w.write(t.necesarios); w.write(t.indice)
        w.write(t.datos)
        return w.toByteArray()
    }

    fun decodificar(b: ByteArray): Trama? {
        // Checked before any indexing, so every header read below stays in bounds.
        if (b.size < CABECERA || b[0] != VERSION) return null
        val tipo = b[1]
        if (tipo != TROZO && tipo != FALTAN) return null
        var p = 2
        val sello = b.copyOfRange(p, p + SELLO_BYTES); p += SELLO_BYTES
        var id = 0
        // Rebuilds the big-endian id; ids with the top bit set come back negative, matching what
        // was written.
        repeat(4) { id = (id shl 8) or (b[p++].toInt() and 0xFF) }
        val largo = ((b[p].toInt() and 0xFF) shl 8) or (b[p + 1].toInt() and 0xFF); p += 2
        val total = b[p++].toInt() and 0xFF
        val necesarios = b[p++].toInt() and 0xFF
        val indice = b[p++].toInt() and 0xFF
        // indice < total, también para FALTAN.
        if (total == 0 || necesarios == 0 || necesarios > total || indice >= total) return null
        return Trama(tipo, sello, id, largo, total, necesarios, indice, b.copyOfRange(p, b.size))
    }

    /** Los 8 bytes del sello del periodo. */
    fun sello8(clave: ByteArray, periodo: Long): ByteArray = Cerca.sello(clave, periodo).copyOf(SELLO_BYTES)

    /** El sello del periodo en curso. */
    fun sello8Actual(clave: ByteArray, ahora: Long = ahoraMs()): ByteArray = sello8(clave, Cerca.periodo(ahora))

    /** Los sellos esperados: el del periodo anterior, el del actual y el del siguiente. */
    fun sellos8Esperados(clave: ByteArray, ahora: Long = ahoraMs()): List<ByteArray> {
        // The seals of the neighbouring periods are accepted as well as the current one.
        val p = Cerca.periodo(ahora)
        return listOf(sello8(clave, p - 1), sello8(clave, p), sello8(clave, p + 1))
    }

    fun idAlAzar(): Int {
        val b = CryptoPrimitives.randomBytes(4)
        return ((b[0].toInt() and 0xFF) shl 24) or ((b[1].toInt() and 0xFF) shl 16) or
            ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)
    }

    /** Un sobre troceado: su id, sus trozos codificados y cuántos bastan. */
    class SobreTroceado(val id: Int, val tramas: List<ByteArray>, val necesarios: Int) {
        val total: Int get() = tramas.size
    }

    /**
     * Trocea un sobre en trozos CON PARIDAD REED-SOLOMON: de K+M trozos
     * pueden perderse hasta M y el sobre se rehace igual.
     */
    fun trocear(sobre: ByteArray, sello: ByteArray, id: Int = idAlAzar(), datosMax: Int = DATOS_MAX): SobreTroceado {
        require(datosMax in 1..DATOS_MAX)
        require(sobre.isNotEmpty() && sobre.size <= sobreMax(datosMax)) { "sobre de ${sobre.size} bytes" }
        // Al menos DATOS_POR_SOBRE trozos de datos, aunque el sobre sea pequeño.
        val k = maxOf(DATOS_POR_SOBRE, (sobre.size + datosMax - 1) / datosMax)
        // M ≈ K/3, con un mínimo de 2.
        val m = maxOf(PARIDAD_POR_SOBRE, (k + 2) / 3)
        // total and indice must fit in one byte.
        require(k + m <= 255)
        // Example: 1000 bytes with datosMax 205 gives k = 6, m = 2, bloque = 167; 6 × 167 = 1002,
        // so the last 2 bytes are zero padding.
        val bloque = (sobre.size + k - 1) / k
        val datos = (0 until k).map { i ->
            val b = ByteArray(bloque)
            val desde = i * bloque
            // Blocks that start past the end stay all zeros, for example blocks 3 to 5 of a 3-byte
            // envelope.
            if (desde < sobre.size) sobre.copyInto(b, 0, desde, minOf(sobre.size, desde + bloque))
            b
        }
        val paridad = ReedSolomon(k, m).paridad(datos)
        val tramas = (datos + paridad).mapIndexed { i, d ->
            codificar(Trama(TROZO, sello, id, sobre.size, k + m, k, i, d))
        }
        // Any `necesarios` of the `total` frames are enough to rebuild.
        return SobreTroceado(id, tramas, k)
    }

    /** FALTAN: qué trozos del sobre no han llegado. */
    fun faltan(sello: ByteArray, id: Int, indices: List<Int>): ByteArray = codificar(
        Trama(FALTAN, sello, id, 0, 1, 1, 0, indices.map { it.toByte() }.toByteArray()),
    )

    /**
     * Un sobre rehaciéndose: los trozos que lleva recogidos y cuándo se tocó
     * por última vez.
     */
    class Rehaciendo(val id: Int, val total: Int, val necesarios: Int, val largo: Int, val desdeMs: Long) {
        // Indexed by piece; decodificar and the total check in poner keep indice below total.
        private val trozos = arrayOfNulls<ByteArray>(total)
        val recibidos: Int get() = trozos.count { it != null }
        var ultimoMs: Long = desdeMs
            private set
        var sobre: ByteArray? = null
            private set
        /** Cuántas consultas FALTAN lleva enviadas de este sobre. */
        var rondasPedidas = 0

        /** Índices que aún faltan (para pedirlos). */
        fun faltantes(): List<Int> = trozos.indices.filter { trozos[it] == null }

        /** Guarda un trozo; al tener los necesarios rehace el sobre. Devuelve si ya está. */
        fun poner(t: Trama, ahora: Long): Boolean {
            // Once rebuilt, further pieces are ignored.
            if (sobre != null) return false
            // A piece whose parameters differ from this envelope's is dropped.
            if (t.total != total || t.necesarios != necesarios || t.largo != largo) return false
            // Un trozo repetido no pisa al que ya estaba.
            if (trozos[t.indice] == null) trozos[t.indice] = t.datos
            // Activity time is refreshed even by a duplicate piece.
            ultimoMs = ahora
            if (recibidos < necesarios) return false
            val datos = ReedSolomon(necesarios, total - necesarios).recuperar(trozos.toList())
            // Assumes every recovered block has the same size.
            val rehecho = ByteArray(datos.size * datos[0].size)
            datos.forEachIndexed { i, d -> d.copyInto(rehecho, i * d.size) }
            // Si lo rehecho no llega al largo declarado, el sobre no se da por rehecho.
            if (largo > rehecho.size) return false
            // Trims the zero padding back to the declared length.
            sobre = rehecho.copyOf(largo)
            return true
        }
    }
}
