package es.cynovex.p2pmsg.crypto

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.FaltanBytes
import es.cynovex.p2pmsg.comun.HashSha256
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.igualesTiempoConstante

/**
 * Carril post-cuántico del Double Ratchet: gramática del remolque que viaja
 * con los mensajes (codificación y decodificación).
 */
object RatchetPq {
    private const val TAG = "RatchetPq"

    /** Tallas de FIPS 203 ML-KEM-768: clave pública y texto cifrado. */
    const val PK_BYTES = 1184
    const val CT_BYTES = 1088

    /** Talla de la confirmación derivada con [conf]. */
    const val CONF_BYTES = 8
    private val CONF_INFO = "privchat-pq-conf-v1".encodeToByteArray()

    /**
     * Deterministic from ss, so both ends derive the same 8 bytes and can compare them.
     */
    fun conf(ss: ByteArray): ByteArray =
        CryptoPrimitives.hkdf(ss, ByteArray(32), CONF_INFO, CONF_BYTES)

    /** Talla mínima de un trozo. */
    const val TROZO_MINIMO = 64

    /** Tope de rangos y parte fija del remolque (cabecera + hash). */
    const val RANGOS_MAX = 8
    /**
     * 3 magic + 1 version + 1 flags + 2 echoes of 6 (int + short) + 1 count = 18, plus the 8-byte
     * hash.
     */
    const val REMOLQUE_FIJO = 26

    /** Cabecera de cada trozo; la de encapsulado suma la confirmación. */
    const val CABECERA_TROZO_PK = 9
    /**
     * Carril (1) + epoch (4) + offset (2) + length (2) = 9, and the encapsulation fragment adds 8
     * confirmation bytes.
     */
    const val CABECERA_TROZO_CT = 17

    /** Cota de sobrecarga PQ por mensaje. */
    const val SOBRECARGA_MAX = 52

    private val MAGIA = byteArrayOf(0x50, 0x51, 0x52) // "PQR"
    private const val VERSION: Byte = 1
    private const val FLAG_MI_CARRIL_PARADO = 0x01
    private const val FLAG_ABRO_SOBRES_DE_SESION = 0x02
    private val HASH_DOMINIO = "privchat-pq-remolque-v1".encodeToByteArray()

    /** Un trozo en el remolque: carril, época, offset, confirmación y datos. */
    class Trozo(val carril: Int, val epoca: Int, val offset: Int, val conf: ByteArray?, val datos: ByteArray)

    /** Eco: época y prefijo. */
    class Eco(val epoca: Int, val prefijo: Int)

    /** El remolque entero de un mensaje ratchet. */
    class Remolque(val miCarrilParado: Boolean, val ecoMi: Eco, val ecoSu: Eco,
                   val trozos: List<Trozo>, val abroSobres: Boolean = false)

    /** SHA-256 con dominio de los primeros [hasta] bytes, truncado a 8 bytes. */
    private fun hash(bytes: ByteArray, hasta: Int): ByteArray {
        val md = HashSha256()
        md.update(HASH_DOMINIO)
        md.update(bytes, 0, hasta)
        return md.digest().copyOfRange(0, 8)
    }

    fun encode(r: Remolque): ByteArray {
        // The count is written as a single byte, and decode rejects more than 2.
        require(r.trozos.size <= 2)
        val datos = r.trozos.sumOf { it.datos.size + if (it.carril == 1) CABECERA_TROZO_CT else CABECERA_TROZO_PK }
        val buf = EscritorBytes(REMOLQUE_FIJO + datos)
        buf.put(MAGIA); buf.put(VERSION)
        val flags = (if (r.miCarrilParado) FLAG_MI_CARRIL_PARADO else 0) or
            (if (r.abroSobres) FLAG_ABRO_SOBRES_DE_SESION else 0)
        buf.put(flags.toByte())
        // The prefix is written as 16 bits, and decode reads it back unsigned as 0..65535.
        buf.putInt(r.ecoMi.epoca); buf.putShort(r.ecoMi.prefijo.toShort())
        buf.putInt(r.ecoSu.epoca); buf.putShort(r.ecoSu.prefijo.toShort())
        buf.put(r.trozos.size.toByte())
        for (t in r.trozos) {
            buf.put(t.carril.toByte()); buf.putInt(t.epoca)
            buf.putShort(t.offset.toShort()); buf.putShort(t.datos.size.toShort())
            // Any carril other than 1 is laid out as a key fragment with no confirmation.
            if (t.carril == 1) buf.put(requireNotNull(t.conf) { "un trozo de encapsulado lleva confirmacion" })
            buf.put(t.datos)
        }
        val fin = buf.position()
        // The hash covers every byte before it, including magic and version.
        buf.put(hash(buf.array(), fin))
        return buf.array()
    }

    /** Devuelve null ante cualquier entrada fuera de gramática. */
    fun decode(resto: ByteArray): Remolque? {
        if (resto.size < REMOLQUE_FIJO) return null
        if (resto[0] != MAGIA[0] || resto[1] != MAGIA[1] || resto[2] != MAGIA[2] || resto[3] != VERSION) return null
        return try {
            val buf = LectorBytes(resto)
            buf.position(4)
            val flags = buf.get().toInt() and 0xFF
            val ecoMi = Eco(buf.getInt(), buf.getShort().toInt() and 0xFFFF)
            val ecoSu = Eco(buf.getInt(), buf.getShort().toInt() and 0xFFFF)
            val n = buf.get().toInt() and 0xFF
            if (n > 2) return null
            val trozos = ArrayList<Trozo>(n)
            for (i in 0 until n) {
                val carril = buf.get().toInt()
                if (carril != 0 && carril != 1) return null
                val epoca = buf.getInt()
                val offset = buf.getShort().toInt() and 0xFFFF
                val len = buf.getShort().toInt() and 0xFFFF
                val total = if (carril == 0) PK_BYTES else CT_BYTES
                // A fragment must be non-empty and fit inside its key or ciphertext. With carril
                // 0, offset 1000 and length 200 end at 1200 > 1184, so the fragment is rejected.
                if (len == 0 || offset + len > total) return null
                val conf = if (carril == 1) ByteArray(CONF_BYTES).also { buf.get(it) } else null
                // Los datos han de dejar sitio al hash final de 8 bytes.
                if (buf.remaining() < len + 8) return null
                val datos = ByteArray(len)
                buf.get(datos)
                trozos.add(Trozo(carril, epoca, offset, conf, datos))
            }
            val fin = buf.position()
            if (buf.remaining() < 8) return null
            val recibido = resto.copyOfRange(fin, fin + 8)
            // Constant-time comparison of the 8-byte hash.
            if (!igualesTiempoConstante(hash(resto, fin), recibido)) return null
            Remolque(flags and FLAG_MI_CARRIL_PARADO != 0, ecoMi, ecoSu, trozos,
                abroSobres = flags and FLAG_ABRO_SOBRES_DE_SESION != 0)
        } catch (_: FaltanBytes) {
            null
        } catch (_: IndexOutOfBoundsException) {
            null
        }
    }

}
