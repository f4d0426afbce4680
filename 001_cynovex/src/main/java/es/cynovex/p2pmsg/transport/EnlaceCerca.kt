package es.cynovex.p2pmsg.transport

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.Primitivas

/**
 * Enlace cifrado sobre un [CanalCerca]: un apretón de manos con MAC y luego
 * tramas cifradas con ChaCha20-Poly1305, con las claves de [Cerca.clavesDeEnlace].
 *
 * recibir() entrega las tramas descifradas con su tipo aparte.
 */
internal class EnlaceCerca(
    private val canal: CanalCerca,
    private val claveDelPar: ByteArray,
    val iniciador: Boolean,
) {
    companion object {
        private const val TAG = "EnlaceCerca"

        const val TIPO_SOBRE: Byte = 0x01
        const val TIPO_PETICION: Byte = 0x02
        const val TIPO_RESPUESTA: Byte = 0x03
        const val TIPO_LATIDO: Byte = 0x04

        /** Trama con la que un extremo se anuncia como buzón. */
        const val TIPO_SOY_BUZON: Byte = 0x05

        /** Sobre dirigido al buzón. */
        const val TIPO_SOBRE_BUZON: Byte = 0x06

        /** Sincronización del buzón. */
        const val TIPO_BUZON_SYNC: Byte = 0x07

        const val NONCE_BYTES = 16
        const val MAC_BYTES = 32
        private const val TAG_BYTES = 16

        /** Tope de trama: por encima, se cierra el enlace. */
        const val MAX_TRAMA = 2 * 1024 * 1024

        /** Tamaño de los trozos en que se lee y escribe por el canal. */
        private const val TROZO = 16 * 1024

        /** Lee el primer mensaje (siempre en claro) y valida su versión. */
        fun leerSaludo(canal: CanalCerca): Saludo? {
            return try {
                // 33 bytes: version byte, 16-byte sello, 16-byte nonceA, as written by apretar.
                val bruto = canal.leerExacto(33)
                val version = bruto[0]
                if (version != 1.toByte()) {
                    Registro.w(TAG, "Saludo con versión $version por ${canal.descripcion}: se cierra")
                    runCatching { canal.cerrar() }
                    null
                } else Saludo(version, bruto.copyOfRange(1, 17), bruto.copyOfRange(17, bruto.size))
            } catch (e: Exception) {
                runCatching { canal.cerrar() }
                null
            }
        }

        /**
         * The side letter makes the 'a' and 'b' MACs differ over the same nonces, so one side's
         * MAC cannot be echoed back as the other's.
         */
        private fun mac(clave: ByteArray, lado: Char, nonceA: ByteArray, nonceB: ByteArray): ByteArray =
            Primitivas.hmacSha256(clave, byteArrayOf(lado.code.toByte()) + nonceA + nonceB)

        /**
         * Twelve-byte nonce: a direction byte (0x01 from the initiator, 0x02 from the responder),
         * three zero bytes, then the counter. The two directions can never produce the same nonce
         * even when their counters match.
         */
        private fun nonce(deA: Boolean, contador: Long): ByteArray =
            EscritorBytes(12)
                .put(if (deA) 0x01.toByte() else 0x02.toByte())
                .put(ByteArray(3))
                .putLong(contador)
                .array()

        private fun leerEntero(lector: LectorBytes): Int {
            val blq = lector.bytes(4)
            // Big-endian: bytes 00 00 01 00 give 256.
            return ((blq[0].toInt() and 0xFF) shl 24) or
                ((blq[1].toInt() and 0xFF) shl 16) or
                ((blq[2].toInt() and 0xFF) shl 8) or
                (blq[3].toInt() and 0xFF)
        }
    }

    /** Versión y números de un mensaje de saludo, separados del transporte. */
    internal class Saludo(val version: Byte, val sello: ByteArray, val nonceA: ByteArray)

    /** Trama ya descifrada con su tipo aparte, lista para el bucle de eventos. */
    class Trama(val tipo: Byte, val carga: ByteArray)

    private val cerrojoEnvio = Cerrojo()
    private lateinit var claveEnvio: ByteArray
    private lateinit var claveRecepcion: ByteArray
    private var contadorEnvio = 0L
    private var contadorRecepcion = 0L

    @Volatile var abierto = false
        private set

    /** Momento del último trozo leído o escrito por el canal. */
    @Volatile var ultimaActividad: Long = ahoraMs()
        private set

    /** Momento del último trozo escrito por el canal. */
    @Volatile var ultimoEnvio: Long = ahoraMs()
        private set

    /** Hay una escritura por trozos en curso. */
    @Volatile var escribiendo = false
        private set

    /** Descripción legible del canal subyacente, para los mensajes de error. */
    val descripcion: String get() = canal.descripcion

    /** Apretón del que llama: manda el saludo, intercambia los MAC y deriva las claves. */
    fun apretar(sello: ByteArray): Boolean {
        require(sello.size == Cerca.SELLO_BYTES)
        val nonceA = CryptoPrimitives.randomBytes(NONCE_BYTES)
        return try {
            canal.escribir(
                EscritorBytes(33).put(1.toByte()).put(sello).put(nonceA).array(),
            )
            val nonceB = canal.leerExacto(NONCE_BYTES)
            val claves = Cerca.clavesDeEnlace(claveDelPar, nonceA, nonceB)
            canal.escribir(mac(claves.mac, 'a', nonceA, nonceB))
            val macB = canal.leerExacto(MAC_BYTES)
            if (!macB.contentEquals(mac(claves.mac, 'b', nonceA, nonceB))) {
                Registro.w(TAG, "Apretón rechazado por ${canal.descripcion}: el MAC del otro no cuadra")
                canal.cerrar()
                return false
            }
            // The initiator sends with aHaciaB and receives with bHaciaA. responder assigns them
            // the other way round.
            claveEnvio = claves.aHaciaB
            claveRecepcion = claves.bHaciaA
            // abierto becomes true only after both keys are assigned. enviar and recibir check it
            // first, so the lateinit keys are never read before a successful handshake.
            abierto = true
            true
        } catch (e: Exception) {
            Registro.w(TAG, "Apretón fallido con ${canal.descripcion}", e)
            runCatching { canal.cerrar() }
            false
        }
    }

    /** Completa el apretón del servidor: valida el MAC del que llama y manda el suyo. */
    fun responder(saludo: Saludo): Boolean {
        // Assumes leerSaludo has already consumed the 33-byte greeting.
        val nonceB = CryptoPrimitives.randomBytes(NONCE_BYTES)
        return try {
            canal.escribir(nonceB)
            val claves = Cerca.clavesDeEnlace(claveDelPar, saludo.nonceA, nonceB)
            val macA = canal.leerExacto(MAC_BYTES)
            // The responder checks the 'a' MAC before writing its own. It never sends the 'b' MAC
            // to a caller that has not proved the key.
            if (!macA.contentEquals(mac(claves.mac, 'a', saludo.nonceA, nonceB))) {
                Registro.w(TAG, "Apretón rechazado a ${canal.descripcion}: el MAC del que llama no cuadra")
                canal.cerrar()
                return false
            }
            canal.escribir(mac(claves.mac, 'b', saludo.nonceA, nonceB))
            claveEnvio = claves.bHaciaA
            claveRecepcion = claves.aHaciaB
            abierto = true
            true
        } catch (e: Exception) {
            Registro.w(TAG, "Apretón fallido con ${canal.descripcion}", e)
            runCatching { canal.cerrar() }
            false
        }
    }

    fun enviarSobre(sobre: ByteArray) = enviar(TIPO_SOBRE, sobre)
    fun enviarPeticion(peticion: ByteArray) = enviar(TIPO_PETICION, peticion)
    fun enviarRespuesta(respuesta: ByteArray) = enviar(TIPO_RESPUESTA, respuesta)
    fun latido() = enviar(TIPO_LATIDO, ByteArray(0))

    /** Envía una trama con tipo explícito. */
    fun enviarTrama(tipo: Byte, carga: ByteArray) = enviar(tipo, carga)

    /** Lee y descifra la siguiente trama; null si el enlace se cae o se cierra. */
    fun recibir(): Trama? {
        if (!abierto) return null
        return try {
            val longitud = leerEntero(LectorBytes(canal.leerExacto(4)))
            // Ciphertext is tag + 1 type byte + payload, so it must exceed TAG_BYTES. A heartbeat
            // is 17 bytes. The upper cap is checked before the buffer of that size is allocated.
            if (longitud <= TAG_BYTES || longitud > MAX_TRAMA) {
                Registro.w(TAG, "Trama de $longitud bytes fuera de rango por ${canal.descripcion}: se cierra")
                cerrar()
                return null
            }
            val cifrado = leerPorTrozos(longitud)
            // The peer sends with its own direction byte, so receiving uses !iniciador. Initiator
            // frame number 5 is decrypted here with prefix 0x01 and counter 5.
            val claro = Primitivas.chacha20Poly1305Descifrar(
                claveRecepcion, nonce(!iniciador, contadorRecepcion), SIN_AAD, cifrado,
            )
            // The counter advances only after successful decryption. A failed frame throws and
            // closes the link, so the counters never drift apart silently.
            contadorRecepcion++
            Trama(claro[0], claro.copyOfRange(1, claro.size))
        } catch (e: Exception) {
            // Solo se registra, a información, si el enlace seguía abierto.
            if (abierto) Registro.i(
                TAG, "Enlace con ${canal.descripcion} cerrado: ${e.message ?: e::class.simpleName}",
            )
            cerrar()
            null
        }
    }

    fun cerrar() {
        abierto = false
        runCatching { canal.cerrar() }
    }

    /**
     * Cifra la trama con el siguiente nonce de envío y la escribe por trozos;
     * si falla, cierra el enlace.
     */
    private fun enviar(tipo: Byte, carga: ByteArray): Boolean {
        // The lock covers encryption, the counter and the write together. Concurrent senders
        // therefore write whole frames in the same order as their nonces.
        cerrojoEnvio.tomar()
        try {
            if (!abierto) return false
            return try {
                val claro = EscritorBytes(1 + carga.size).put(tipo).put(carga).array()
                val cifrado = Primitivas.chacha20Poly1305Cifrar(
                    claveEnvio, nonce(iniciador, contadorEnvio), SIN_AAD, claro,
                )
                contadorEnvio++
                val trama = EscritorBytes(4 + cifrado.size).putInt(cifrado.size).put(cifrado).array()
                escribirPorTrozos(trama)
                true
            } catch (e: Exception) {
                Registro.w(TAG, "No se pudo escribir en ${canal.descripcion}: se cierra", e)
                cerrar()
                false
            }
        } finally {
            cerrojoEnvio.soltar()
        }
    }

    /** Lee [n] octetos en trozos de [TROZO]. */
    private fun leerPorTrozos(n: Int): ByteArray {
        val salida = ByteArray(n)
        var hecho = 0
        while (hecho < n) {
            // 40 KiB arrives as 16 + 16 + 8 KiB.
            val pedir = minOf(TROZO, n - hecho)
            canal.leerExacto(pedir).copyInto(salida, hecho)
            hecho += pedir
            // Updated per chunk so that a long frame still in transit does not look idle.
            ultimaActividad = ahoraMs()
        }
        return salida
    }

    private fun escribirPorTrozos(datos: ByteArray) {
        escribiendo = true
        try {
            var hecho = 0
            while (hecho < datos.size) {
                val hasta = minOf(datos.size, hecho + TROZO)
                canal.escribir(
                    if (hecho == 0 && hasta == datos.size) datos
                    else datos.copyOfRange(hecho, hasta),
                )
                hecho = hasta
                ultimaActividad = ahoraMs()
                ultimoEnvio = ultimaActividad
            }
        } finally {
            // Cleared even when a write throws.
            escribiendo = false
        }
    }
}

/**
 * Both sides encrypt and decrypt with empty AAD; the two must match.
 */
private val SIN_AAD = ByteArray(0)
