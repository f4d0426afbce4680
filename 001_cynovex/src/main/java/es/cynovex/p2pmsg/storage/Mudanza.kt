package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.EscritorDatos
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.LectorDatos
import es.cynovex.p2pmsg.comun.write
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import java.io.InputStream
import java.io.OutputStream

/** Lee hasta `largo` bytes en `destino` a partir de `desde`; menos si el flujo se acaba. */
internal fun InputStream.readNBytes(destino: ByteArray, desde: Int, largo: Int): Int {
    var total = 0
    // A single read may return fewer bytes than requested, so it keeps reading.
    while (total < largo) {
        val n = read(destino, desde + total, largo - total)
        if (n < 0) break
        total += n
    }
    return total
}

/**
 * Mudanza de identidad entre dispositivos.
 *
 * Un solo `.pcmv` cifrado con la frase de paso: una cabecera con la marca, la
 * versión, los parámetros de Argon2id y la sal, seguida de un flujo de registros
 * cifrados. El primero es el manifiesto; los demás, trozos de los ficheros.
 *
 * Ningún fichero entra entero por array: el origen se lee por flujo y el destino
 * sale a un `OutputStream`. Con un registro por trozo de ~1 MiB, el tope de
 * memoria es el de un trozo, tanto al cifrar como al descifrar. Cada registro
 * lleva su índice en los datos asociados, así que no se pueden reordenar.
 */
object Mudanza {

    /** Versión del formato que se escribe. */
    const val VERSION: Byte = 2

    private val MAGIA = "PCMV".encodeToByteArray()
    /**
     * This string is part of the associated data of every record. Changing it makes every existing
     * file fail to decrypt.
     */
    private val INFO = "privchat-mudanza-v1".encodeToByteArray()

    /** Trozo máximo en claro antes de cifrar. Es también el pico de RAM por fichero. */
    const val TROZO = 1 shl 20

    /** Coste por defecto de Argon2id. */
    const val MEMORIA_KIB = 128 * 1024
    const val ITERACIONES = 4
    const val PARALELISMO = 2

    private const val SALT_BYTES = 16
    /**
     * The header is 30 bytes: 4 of magic, 1 of version, 4 of Argon2id memory, 4 of iterations, 1
     * of parallelism and 16 of salt. The reader reads exactly this many bytes before its first
     * record.
     */
    private const val CABECERA_BYTES = 4 + 1 + 4 + 4 + 1 + SALT_BYTES
    const val MIN_FRASE = 10

    /** Un trozo cifrado pesa su trozo más su marco. Más de esto es un fichero
     *  corrupto o hostil, y no merece una asignación. */
    private const val MAX_REGISTRO = TROZO + 64 * 1024

    class MudanzaInvalida(mensaje: String, causa: Throwable? = null) : Exception(mensaje, causa)

    /** Fichero de PrivChat 1.x: esa identidad ya no vale y se avisa con un mensaje
     *  propio en vez de «fichero corrupto». */
    class MudanzaDeVersionAnterior : Exception(
        "Este fichero de mudanza es de PrivChat 1.x y esa identidad ya no vale"
    )

    /** La frase no abre el manifiesto; así no se confunde con un fichero corrupto. */
    class FraseIncorrecta : Exception("La frase de paso no abre este fichero")

    /** Un fichero de los que trae la mudanza. El tamaño va en el manifiesto para que
     *  el importador detecte un fichero truncado. */
    data class Entrada(val nombre: String, val tamano: Long)

    data class Manifiesto(
        val versionApp: String,
        val fechaSegundos: Long,
        val peerId: String,
        val conMensajes: Boolean,
        val ficheros: List<Entrada>
    ) {
        val bytesTotales: Long get() = ficheros.sumOf { it.tamano }
    }

    private fun Manifiesto.encode(): ByteArray = EscritorDatos().apply {
        writeUTF(versionApp)
        writeLong(fechaSegundos)
        writeUTF(peerId)
        writeBoolean(conMensajes)
        writeInt(ficheros.size)
        ficheros.forEach {
            writeUTF(it.nombre)
            writeLong(it.tamano)
        }
    }.toByteArray()

    private fun decodeManifiesto(bytes: ByteArray): Manifiesto = try {
        val d = LectorDatos(bytes)
        val version = d.readUTF()
        val fecha = d.readLong()
        val peerId = d.readUTF()
        val conMensajes = d.readBoolean()
        val n = d.readInt()
        // El manifiesto ya está autenticado por la frase, pero se acota igualmente.
        if (n !in 0..4096) throw MudanzaInvalida("Manifiesto con $n ficheros")
        val ficheros = ArrayList<Entrada>(n)
        repeat(n) {
            val nombre = d.readUTF()
            val tamano = d.readLong()
            if (tamano < 0) throw MudanzaInvalida("Tamaño negativo en el manifiesto")
            ficheros.add(Entrada(nombre, tamano))
        }
        Manifiesto(version, fecha, peerId, conMensajes, ficheros)
    } catch (e: MudanzaInvalida) {
        // The specific exception is rethrown unchanged so it is not wrapped as a generic malformed
        // manifest.
        throw e
    } catch (e: Exception) {
        throw MudanzaInvalida("El manifiesto está mal formado", e)
    }

    /**
     * Cifra un conjunto de ficheros dentro de un flujo de registros.
     *
     * [abrir] entra nombre a nombre para que el origen jamás viva entero en RAM.
     * Si una fuente da menos bytes de los que dice el manifiesto, la mudanza
     * se aborta.
     */
    fun escribir(
        salida: OutputStream,
        frase: CharArray,
        manifiesto: Manifiesto,
        memoriaKib: Int = MEMORIA_KIB,
        iteraciones: Int = ITERACIONES,
        paralelismo: Int = PARALELISMO,
        abrir: (String) -> InputStream
    ) {
        // This check fails before any byte is written to salida.
        require(frase.size >= MIN_FRASE) { "La frase de paso necesita al menos $MIN_FRASE caracteres" }

        // A fresh salt per file means the same phrase produces a different key each time.
        val salt = CryptoPrimitives.randomBytes(SALT_BYTES)
        val clave = derivarClave(frase, salt, memoriaKib, iteraciones, paralelismo)

        val cab = EscritorBytes(CABECERA_BYTES)
        cab.put(MAGIA)
        cab.put(VERSION)
        cab.putInt(memoriaKib)
        cab.putInt(iteraciones)
        // Parallelism is stored in a single byte. The reader only accepts 1..16.
        cab.put(paralelismo.toByte())
        cab.put(salt)
        salida.write(cab.array())

        var indice = 0
        salida.escribirRegistro(clave, indice++, manifiesto.encode())

        val buffer = ByteArray(TROZO)
        for (f in manifiesto.ficheros) {
            var restan = f.tamano
            abrir(f.nombre).use { entrada ->
                while (restan > 0) {
                    // Chunks never exceed TROZO. For example, a 2.5 MiB file becomes records of 1
                    // MiB, 1 MiB and 0.5 MiB, and only the last is flagged final.
                    val objetivo = minOf(restan, TROZO.toLong()).toInt()
                    // readNBytes blocks until it has objetivo bytes or the stream ends, so a short
                    // count only means the end of the stream. Bytes past the manifest size are
                    // never read.
                    val leidos = entrada.readNBytes(buffer, 0, objetivo)
                    if (leidos <= 0) {
                        throw MudanzaInvalida("«${f.nombre}» dio menos bytes de los esperados")
                    }
                    restan -= leidos
                    salida.escribirRegistro(clave, indice++, cuerpoTrozo(f.nombre, restan == 0L, buffer, leidos))
                }
            }
            // Un fichero vacío lleva igualmente un trozo final: sin él el receptor
            // no sabría que el fichero existe.
            if (f.tamano == 0L) {
                // For an empty file the loop never runs, so this record, with no data and the
                // final flag set, is all the reader gets for it.
                salida.escribirRegistro(clave, indice++, cuerpoTrozo(f.nombre, true, buffer, 0))
            }
        }
        salida.flush()
    }

    private fun cuerpoTrozo(nombre: String, ultimo: Boolean, datos: ByteArray, largo: Int): ByteArray {
        val n = nombre.encodeToByteArray()
        require(n.size <= 0xFFFF) { "Nombre de fichero demasiado largo" }
        // The record body is type 1, a 2-byte name length, the UTF-8 name, a final flag, then the
        // data. Its size is 1 + 2 + n + 1 + largo.
        return EscritorBytes(1 + 2 + n.size + 1 + largo).apply {
            put(1)
            putShort(n.size.toShort())
            put(n)
            put(if (ultimo) 1.toByte() else 0.toByte())
            put(datos, 0, largo)
        }.array()
    }

    private fun OutputStream.escribirRegistro(clave: ByteArray, indice: Int, cuerpo: ByteArray) {
        val cifrado = CryptoPrimitives.aeadEncrypt(clave, aad(indice), cuerpo)
        // Each record is framed by a 4-byte ciphertext length, which the reader checks against
        // MAX_REGISTRO before allocating.
        write(EscritorBytes(4).putInt(cifrado.size).array())
        write(cifrado)
    }

    /**
     * The associated data is INFO followed by the 4-byte record index. The manifest is record 0
     * and chunks follow as 1, 2, and so on. Because the reader counts the same way, a moved,
     * dropped or duplicated record fails to decrypt.
     */
    private fun aad(indice: Int): ByteArray = INFO + EscritorBytes(4).putInt(indice).array()

    /** ¿Lleva esta cabecera la marca de mudanza, de la versión actual o de 1.x?
     *  No necesita la frase. */
    fun esFicheroDeMudanza(primeros: ByteArray): Boolean =
        primeros.size >= 5 &&
            primeros.copyOfRange(0, 4).contentEquals(MAGIA) &&
            (primeros[4] == VERSION || primeros[4] == VERSION_1X)

    /**
     * Descifra y vuelca un fichero de mudanza. Al crearlo se lee la cabecera y se
     * descifra el manifiesto; [extraer] vuelca después los ficheros.
     */
    class Lector(private val entrada: InputStream, frase: CharArray) {
        private val clave: ByteArray
        val manifiesto: Manifiesto
        private var indice = 0

        init {
            val cab = ByteArray(CABECERA_BYTES)
            if (entrada.readNBytes(cab, 0, CABECERA_BYTES) != CABECERA_BYTES) {
                throw MudanzaInvalida("El fichero es demasiado corto para ser una mudanza")
            }
            val buf = LectorBytes(cab)
            val magia = ByteArray(4).also { buf.get(it) }
            if (!magia.contentEquals(MAGIA)) throw MudanzaInvalida("Esto no es un fichero de mudanza")
            val version = buf.get()
            // Version 1 is checked before the general mismatch, so the old format raises its own
            // exception.
            if (version == VERSION_1X) throw MudanzaDeVersionAnterior()
            if (version != VERSION) throw MudanzaInvalida("Versión de mudanza no soportada: $version")
            val memoriaKib = buf.getInt()
            val iteraciones = buf.getInt()
            val paralelismo = buf.get().toInt()
            // These ranges bound what a header can demand before the phrase is known, up to
            // 1,048,576 KiB (1 GiB). The default of 131,072 KiB falls inside them.
            if (memoriaKib !in 1024..1024 * 1024 || iteraciones !in 1..64 || paralelismo !in 1..16) {
                throw MudanzaInvalida("Parámetros de derivación fuera de rango")
            }
            val salt = ByteArray(SALT_BYTES).also { buf.get(it) }
            clave = derivarClave(frase, salt, memoriaKib, iteraciones, paralelismo)

            // El primer registro es el manifiesto: si no descifra, la frase era mala.
            val manifiestoBytes = leerRegistro(asegurandoFrase = true)
                ?: throw MudanzaInvalida("El fichero no tiene manifiesto")
            manifiesto = decodeManifiesto(manifiestoBytes)
        }

        /**
         * Vuelca cada fichero en el flujo que da [destino] y comprueba al final que
         * cada uno llegó entero según el manifiesto.
         */
        fun extraer(destino: (nombre: String) -> OutputStream) {
            // If the manifest repeats a name, the later size wins.
            val esperados = manifiesto.ficheros.associate { it.nombre to it.tamano }
            val escritos = HashMap<String, Long>()
            var abierto: String? = null
            var flujo: OutputStream? = null
            try {
                while (true) {
                    val cuerpo = leerRegistro() ?: break
                    val buf = LectorBytes(cuerpo)
                    if (buf.get() != 1.toByte()) throw MudanzaInvalida("Registro de tipo desconocido")
                    val n = buf.getShort().toInt() and 0xFFFF
                    if (n > buf.remaining()) throw MudanzaInvalida("Nombre de fichero truncado")
                    val nombre = ByteArray(n).also { buf.get(it) }.decodeToString()
                    if (nombre !in esperados) throw MudanzaInvalida("«$nombre» no está en el manifiesto")
                    val ultimo = buf.get() == 1.toByte()
                    val datos = ByteArray(buf.remaining()).also { buf.get(it) }

                    // Switching to a new name closes the previous stream even if its final record
                    // never arrived. The size check after the loop reports the missing bytes.
                    if (abierto != nombre) {
                        flujo?.close()
                        // Un fichero repartido en dos tramos separados indica un
                        // `.pcmv` manipulado.
                        if (nombre in escritos) {
                            throw MudanzaInvalida("«$nombre» aparece en dos tramos separados")
                        }
                        abierto = nombre
                        flujo = destino(nombre)
                        escritos[nombre] = 0L
                    }
                    // The size is checked before writing, so extra bytes never reach the
                    // destination.
                    val acumulado = escritos.getValue(nombre) + datos.size
                    if (acumulado > esperados.getValue(nombre)) {
                        throw MudanzaInvalida("«$nombre» trae más bytes de los que dice el manifiesto")
                    }
                    escritos[nombre] = acumulado
                    // The stream is non-null here because abierto and flujo are always set
                    // together.
                    flujo!!.write(datos)

                    if (ultimo) {
                        flujo.close()
                        flujo = null
                        abierto = null
                    }
                }
            } finally {
                // A close failure here is ignored so it does not hide the exception that ended the
                // loop.
                runCatching { flujo?.close() }
            }
            // Every manifest entry must have been opened and must match its size exactly. An empty
            // file passes with 0 bytes.
            for ((nombre, tamano) in esperados) {
                val visto = escritos[nombre] ?: throw MudanzaInvalida("Falta «$nombre»: el fichero está incompleto")
                if (visto != tamano) {
                    throw MudanzaInvalida("«$nombre» llegó con $visto bytes de $tamano: fichero truncado")
                }
            }
        }

        private fun leerRegistro(asegurandoFrase: Boolean = false): ByteArray? {
            val cabecera = ByteArray(4)
            val leidos = entrada.readNBytes(cabecera, 0, 4)
            // Zero bytes at a record boundary is the normal end. A partial length prefix means the
            // file was truncated.
            if (leidos == 0) return null
            if (leidos != 4) throw MudanzaInvalida("Fichero de mudanza truncado")
            val largo = LectorBytes(cabecera).getInt()
            // The length is checked before the array is allocated, so a forged length cannot force
            // a large allocation.
            if (largo <= 0 || largo > MAX_REGISTRO) throw MudanzaInvalida("Registro con longitud inválida")
            val cifrado = ByteArray(largo)
            if (entrada.readNBytes(cifrado, 0, largo) != largo) throw MudanzaInvalida("Fichero de mudanza truncado")
            return try {
                CryptoPrimitives.aeadDecrypt(clave, aad(indice++), cifrado)
            } catch (e: Exception) {
                // En el manifiesto, un fallo de descifrado se atribuye a la frase;
                // en el resto de registros, al fichero.
                if (asegurandoFrase) throw FraseIncorrecta()
                throw MudanzaInvalida("Un registro no descifra: el fichero está manipulado o corrupto", e)
            }
        }
    }

    /** Versión de las mudanzas 1.x. Se distingue para avisar con un mensaje propio. */
    private const val VERSION_1X: Byte = 1

    fun derivarClave(
        frase: CharArray,
        salt: ByteArray,
        memoriaKib: Int = MEMORIA_KIB,
        iteraciones: Int = ITERACIONES,
        paralelismo: Int = PARALELISMO
    ): ByteArray = CryptoPrimitives.argon2id(frase, salt, memoriaKib, iteraciones, paralelismo, 32)
}
