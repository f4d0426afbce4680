package es.cynovex.p2pmsg.crypto

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

/** Reconstruye una clave pública X25519 de JCA a partir de sus 32 bytes raw. */
internal fun CryptoPrimitives.rawToX25519PublicKey(raw: ByteArray): PublicKey {
    require(raw.size == 32) { "Clave publica X25519 raw debe ser de 32 bytes" }
    // SubjectPublicKeyInfo X25519: secuencia de 12 bytes de cabecera + 32 bytes de clave.
    val header = byteArrayOf(
        0x30, 0x2A,
        0x30, 0x05,
        0x06, 0x03, 0x2B, 0x65, 0x6E,
        0x03, 0x21, 0x00,
    )
    // Concatenating the fixed header with the 32 raw bytes yields the 44-byte DER encoding that
    // X509EncodedKeySpec expects.
    val spki = header + raw
    val kf = KeyFactory.getInstance("X25519")
    return kf.generatePublic(X509EncodedKeySpec(spki))
}
