/*
 * Turns an identity key pair into a blob with a "PCID" header and a version byte, and back again.
 * Encoding stores seven key fields in a fixed order through Fields. Decoding first reads the
 * version byte, so a 1.x blob raises IdentidadDeVersionAnterior carrying an id taken from its key.
 * Any other blob must hold exactly seven fields, or decoding fails with CorruptIdentityException.
 */
package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.comun.aHex
import es.cynovex.p2pmsg.comun.sha256
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.IdentityKeyPair

/**
 * Serializacion de `IdentityKeyPair`. Formato v2 con cabecera `PCID`.
 */
internal object IdentityCodec {

    private val MAGIC = "PCID".encodeToByteArray()
    private const val VERSION = 2.toByte()
    private const val VERSION_1X = 1.toByte()
    private const val FIELD_COUNT = 7
    const val ML_DSA_PUBLIC_BYTES: Int = 1952

    fun encode(identity: IdentityKeyPair): ByteArray {
        // This order is the stored layout, because decode reads the fields by index 0 to 6;
        // reordering the list would misread blobs already saved.
        val fields = listOf(
            identity.ed25519Public,
            CryptoPrimitives.ed25519PublicToX509(identity.ed25519PublicJca)
                ?: error("El proveedor JCA no expone la codificacion X.509 de la clave publica Ed25519"),
            CryptoPrimitives.ed25519PrivateToPkcs8(identity.ed25519PrivateJca)
                ?: error("El proveedor JCA no expone la codificacion PKCS#8 de la clave privada Ed25519"),
            identity.x25519.publicKey,
            CryptoPrimitives.x25519PrivateToPkcs8(identity.x25519.jcaPrivate)
                ?: error("El proveedor JCA no expone la codificacion PKCS#8 de la clave privada X25519"),
            identity.mlDsaPublic,
            identity.mlDsaSemilla,
        )
        return Fields.encode(MAGIC, VERSION, fields)
    }

    fun decode(blob: ByteArray): IdentityKeyPair {
        // The version is checked before the v2 decode, so a 1.x blob is reported as needing
        // migration rather than as corrupt.
        if (versionDe(blob) == VERSION_1X) {
            throw IdentidadDeVersionAnterior(peerIdDe1x(blob))
        }
        val fields = Fields.decode(MAGIC, VERSION, blob)
        if (fields.size != FIELD_COUNT) {
            throw CorruptIdentityException("El blob tiene ${fields.size} campos, se esperaban $FIELD_COUNT")
        }
        return try {
            IdentityKeyPair.restore(
                ed25519PublicRaw = fields[0],
                ed25519PublicX509 = fields[1],
                ed25519PrivatePkcs8 = fields[2],
                x25519PublicRaw = fields[3],
                x25519PrivatePkcs8 = fields[4],
                mlDsaPublic = fields[5],
                mlDsaSemilla = fields[6],
            )
        } catch (e: Exception) {
            // Any failure while rebuilding the keys is reported as corruption, and the original
            // exception is kept as the cause.
            throw CorruptIdentityException("No se pudo reconstruir la identidad desde el blob", e)
        }
    }

    /** Version de formato del blob (`PCID`), o null si no es uno. */
    fun versionDe(blob: ByteArray): Byte? {
        // The blob needs at least the four magic bytes plus one version byte (5 bytes); anything
        // shorter gives null.
        if (blob.size < MAGIC.size + 1) return null
        if (!blob.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) return null
        return blob[MAGIC.size]
    }

    /** Id viejo (32 hex) deducido de la clave Ed25519 del blob de 1.x. */
    private fun peerIdDe1x(blob: ByteArray): String {
        val fields = Fields.decode(MAGIC, VERSION_1X, blob)
        // The id is the first 32 hex characters of the SHA-256 hex string, which covers the first
        // 16 bytes of the hash.
        if (fields.size == 5 && fields[0].size == 32) {
            return sha256(fields[0]).aHex().take(32)
        }
        throw CorruptIdentityException("El blob de 1.x tiene ${fields.size} campos, se esperaban 5")
    }
}
