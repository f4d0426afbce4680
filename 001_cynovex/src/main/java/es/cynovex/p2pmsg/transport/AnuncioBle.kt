package es.cynovex.p2pmsg.transport

/**
 * Codifica el PSM y el sello de 16 bytes en un anuncio BLE: como datos de
 * fabricante o como UUIDs de servicio.
 */
object AnuncioBle {

    /** Identificador de empresa para pruebas. */
    const val EMPRESA = 0xFFFF

    /** 0000XXXX-0000-1000-8000-00805F9B34FB: UUID de 16 bits expandido a la base Bluetooth. */
    private const val BASE_PREFIJO = "0000"
    private const val BASE_SUFIJO = "-0000-1000-8000-00805F9B34FB"

    /** 2 de PSM + 16 de la huella. */
    fun datosFabricante(psm: Int, sello: ByteArray): ByteArray {
        require(sello.size == Cerca.SELLO_BYTES)
        // The PSM is big-endian and only its low 16 bits are kept. For example, 0x0081 becomes 00
        // 81, followed by the 16 seal bytes, 18 bytes in total.
        return byteArrayOf((psm ushr 8).toByte(), psm.toByte()) + sello
    }

    fun deDatosFabricante(datos: ByteArray): Pair<Int, ByteArray>? {
        // Any length other than 2 + 16 is not this format.
        if (datos.size != 18) return null
        val psm = ((datos[0].toInt() and 0xFF) shl 8) or (datos[1].toInt() and 0xFF)
        return psm to datos.copyOfRange(2, datos.size)
    }

    /** La huella como UUID de 128 bits. */
    fun uuidDelSello(sello: ByteArray): String {
        require(sello.size == Cerca.SELLO_BYTES)
        // The 32 uppercase hex digits are grouped 8-4-4-4-12.
        val h = sello.hex()
        return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-" +
            "${h.substring(16, 20)}-${h.substring(20, 32)}"
    }

    /** El PSM como UUID de 16 bits. */
    fun uuid16DelPsm(psm: Int): String =
        byteArrayOf((psm ushr 8).toByte(), psm.toByte()).hex()

    /**
     * De los UUIDs de un anuncio a (PSM, huella).
     *
     * Acepta el PSM como UUID de 16 bits, corto o expandido a la base, y la
     * huella como UUID de 128 bits.
     */
    fun deUuids(uuids: List<String>): Pair<Int, ByteArray>? {
        var psm: Int? = null
        var sello: ByteArray? = null
        for (u in uuids) {
            // Input is uppercased so lowercase hex matches DIGITOS and BASE_SUFIJO.
            val mayus = u.uppercase()
            when {
                mayus.length == 4 -> psm = mayus.toIntOrNull(16)
                // This must come before the generic 36-character branch. Otherwise a base-expanded
                // PSM would be parsed as the seal.
                mayus.length == 36 && mayus.startsWith(BASE_PREFIJO) &&
                    mayus.endsWith(BASE_SUFIJO) -> psm = mayus.substring(4, 8).toIntOrNull(16)
                // A non-hex UUID is skipped. For both values, a later match overwrites an earlier
                // one.
                mayus.length == 36 -> sello = deHex(mayus.replace("-", "")) ?: continue
            }
        }
        // Both PSM and seal are required, or the result is null.
        return (psm ?: return null) to (sello ?: return null)
    }

    private fun ByteArray.hex(): String = buildString(size * 2) {
        for (b in this@hex) {
            append(DIGITOS[(b.toInt() shr 4) and 0xF])
            append(DIGITOS[b.toInt() and 0xF])
        }
    }

    private fun deHex(t: String): ByteArray? {
        if (t.length != 32) return null
        val out = ByteArray(16)
        for (i in 0 until 16) {
            val a = DIGITOS.indexOf(t[2 * i])
            val b = DIGITOS.indexOf(t[2 * i + 1])
            if (a < 0 || b < 0) return null
            out[i] = ((a shl 4) or b).toByte()
        }
        return out
    }

    private const val DIGITOS = "0123456789ABCDEF"
}
