package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.FuenteConDevolucion
import es.cynovex.p2pmsg.comun.FuenteEnMemoria
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.abrirEscritura
import es.cynovex.p2pmsg.comun.abrirLectura
import es.cynovex.p2pmsg.comun.copiarA
import es.cynovex.p2pmsg.comun.escribirBytes
import es.cynovex.p2pmsg.comun.hijos
import es.cynovex.p2pmsg.comun.leerBytes
import es.cynovex.p2pmsg.comun.leerTodo
import es.cynovex.p2pmsg.comun.write
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile

/**
 * Cifrado en reposo de contenido.
 *
 * Formatos:
 *  - v1 (legado, BLOB sellado): `[PCP1][nonce||ct||tag]`. Se lee en
 *    memoria.
 *  - v2 (flujo por trozos AEAD): `[PCP2][u32 trozo][u64 total][nonce12]`
 *    y a continuación, por cada trozo de hasta `trozo` bytes en claro,
 *    `[ct||tag]` con `nonce_i = base + índice` en los últimos 4 bytes.
 *  - v3 (offsets fijos por fragmento): `[PCP3][u32 trozo][u32 nFrag][base 12]`
 *    y cada fragmento `[ct||tag]` en su offset fijo.
 *
 * AAD v2 = `AAD || índice (u32 BE) || ¿último trozo? (1B) || total (u64 BE)`:
 * autentica posición, fin de fichero y longitud, de modo que se rechazan
 * los reordenamientos, los trozos añadidos por detrás y el truncado.
 */
object ContentVault {

    // ---- v1 (legado, BLOB sellado) ------------------------------------

    private val MAGIC = "PCP1".toByteArray()
    private val AAD = "privchat-content-vault-v1".toByteArray()
    private const val OVERHEAD = 28 // nonce 12 + tag 16

    // ---- v2 (flujo por trozos AEAD) -----------------------------------

    private val MAGIC2 = "PCP2".toByteArray()
    private val AAD2 = "privchat-content-vault-v2".toByteArray()

    /** Tamaño en claro por defecto de cada trozo. */
    const val TROZO = 1_048_576
    /**
     * Magic, u32 chunk size, u64 total and a 12-byte base: 28 bytes before the first chunk.
     */
    private const val CABECERA2 = 4 + 4 + 8 + 12
    private const val ETIQUETA = 16

    // ---- v3 (offsets fijos, escritura dispersa por fragmentos) --------

    private val MAGIC3 = "PCP3".toByteArray()
    private val AAD3 = "privchat-content-vault-v3".toByteArray()

    /** [MAGIC][u32 trozoClaro][u32 nFragmentos][base 12]. */
    private const val CABECERA3 = 4 + 4 + 4 + 12

    private fun esV2(cab: ByteArray, n: Int): Boolean =
        n >= MAGIC2.size && MAGIC2.indices.all { cab[it] == MAGIC2[it] }

    private fun esV3(cab: ByteArray, n: Int): Boolean =
        n >= MAGIC3.size && MAGIC3.indices.all { cab[it] == MAGIC3[it] }

    private fun esV1(cab: ByteArray, n: Int): Boolean =
        n >= MAGIC.size && MAGIC.indices.all { cab[it] == MAGIC[it] }

    /**
     * Nonce del trozo `indice`: copia de la base con el índice sumado al
     * entero de sus últimos 4 bytes.
     */
    private fun nonceDe(base: ByteArray, indice: Int): ByteArray =
        base.copyOf().also {
            var b = 0
            // Reads the last 4 bytes of the base as an int and adds the index with Int arithmetic,
            // so the counter wraps modulo 2^32 and never carries into the first 8 bytes. Example:
            // last bytes 00 00 00 FF with index 2 give 00 00 01 01.
            LectorBytes(base, 8, 4).apply { b = int }
            b += indice
            it[8] = (b ushr 24).toByte(); it[9] = (b ushr 16).toByte()
            it[10] = (b ushr 8).toByte(); it[11] = b.toByte()
        }

    private fun aadDe(indice: Int, ultimo: Boolean, total: Long): ByteArray =
        EscritorBytes(AAD2.size + 4 + 1 + 8)
            .put(AAD2).putInt(indice).put(if (ultimo) 1.toByte() else 0.toByte()).putLong(total)
            .array()

    /**
     * Binds the index and the fragment count. A fragment moved to another slot, or into a
     * container with a different count, fails authentication. The distinct v3 prefix keeps v2
     * chunks from verifying here.
     */
    private fun aad3De(indice: Int, nFrag: Int): ByteArray =
        EscritorBytes(AAD3.size + 4 + 4).put(AAD3).putInt(indice).putInt(nFrag).array()

    /** AEAD con nonce explícito. */
    private fun trozoCifrado(
        key: ByteArray, nonce: ByteArray, aad: ByteArray,
        claro: ByteArray, desde: Int, n: Int,
    ): ByteArray = CryptoPrimitives.aeadCifrarConNonce(
        key, nonce, aad, claro.copyOfRange(desde, desde + n),
    )

    private fun trozoClaro(
        key: ByteArray, nonce: ByteArray, aad: ByteArray, cifrado: ByteArray,
    ): ByteArray = CryptoPrimitives.aeadDescifrarConNonce(key, nonce, aad, cifrado)

    /**
     * Abre la escritura de un fichero de [total] bytes en claro bajo
     * [key] (o en claro si `key == null`). El llamador escribe el
     * contenido y SIEMPRE debe cerrar el stream devuelto. Más de [total]
     * bytes, o menos que [total] al cerrar, es un error.
     */
    fun escribir(key: ByteArray?, file: File, total: Long, trozo: Int = TROZO): java.io.OutputStream {
        // total 0 is allowed. close() then seals one empty chunk.
        require(total >= 0L && trozo > 0)
        val out = file.abrirEscritura()
        // Without a key, the raw stream is returned with no header and no length check.
        if (key == null) return out
        // Each file gets a fresh random base, so nonces under the same key do not repeat between
        // files.
        val base = CryptoPrimitives.randomBytes(12)
        out.write(MAGIC2)
        out.write(EscritorBytes(4 + 8).putInt(trozo).putLong(total).array())
        out.write(base)
        return EscritorV2(key, out, base, trozo, total)
    }

    /**
     * Crea un v3 vacío: trunca el fichero y escribe la cabecera con una
     * base de nonce nueva.
     */
    fun crearV3(key: ByteArray, file: File, trozo: Int, nFrag: Int) {
        // At least one fragment is needed, because offsets for the last use nFrag - 1.
        require(trozo > 0 && nFrag > 0) { "v3 necesita al menos un fragmento" }
        val base = CryptoPrimitives.randomBytes(12)
        file.parentFile?.mkdirs()
        RandomAccessFile(file, "rw").use { raf ->
            raf.setLength(0)
            raf.write(MAGIC3)
            raf.write(EscritorBytes(4 + 4).putInt(trozo).putInt(nFrag).array())
            raf.write(base)
        }
    }

    private fun cabecera3(raf: RandomAccessFile): Triple<Int, Int, ByteArray> {
        val cab = ByteArray(CABECERA3)
        raf.seek(0)
        raf.readFully(cab)
        if (!esV3(cab, cab.size)) throw IOException("No es un fichero v3")
        val b = LectorBytes(cab, MAGIC3.size, CABECERA3 - MAGIC3.size)
        val trozo = b.int
        val nFrag = b.int
        val base = ByteArray(12).also(b::get)
        // Non-positive values are rejected so offsets and lengths stay non-negative.
        if (trozo <= 0 || nFrag <= 0) throw IOException("Cabecera v3 invalida")
        return Triple(trozo, nFrag, base)
    }

    /**
     * Long arithmetic keeps large indices from overflowing Int. Example: the 1 MiB default at
     * index 2 gives 24 + 2*(1048576 + 16) = 2097208.
     */
    private fun offset3(trozo: Int, indice: Int): Long =
        CABECERA3 + indice * (trozo.toLong() + ETIQUETA)

    /** Escribe (cifrado) el trozo en claro [indice]. Solo el último puede ser corto. */
    fun escribirFragmentoV3(key: ByteArray, file: File, indice: Int, datos: ByteArray) {
        RandomAccessFile(file, "rw").use { raf ->
            val (trozo, nFrag, base) = cabecera3(raf)
            require(indice in 0 until nFrag) { "fragmento $indice fuera de 0..${nFrag - 1}" }
            require(datos.size <= trozo) {
                "fragmento $indice de ${datos.size} B por encima del trozo ($trozo)"
            }
            require(indice == nFrag - 1 || datos.size == trozo) {
                "solo el ultimo fragmento puede ser corto"
            }
            val cifrado = trozoCifrado(key, nonceDe(base, indice), aad3De(indice, nFrag), datos, 0, datos.size)
            raf.seek(offset3(trozo, indice))
            raf.write(cifrado)
        }
    }

    /**
     * ¿Se ha escrito el trozo [indice]? Un trozo intermedio cuenta como
     * escrito si su etiqueta de 16 bytes no es todo ceros (un hueco del
     * fichero se lee a cero); el último, si el fichero va más allá de su
     * offset.
     */
    fun fragmentoEscritoV3(file: File, indice: Int): Boolean {
        if (!file.exists()) return false
        return try {
            RandomAccessFile(file, "r").use { raf ->
                val (trozo, nFrag, _) = cabecera3(raf)
                if (indice !in 0 until nFrag) return@use false
                val off = offset3(trozo, indice)
                // Any byte past the last offset counts as written, even a partial write.
                if (indice == nFrag - 1) return@use raf.length() > off
                if (raf.length() < off + trozo + ETIQUETA) return@use false
                val tag = ByteArray(ETIQUETA)
                raf.seek(off + trozo)
                raf.readFully(tag)
                // A tag of all zeros is taken as a hole. A real tag that happened to be all zeros
                // would read as unwritten.
                tag.any { it != 0.toByte() }
            }
        } catch (_: Exception) { false }
    }

    /**
     * Lee (y verifica) el trozo en claro [indice]; `null` si está aún sin
     * escribir o no autentica. Lee SOLO la región pedida del fichero.
     */
    fun leerFragmentoV3(key: ByteArray, file: File, indice: Int): ByteArray? {
        if (!file.exists()) return null
        return try {
            RandomAccessFile(file, "r").use { raf ->
                val (trozo, nFrag, base) = cabecera3(raf)
                if (indice !in 0 until nFrag) return@use null
                val off = offset3(trozo, indice)
                // The last fragment's length is whatever the file holds past its offset. A last
                // fragment of 16 bytes or less, or one that is missing, yields null.
                val largo = if (indice == nFrag - 1) (raf.length() - off).toInt()
                else trozo + ETIQUETA
                if (largo <= ETIQUETA || off + largo > raf.length()) return@use null
                val cifrado = ByteArray(largo)
                raf.seek(off)
                raf.readFully(cifrado)
                trozoClaro(key, nonceDe(base, indice), aad3De(indice, nFrag), cifrado)
            }
        } catch (_: Exception) { null }
    }

    /** ¿Es un contenedor por fragmentos (v3)? */
    fun esPorFragmentos(file: File): Boolean {
        if (!file.exists()) return false
        val cab = ByteArray(MAGIC3.size)
        val n = file.abrirLectura().use { flujo -> leerTodo(flujo, cab, cab.size) }
        return esV3(cab, n)
    }

    /**
     * Tamaño en claro de un v3 (derivado de la longitud del fichero, sin
     * descifrar) descontando [prefijo]/[sufijo]; 0 si el último fragmento
     * no está completo o es más corto que el recorte pedido.
     */
    fun tamanoV3(file: File, prefijo: Int = 0, sufijo: Int = 0): Long {
        if (!file.exists()) return 0L
        return RandomAccessFile(file, "r").use { raf ->
            val (trozo, nFrag, _) = cabecera3(raf)
            // Plaintext length of the last fragment comes from the file length: length minus its
            // offset minus the tag. Example: trozo 4, nFrag 3, file length 82 gives 82 - 64 - 16 =
            // 2, so the total is 2*4 + 2 = 10. Middle fragments are counted as full whether
            // written or not.
            val ultimo = raf.length() - offset3(trozo, nFrag - 1) - ETIQUETA
            if (ultimo < 0) return@use 0L
            val total = (nFrag - 1).toLong() * trozo + ultimo
            maxOf(0L, total - prefijo - sufijo)
        }
    }

    /**
     * Lector recortado de un v3: salta [prefijo] bytes y se detiene antes
     * de los últimos [sufijo]. Con [key] == null lanza
     * [PinRequiredException].
     */
    fun leerV3(key: ByteArray?, file: File, prefijo: Int = 0, sufijo: Int = 0): InputStream {
        if (key == null) throw PinRequiredException()
        val raf = RandomAccessFile(file, "r")
        try {
            val (trozo, nFrag, base) = cabecera3(raf)
            val ultimo = raf.length() - offset3(trozo, nFrag - 1) - ETIQUETA
            // Unlike tamanoV3, which returns 0, this throws.
            if (ultimo < 0) throw EOFException("Fichero v3 truncado")
            val total = (nFrag - 1).toLong() * trozo + ultimo
            // From here on, the returned stream owns raf. On any failure before that, raf is
            // closed.
            return LectorV3(key, raf, base, trozo, nFrag, prefijo.toLong(),
                maxOf(0L, total - prefijo - sufijo))
        } catch (e: Exception) { runCatching { raf.close() }; throw e }
    }

    private class LectorV3(
        private val key: ByteArray,
        private val raf: RandomAccessFile,
        private val base: ByteArray,
        private val trozo: Int,
        private val nFrag: Int,
        private var saltar: Long,
        private var quedan: Long,
    ) : InputStream() {
        private var claro = ByteArray(0)
        private var pos = 0
        private var indice = (maxOf(0L, saltar) / trozo).toInt().also { saltar -= it.toLong() * trozo }

        private fun siguiente(): Boolean {
            if (indice >= nFrag) return false
            val off = CABECERA3 + indice * (trozo.toLong() + ETIQUETA)
            val largo = if (indice == nFrag - 1) (raf.length() - off).toInt()
            else trozo + ETIQUETA
            // A last fragment with no ciphertext while plaintext is still owed means the file was
            // cut short.
            if (largo <= ETIQUETA && indice == nFrag - 1 && quedan > 0) {
                throw EOFException("Fichero v3 truncado")
            }
            val cifrado = ByteArray(largo)
            raf.seek(off)
            raf.readFully(cifrado)
            // Any authentication failure, including a hole read as zeros, surfaces as a wrong PIN.
            claro = try { trozoClaro(key, nonceDe(base, indice), aad3De(indice, nFrag), cifrado) }
            catch (_: Exception) { throw WrongPinException() }
            pos = 0
            indice++
            return true
        }

        override fun read(): Int {
            val uno = ByteArray(1)
            val n = read(uno, 0, 1)
            return if (n <= 0) -1 else uno[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            // quedan caps the output, so the trimmed suffix is never returned.
            if (quedan <= 0) return -1
            // Keeps loading and discarding until the buffer holds data and the whole prefix has
            // been skipped.
            while (pos >= claro.size || saltar > 0) {
                if (pos >= claro.size && !siguiente()) return -1
                if (saltar > 0) {
                    val s = minOf(saltar, (claro.size - pos).toLong()).toInt()
                    pos += s; saltar -= s
                }
            }
            val n = minOf(len.toLong(), quedan, (claro.size - pos).toLong()).toInt()
            claro.copyInto(b, off, pos, pos + n)
            pos += n
            quedan -= n
            return n
        }

        override fun close() { raf.close() }
    }

    /** Escritor v2: acumula trozos de [trozo] bytes y sella cada uno al llenarse. */
    private class EscritorV2(
        private val key: ByteArray,
        private val out: java.io.OutputStream,
        private val base: ByteArray,
        private val trozo: Int,
        private val total: Long,
    ) : java.io.OutputStream() {
        private val buf = ByteArray(trozo)
        private var lleno = 0
        private var escritos = 0L
        private var indice = 0
        private var ultimoEmitido = false
        private var cerrado = false

        private fun emitir(ultimo: Boolean) {
            out.write(trozoCifrado(key, nonceDe(base, indice), aadDe(indice, ultimo, total), buf, 0, lleno))
            escritos += lleno
            lleno = 0
            indice++
            if (ultimo) ultimoEmitido = true
        }

        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) {
            var o = off
            var q = len
            while (q > 0) {
                // The check covers all bytes still pending in this call. An over-long write is
                // rejected before any of its bytes is buffered or sealed.
                if (escritos + lleno + q > total)
                    throw IOException("Mas bytes de los anunciados ($total)")
                val c = minOf(q, trozo - lleno)
                b.copyInto(buf, lleno, o, o + c)
                lleno += c
                o += c
                q -= c
                // A full chunk is sealed at once and is flagged last only if it ends exactly at
                // total. Example: total 2 MiB with 1 MiB chunks gives two chunks, the second
                // marked last, so close() adds no empty chunk.
                if (lleno == trozo) emitir(ultimo = escritos + lleno == total)
            }
        }

        override fun flush() = out.flush()
        override fun close() {
            // A second close() is a no-op.
            if (cerrado) return
            cerrado = true
            try {
                // Si el último trozo no salió al llenarse, se sella aquí
                // con lo que quede en el búfer (vacío con total == 0).
                if (!ultimoEmitido) emitir(ultimo = true)
                // This runs after the last chunk is sealed, so a short write leaves a file whose
                // header promises more than it holds.
                if (escritos != total)
                    throw IOException("Se escribieron $escritos B de $total")
                out.flush()
            } finally {
                // The underlying stream is closed even when the length check throws.
                out.close()
            }
        }
    }

    /**
     * Abre cualquier formato para lectura secuencial. Con [key] == null
     * los contenidos protegidos producen [PinRequiredException].
     */
    fun leer(key: ByteArray?, file: File): InputStream =
        leer(key, file.abrirLectura())

    /**
     * Como [leer(file)], pero sobre un v3 descarta [prefijo] bytes
     * iniciales y [sufijo] finales accediendo SOLO a los fragmentos de
     * esa región; los demás formatos se leen enteros.
     */
    fun leer(key: ByteArray?, file: File, prefijo: Int, sufijo: Int): InputStream =
        if (esPorFragmentos(file)) leerV3(key, file, prefijo, sufijo)
        else leer(key, file)

    fun leer(key: ByteArray?, entrada: InputStream): InputStream {
        val pb = FuenteConDevolucion(entrada, MAGIC2.size)
        val cab = ByteArray(MAGIC2.size)
        val n = leerTodo(pb, cab, cab.size)
        // v3 is never read sequentially from a stream, only through its file.
        if (esV3(cab, n)) {
            pb.close()
            throw IOException("Un fichero v3 se lee con leerV3(clave, fichero, prefijo, sufijo)")
        }
        if (esV2(cab, n)) {
            // v2 needs a key. The stream is closed before throwing.
            if (key == null) { pb.close(); throw PinRequiredException() }
            val rest = ByteArray(CABECERA2 - MAGIC2.size)
            // A truncated header is reported as a wrong PIN, the same as a bad tag.
            if (leerTodo(pb, rest, rest.size) != rest.size) {
                pb.close(); throw WrongPinException()  // cabecera truncada
            }
            val b = LectorBytes(rest)
            val trozo = b.int
            val total = b.long
            val base = ByteArray(12).also(b::get)
            if (trozo <= 0 || total < 0) { pb.close(); throw WrongPinException() }
            return LectorV2(key, pb, base, trozo, total)
        }
        // Pushes the magic back so v1 unwrap and plain legacy files see the content from its first
        // byte.
        if (n > 0) pb.unread(cab, 0, n)
        if (esV1(cab, n)) {
            val todo = pb.use { it.leerTodo() }
            return FuenteEnMemoria(unwrap(key, todo))
        }
        // Content with no known magic passes through as legacy plaintext, even when a key is
        // given.
        return pb
    }

    /**
     * Flujo v2: descifra al vuelo trozo a trozo. Un fallo de verificación
     * aparece a media lectura como [WrongPinException].
     */
    private class LectorV2(
        private val key: ByteArray,
        private val entrada: InputStream,
        private val base: ByteArray,
        private val trozo: Int,
        private val total: Long,
    ) : InputStream() {
        private var claro = ByteArray(0)
        private var pos = 0
        private var consumidos = 0L
        private var indice = 0
        private var fin = false

        private fun siguienteTrozo(): Boolean {
            if (fin) return false
            val quedan = total - consumidos
            val largo = minOf(trozo.toLong(), quedan).toInt()
            // Chunk boundaries are rebuilt from total, not from the stream, so they must match the
            // writer's. With total 0 this reads one 16-byte tag-only chunk flagged last.
            val ultimo = quedan - largo == 0L
            val cifrado = ByteArray(largo + ETIQUETA)
            // A short chunk is reported as truncation, not as a wrong PIN.
            if (leerTodo(entrada, cifrado, cifrado.size) != cifrado.size)
                throw EOFException("Fichero truncado")
            claro = try {
                trozoClaro(key, nonceDe(base, indice), aadDe(indice, ultimo, total), cifrado)
            } catch (_: Exception) {
                throw WrongPinException()
            }
            pos = 0
            consumidos += claro.size
            indice++
            if (ultimo) fin = true
            // An empty final chunk yields false, so read() returns -1 instead of looping.
            return claro.size != 0
        }

        override fun read(): Int {
            val uno = ByteArray(1)
            val n = read(uno, 0, 1)
            return if (n <= 0) -1 else uno[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            while (pos >= claro.size) {
                if (!siguienteTrozo() && pos >= claro.size) return -1
            }
            val n = minOf(len, claro.size - pos)
            claro.copyInto(b, off, pos, pos + n)
            pos += n
            return n
        }

        override fun close() = entrada.close()
    }

    /** Lectura hasta llenar [dest] (o fin de flujo). */
    private fun leerTodo(entrada: InputStream, dest: ByteArray, n: Int): Int {
        // Returns fewer than n only at end of stream.
        var leidos = 0
        while (leidos < n) {
            val r = entrada.read(dest, leidos, n - leidos)
            if (r < 0) break
            leidos += r
        }
        return leidos
    }

    // ---- API legada en memoria (v1) -----------------------------------

    /** ¿El contenido está protegido por el contenedor v1? */
    fun isProtected(blob: ByteArray): Boolean =
        blob.size > MAGIC.size && MAGIC.indices.all { blob[it] == MAGIC[it] }

    /** Sella en memoria en formato v1; sin clave devuelve el claro. */
    fun wrap(key: ByteArray?, plaintext: ByteArray): ByteArray =
        if (key == null) plaintext else MAGIC + CryptoPrimitives.aeadEncrypt(key, AAD, plaintext)

    /** Desprotege en memoria; soporta v1 y v2. */
    fun unwrap(key: ByteArray?, blob: ByteArray): ByteArray {
        // A v2 blob goes through the streaming reader.
        if (esV2(blob, blob.size)) return leer(key, FuenteEnMemoria(blob)).use { it.leerTodo() }
        // Unprotected content is returned as is, even with a key. A blob of exactly "PCP1" counts
        // as unprotected.
        if (!isProtected(blob)) return blob
        if (key == null) throw PinRequiredException()
        return try {
            // The part after the magic is nonce||ct||tag.
            CryptoPrimitives.aeadDecrypt(key, AAD, blob.copyOfRange(MAGIC.size, blob.size))
        } catch (_: Exception) {
            throw WrongPinException()
        }
    }

    /**
     * Tamaño en claro (0 si no existe; antiguos en claro, v1 con su
     * sobrecarga, v2 leído de la cabecera y v3 de los offsets, sin
     * descifrar).
     */
    fun plaintextSize(file: File): Long = plaintextSize(file, 0, 0)

    fun plaintextSize(file: File, prefijo: Int, sufijo: Int): Long {
        if (!file.exists()) return 0L
        val tam = file.length()
        // Under 4 bytes there is no room for a magic, so the file is treated as plain.
        if (tam < MAGIC.size) return tam
        val cab = ByteArray(CABECERA2)
        val n = file.abrirLectura().use { leerTodo(it, cab, cab.size) }
        if (esV3(cab, n))
            // A malformed v3 reports 0 instead of throwing.
            return runCatching { tamanoV3(file, prefijo, sufijo) }.getOrDefault(0L)
        if (esV2(cab, n) && n >= CABECERA2)
            // total sits after the magic and the u32 chunk size.
            return LectorBytes(cab, 8, 8).long
        // Under 32 bytes there is no room for the v1 magic plus nonce and tag.
        if (tam < MAGIC.size + OVERHEAD) return tam
        val esV1 = esV1(cab, n)
        return if (esV1) tam - MAGIC.size - OVERHEAD else tam
    }

    /** ¿El fichero está bajo el contenedor v2? */
    fun esFlujo(file: File): Boolean {
        if (!file.exists()) return false
        val cab = ByteArray(MAGIC2.size)
        val n = file.abrirLectura().use { leerTodo(it, cab, cab.size) }
        return esV2(cab, n)
    }

    // ---- migración ----------------------------------------------------

    /**
     * Re-cifra [file] de [currentKey] a [newKey] a través de una copia
     * `.rewrap` que luego sustituye al original: v3 fragmento a
     * fragmento, v2 en streaming y el resto en memoria. No hace nada si
     * el estado ya coincide.
     */
    fun rewrite(file: File, currentKey: ByteArray?, newKey: ByteArray?) {
        if (!file.exists()) return
        if (esPorFragmentos(file)) {
            // Solo con ambas claves; los huecos sin escribir se dejan
            // sin escribir en la copia.
            if (currentKey == null || newKey == null) return
            // A v3 container is only re-keyed. With either key null it is left unchanged.
            if (currentKey contentEqualsOrBothNull newKey) return
            val tmp = File(file.parentFile, file.name + ".rewrap")
            RandomAccessFile(file, "r").use { raf ->
                val (trozo, nFrag, base) = cabecera3(raf)
                // The copy keeps the geometry but gets a fresh base under the new key.
                crearV3(newKey, tmp, trozo, nFrag)
                for (i in 0 until nFrag) {
                    val off = offset3(trozo, i)
                    val largo = if (i == nFrag - 1) (raf.length() - off).toInt()
                    else trozo + ETIQUETA
                    // An unwritten last fragment is skipped.
                    if (largo <= ETIQUETA) continue
                    val cifrado = ByteArray(largo)
                    raf.seek(off)
                    raf.readFully(cifrado)
                    val claro = runCatching {
                        trozoClaro(currentKey, nonceDe(base, i), aad3De(i, nFrag), cifrado)
                    }.getOrNull() ?: if (cifrado.copyOfRange(largo - ETIQUETA, largo).all { it == 0.toByte() }) continue
                    else { tmp.delete(); throw WrongPinException() }
                    escribirFragmentoV3(newKey, tmp, i, claro)
                }
            }
            // If rename fails, the copy's bytes overwrite the original and the copy is removed.
            if (!tmp.renameTo(file)) { file.escribirBytes(tmp.leerBytes()); tmp.delete() }
            return
        }
        if (esFlujo(file)) {
            // With newKey null, escribir returns a plain stream, so the file is rewritten as
            // plaintext.
            if (currentKey contentEqualsOrBothNull newKey) return
            // The header's total is the length the new writer will insist on at close.
            val total = plaintextSize(file)
            val tmp = File(file.parentFile, file.name + ".rewrap")
            leer(currentKey, file).use { entrada ->
                escribir(newKey, tmp, total).use { salida -> entrada.copiarA(salida) }
            }
            if (!tmp.renameTo(file)) { file.escribirBytes(tmp.leerBytes()); tmp.delete() }
            return
        }
        val blob = file.leerBytes()
        // Nothing to do when the protection state matches the target and the keys are equal.
        val alreadyRight = isProtected(blob) == (newKey != null)
        if (alreadyRight && (currentKey contentEqualsOrBothNull newKey)) return
        val plaintext = unwrap(currentKey, blob)
        val rewritten = wrap(newKey, plaintext)
        val tmp = File(file.parentFile, file.name + ".rewrap")
        tmp.escribirBytes(rewritten)
        if (!tmp.renameTo(file)) { file.escribirBytes(rewritten); tmp.delete() }
    }

    /** Migra los ficheros de [directory], saltando las copias `.rewrap`. */
    fun rewriteDirectory(directory: File, currentKey: ByteArray?, newKey: ByteArray?) {
        if (!directory.isDirectory) return
        // Only direct children are visited. Leftover .rewrap copies are never migrated themselves.
        directory.hijos()?.forEach { file ->
            if (file.isFile && !file.name.endsWith(".rewrap")) rewrite(file, currentKey, newKey)
        }
    }

    /**
     * Two nulls match. One null against a key never matches.
     */
    private infix fun ByteArray?.contentEqualsOrBothNull(other: ByteArray?) = when {
        this != null && other != null -> contentEquals(other)
        else -> this == null && other == null
    }
}
