package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.FaltanBytes
import es.cynovex.p2pmsg.comun.LectorBytes

/**
 * Formateador mínimo de blobs: la cabecera, una magia más un byte de versión, y una concatenación de
 * campos, cada uno con su prefijo de longitud de 2 bytes.
 */
object Fields {

    fun encode(magic: ByteArray, version: Byte, fields: List<ByteArray>): ByteArray {
        // With 3 bytes of magic and fields of 3 and 5 bytes, this is 3 + 1 + (2 + 3) + (2 + 5) =
        // 16.
        val size = magic.size + 1 + fields.sumOf { 2 + it.size }
        val buf = EscritorBytes(size)
        buf.put(magic)
        buf.put(version)
        for (field in fields) {
            // La longitud está en 2 B sin signo: más allá de 65 535 bytes el short se desbordaría en silencio.
            require(field.size <= 0xFFFF) { "Campo demasiado grande para el formato: ${field.size} bytes" }
            // 65 535 becomes the short -1 here, and decode reads it back as 0xFFFF with its mask.
            buf.putShort(field.size.toShort())
            buf.put(field)
        }
        return buf.array()
    }

    fun decode(magic: ByteArray, version: Byte, blob: ByteArray): List<ByteArray> = try {
        val buf = LectorBytes(blob)

        // A blob shorter than the header ends in FaltanBytes, which is reported as truncated.
        val actualMagic = ByteArray(magic.size).also { buf.get(it) }
        if (!actualMagic.contentEquals(magic)) throw CorruptIdentityException("Cabecera desconocida en el blob")
        val actualVersion = buf.get()
        if (actualVersion != version) throw CorruptIdentityException("Version de blob no soportada: $actualVersion")

        buildList {
            // A blob that ends right after the header gives an empty list, and a field of length 0
            // gives an empty array.
            while (buf.hasRemaining()) {
                val length = buf.getShort().toInt() and 0xFFFF // longitud sin signo
                if (buf.remaining() < length) throw CorruptIdentityException("Blob truncado")
                add(ByteArray(length).also { buf.get(it) })
            }
        }
    } catch (e: CorruptIdentityException) {
        // Rethrown as is so its message is not wrapped by the FaltanBytes handler.
        throw e
    } catch (e: FaltanBytes) {
        throw CorruptIdentityException("Blob truncado", e) // el lector se quedó sin bytes a mitad de campo
    }
}
