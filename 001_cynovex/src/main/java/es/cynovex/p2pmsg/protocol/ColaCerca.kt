package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.HashSha256
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.igualesTiempoConstante
import es.cynovex.p2pmsg.crypto.CryptoPrimitives

/**
 * Cola de estado para vecinos que va al final de un hueco.
 *
 * Es un bloque SIEMPRE del mismo tamaño ([BYTES]), lleve o no propuesta:
 *
 *  - **Uso.** Un número que anuncia el nodo.
 *  - **Eco.** Un id que el vecino devuelve.
 *  - **Propuesta de sesión.** Opcional: un id de propuesta y su semilla. Sin propuesta, ese hueco se
 *    rellena con bytes aleatorios.
 *
 * Tiene magia, versión y un hash interno de integridad.
 */
object ColaCerca {

    /**
     * 57 bytes = 3 magic + 1 version + 1 flags + 4 use + 4 echo + 4 proposal id + 32 seed + 8
     * hash. Changing any field size means changing this total too.
     */
    const val BYTES = 57
    const val SEMILLA_BYTES = 32  // semilla de la propuesta de sesión

    private val MAGIA = byteArrayOf('P'.code.toByte(), 'C'.code.toByte(), 'C'.code.toByte())
    private const val VERSION: Byte = 1
    private const val BANDERA_PROPUESTA = 0x01

    private const val HASH_BYTES = 8
    private val DOMINIO = "privchat-cola-cerca-v1".encodeToByteArray()

    /**
     * Lo que se lee de una cola vecina o se escribe en la propia. Solo hay propuesta
     * ([tienePropuesta]) si hay [semilla] y [propuestaId] != 0.
     */
    class Cola(
        val uso: Int,
        val eco: Int,
        val propuestaId: Int = 0,
        val semilla: ByteArray? = null,
    ) {
        // A seed with propuestaId 0 counts as no proposal. Such a cola is encoded with random
        // fill, so the seed is dropped.
        val tienePropuesta: Boolean get() = semilla != null && propuestaId != 0
    }

    /**
     * Codifica la cola en [BYTES] bytes, en este orden:
     *
     *   0..2   magic ("PCC")
     *   3      versión
     *   4      banderas
     *   5..8   uso
     *   9..12  eco
     *  13..16  id de la propuesta          — solo si la bandera está puesta
     *  17..48  semilla                     — solo si la bandera está puesta
     *  13..48  relleno aleatorio           — solo si no hay propuesta
     *  49..56  hash interno de integridad  — siempre
     */
    fun codificar(c: Cola): ByteArray {
        val w = EscritorBytes(BYTES)
        w.put(MAGIA); w.put(VERSION)
        w.put((if (c.tienePropuesta) BANDERA_PROPUESTA else 0).toByte())
        w.putInt(c.uso)
        w.putInt(c.eco)
        if (c.tienePropuesta) {
            w.putInt(c.propuestaId)
            w.put(c.semilla!!)                          // tienePropuesta garantiza la semilla
        } else {
            // Random fill takes the place of the id and seed, so the block stays BYTES long
            // whether or not it carries a proposal.
            w.put(CryptoPrimitives.randomBytes(4 + SEMILLA_BYTES))  // ocupa el id y la semilla
        }
        // position() is 49 here, so the hash covers bytes 0..48, and the fill or proposal is
        // included.
        w.put(hash(w.array(), w.position()))
        return w.array()
    }

    /** Lee la cola de un hueco vecino, o `null` si no es una cola válida. */
    fun leer(hueco: ByteArray): Cola? {
        if (hueco.size < BYTES) return null
        // La cola ocupa los últimos BYTES bytes del hueco.
        val c = hueco.copyOfRange(hueco.size - BYTES, hueco.size)
        if (c[0] != MAGIA[0] || c[1] != MAGIA[1] || c[2] != MAGIA[2] || c[3] != VERSION) return null
        // The hash is checked before any field is parsed. The comparison runs in constant time.
        if (!igualesTiempoConstante(hash(c, BYTES - HASH_BYTES), c.copyOfRange(BYTES - HASH_BYTES, BYTES))) return null

        val r = LectorBytes(c)
        r.position(4)
        val flags = r.get().toInt() and 0xFF
        val uso = r.getInt()
        val eco = r.getInt()
        val propId = r.getInt()
        val semilla = ByteArray(SEMILLA_BYTES).also { r.get(it) }
        // The id and seed bytes are always read. Without the flag, or with id 0, they are treated
        // as fill and discarded, which mirrors tienePropuesta.
        val hayPropuesta = flags and BANDERA_PROPUESTA != 0 && propId != 0
        return Cola(uso, eco, if (hayPropuesta) propId else 0, if (hayPropuesta) semilla else null)
    }

    /**
     * The domain prefix keeps this hash apart from other SHA-256 uses. The result is cut to the
     * first 8 bytes.
     */
    private fun hash(bytes: ByteArray, hasta: Int): ByteArray =
        HashSha256().run { update(DOMINIO); update(bytes, 0, hasta); digest() }.copyOfRange(0, HASH_BYTES)
}
