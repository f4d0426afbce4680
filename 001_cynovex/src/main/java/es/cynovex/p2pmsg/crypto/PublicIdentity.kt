package es.cynovex.p2pmsg.crypto

import es.cynovex.p2pmsg.comun.decimalDeHex

/**
 * Identidad pública híbrida.
 *
 * El [peerId] se deriva del SHA-256 de las TRES claves públicas.
 *
 * Formato FIJO del material público (orden de campos incluido):
 * `ed25519(32) ‖ ml_dsa(1952) ‖ x25519(32)`.
 */
data class PublicIdentity(
    val ed25519Public: ByteArray,  // 32 bytes
    val mlDsaPublic: ByteArray,    // 1952 bytes
    val x25519Public: ByteArray,   // 32 bytes
) {
    /**
     * These sizes add up to BYTES (32 + 1952 + 32 = 2016), so bytes always has that length and
     * fromBytes can split it at fixed offsets.
     */
    init {
        require(ed25519Public.size == 32) { "Clave Ed25519 de ${ed25519Public.size} bytes" }
        require(mlDsaPublic.size == MlDsa.PUBLIC_KEY_BYTES) { "Clave ML-DSA de ${mlDsaPublic.size} bytes" }
        require(x25519Public.size == 32) { "Clave X25519 de ${x25519Public.size} bytes" }
    }

    /** Serialización pública en orden fijo: `ed25519 ‖ ml_dsa ‖ x25519`. */
    val bytes: ByteArray
        get() = ed25519Public + mlDsaPublic + x25519Public

    /** SHA-256 de la identidad con etiqueta de dominio "-v2". */
    val idHash: ByteArray by lazy { sha256(ETIQUETA_ID + bytes) }

    /** Hex de los primeros 16 bytes de [idHash]. */
    val peerId: String by lazy { peerIdDeHash(idHash) }

    /** Huella de verificación legible: 30 dígitos en grupos de 5. */
    fun fingerprint(): String = fingerprintDeHash(idHash)

    fun verify(data: ByteArray, firma: ByteArray): Boolean = FirmaHibrida.verificar(this, data, firma)

    /**
     * Compares the contents of the serialized keys, because the generated data-class equals would
     * compare array references.
     */
    override fun equals(other: Any?): Boolean =
        other is PublicIdentity && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = "PublicIdentity(" +
        "ed25519Public=${ed25519Public.contentToString()}, " +
        "mlDsaPublic=${mlDsaPublic.contentToString()}, " +
        "x25519Public=${x25519Public.contentToString()})"

    companion object {
        /** Talla total de la identidad pública híbrida. */
        const val BYTES = 2016

        /**
         * Both labels are hashed in front of the data, so changing either one changes every peerId
         * and fingerprint.
         */
        private val ETIQUETA_ID = "privchat-identidad-v2".encodeToByteArray()
        private val ETIQUETA_HUELLA = "privchat-huella-v2".encodeToByteArray()

        /** Reconstruye la identidad desde su serialización pública. */
        fun fromBytes(b: ByteArray): PublicIdentity {
            // Slices are Ed25519 0..32, ML-DSA 32..1984 (32 + 1952) and X25519 1984..2016.
            require(b.size == BYTES) { "Identidad de ${b.size} bytes, se esperaban $BYTES" }
            return PublicIdentity(
                b.copyOfRange(0, 32),
                b.copyOfRange(32, 1984),
                b.copyOfRange(1984, BYTES),
            )
        }

        /** Primeros 16 bytes del id_hash, en hex. */
        fun peerIdDeHash(idHash: ByteArray): String {
            require(idHash.size == 32) { "id_hash de ${idHash.size} bytes" }
            // 16 bytes give 32 hex characters.
            return toHex(idHash.copyOf(16))
        }

        /**
         * Huella derivada del id_hash completo: 30 dígitos decimales
         * presentados en grupos de 5.
         */
        fun fingerprintDeHash(idHash: ByteArray): String {
            require(idHash.size == 32) { "id_hash de ${idHash.size} bytes" }
            val h = toHex(sha256(ETIQUETA_HUELLA + idHash))
            // Keeps the first 30 decimal digits and left-pads with zeros if there are fewer, so
            // chunked(5) always yields 6 groups.
            val digits = decimalDeHex(h).take(30).padStart(30, '0')
            return digits.chunked(5).joinToString(" ")
        }
    }
}
