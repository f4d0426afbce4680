/*
 * Seals a list of byte envelopes into one file with two ChaCha20-Poly1305 layers, and opens it
 * again. crear encrypts a header holding the version, a fresh random 32-byte body key, the
 * envelope count and the epoch under the caller's header key. It encrypts the length-prefixed
 * envelopes under the body key. The file is: header nonce, encrypted header, body nonce, encrypted
 * body. Readers call leerCabecera first to get the body key and count, then pass that Cabecera to
 * abrir.
 */
package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.FaltanBytes
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.Primitivas

object Paquete {

    const val VERSION: Byte = 1

    const val NONCE_BYTES = 12

    private const val TAG_BYTES = 16

    // versión + clave del cuerpo + número de sobres + época
    private const val CLARO_CABECERA = 1 + 32 + 2 + 4

    /**
     * 12 + 39 + 16 = 67 bytes, which is the header nonce plus the encrypted 39-byte header with
     * its tag.
     */
    const val CABECERA_BYTES = NONCE_BYTES + CLARO_CABECERA + TAG_BYTES

    const val MAX_SOBRES = 0xFFFF

    const val MAX_CUERPO_BYTES = 256 * 1024 * 1024

    fun crear(claveCabecera: ByteArray, sobres: List<ByteArray>, epoca: Int): ByteArray {
        require(sobres.size in 1..MAX_SOBRES) { "un paquete lleva entre 1 y $MAX_SOBRES sobres" }
        // Each envelope costs a 4-byte length prefix plus its bytes, summed as a Long before the
        // cap check. Envelopes of 10 and 20 bytes give 38.
        val tamañoCuerpo = sobres.sumOf { 4L + it.size }
        require(tamañoCuerpo <= MAX_CUERPO_BYTES) {
            "el paquete pesa más de lo que v1 cifra de una vez"
        }

        val claveCuerpo = CryptoPrimitives.randomBytes(32)

        val cabecera = EscritorBytes(CLARO_CABECERA)
            .put(VERSION)
            .put(claveCuerpo)
            .putShort(sobres.size.toShort())
            .putInt(epoca)
            .array()

        val nonceC = CryptoPrimitives.randomBytes(NONCE_BYTES)
        val cabeceraCifrada = Primitivas.chacha20Poly1305Cifrar(claveCabecera, nonceC, SIN_AAD, cabecera)

        val cuerpoClaro = EscritorBytes(tamañoCuerpo.toInt()).apply {
            for (sobre in sobres) {
                putInt(sobre.size).put(sobre)
            }
        }
        val nonceB = CryptoPrimitives.randomBytes(NONCE_BYTES)
        val cuerpoCifrado = Primitivas.chacha20Poly1305Cifrar(claveCuerpo, nonceB, SIN_AAD, cuerpoClaro.array())

        return EscritorBytes(NONCE_BYTES + cabeceraCifrada.size + NONCE_BYTES + cuerpoCifrado.size)
            .put(nonceC)
            .put(cabeceraCifrada)
            .put(nonceB)
            .put(cuerpoCifrado)
            .array()
    }

    class Cabecera(
        val version: Byte,
        val claveCuerpo: ByteArray,
        val n: Int,
        val epoca: Int,
    )

    fun leerCabecera(claveCabecera: ByteArray, fichero: ByteArray): Cabecera? {
        /**
         * A valid file needs at least 95 bytes: the 67-byte header, the body nonce and a body tag.
         * Short input, a failed decryption or an unknown version all return null.
         */
        if (fichero.size < CABECERA_BYTES + NONCE_BYTES + TAG_BYTES) return null
        val nonceC = fichero.copyOfRange(0, NONCE_BYTES)
        val cabeceraCifrada = fichero.copyOfRange(NONCE_BYTES, CABECERA_BYTES)

        val claro = try {
            Primitivas.chacha20Poly1305Descifrar(claveCabecera, nonceC, SIN_AAD, cabeceraCifrada)
        } catch (e: Exception) {
            return null
        }

        val lector = LectorBytes(claro)
        val version = lector.get()
        if (version != VERSION) return null
        return Cabecera(
            version = version,
            claveCuerpo = lector.bytes(32),
            n = ((lector.get().toInt() and 0xFF) shl 8) or (lector.get().toInt() and 0xFF),
            epoca = int32(lector.bytes(4)),
        )
    }

    class Abierto(
        val cabecera: Cabecera,
        val sobres: List<ByteArray>,
    )

    fun abrir(cabecera: Cabecera, fichero: ByteArray): Abierto {
        val base = CABECERA_BYTES + NONCE_BYTES
        /**
         * The body nonce occupies bytes 67 to 78 and the ciphertext runs from 79 to the end.
         * Unlike leerCabecera, abrir does not catch decryption errors.
         */
        val nonceB = fichero.copyOfRange(CABECERA_BYTES, base)
        val cuerpoCifrado = fichero.copyOfRange(base, fichero.size)
        val cuerpoClaro = Primitivas.chacha20Poly1305Descifrar(cabecera.claveCuerpo, nonceB, SIN_AAD, cuerpoCifrado)

        val lector = LectorBytes(cuerpoClaro)
        val sobres = ArrayList<ByteArray>(cabecera.n)
        repeat(cabecera.n) {
            val tamaño = int32(lector.bytes(4))
            // Each length must fit in the bytes left, and nothing may remain after n envelopes, so
            // the count must match the body exactly.
            if (tamaño < 0 || tamaño > lector.remaining()) {
                throw FaltanBytes("sobre de $tamaño bytes fuera del cuerpo")
            }
            sobres.add(lector.bytes(tamaño))
        }
        if (lector.hasRemaining()) {
            throw FaltanBytes("sobran ${lector.remaining()} bytes tras el último sobre")
        }
        return Abierto(cabecera, sobres)
    }

    private val SIN_AAD = ByteArray(0)

    // Entero de 32 bits big-endian
    private fun int32(b: ByteArray): Int =
        ((b[0].toInt() and 0xFF) shl 24) or ((b[1].toInt() and 0xFF) shl 16) or
            ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)
}
