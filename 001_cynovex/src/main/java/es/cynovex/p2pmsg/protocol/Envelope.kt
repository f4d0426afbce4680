package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.FaltanBytes
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.aHex
import es.cynovex.p2pmsg.comun.sha256
import es.cynovex.p2pmsg.crypto.ClavePrivadaX25519
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.MlKem

/**
 * Sobre sellado. Formato binario (big-endian):
 *
 *   version:u8 | campo:32 | [kem_ciphertext:1088 si v4] | AEAD_sealed_len:u16 | AEAD_sealed | sessionBytes
 *
 * El campo es la clave pública X25519 efímera o, en el sobre de sesión, la sal de la clave.
 * Lo cifrado es solo la cabecera: [ flags:u8, sender_peer_id:16, [handshake si bit0] ]. Los
 * [sessionBytes] van en claro y entran en el AAD de la cabecera como su SHA-256.
 *
 * - Versión 3 (clásica) y 4 (híbrida). `open` las acepta las dos; [seal] escribe la 3 por defecto y
 *   [sealHibrido] la 4.
 * - v4: la clave del sobre es HKDF(DH efímero ∥ secreto KEM).
 * - `handshake` puede estar presente o no.
 */
data class Envelope(
    val senderPeerId: String,                  // 32 hex
    val handshake: HandshakeBlock?,
    val sessionBytes: ByteArray,               // payload de sesión, tal cual
) {
    /**
     * contacto is set only when one of that contact's session keys opened the header. It is null
     * on the DH and hybrid paths.
     */
    class Abierto(val sobre: Envelope, val contacto: String?)

    companion object {
        const val VERSION: Byte = 3       // sobre clásico (X25519)
        const val VERSION_HIBRIDO: Byte = 4  // sobre híbrido (X25519 ⊕ ML-KEM) — requiere la clave KEM del destino
        const val VERSION_1X: Byte = 2
        private const val PEER_ID_BYTES = 16

        /** Cifra el sobre hacia [recipientX25519Public], clásico (sin KEM). */
        fun seal(
            recipientX25519Public: ByteArray,
            senderPeerId: String,
            handshake: HandshakeBlock?,
            sessionBytes: ByteArray,
            version: Byte = VERSION,
        ): ByteArray {
            val eph = CryptoPrimitives.generateX25519()
            val shared = CryptoPrimitives.x25519Agree(eph.jcaPrivate, recipientX25519Public)
            // The ephemeral public key travels in campo and is also the HKDF salt, so the reader
            // can rebuild the same key from campo alone.
            return montar(version, eph.publicKey, kemCt = null, deriveKey(shared, eph.publicKey),
                senderPeerId, handshake, sessionBytes)
        }

        /**
         * Sobre cuya clave exterior se deriva de una clave de sesión compartida [claveSobre] (32 bytes)
         * y una sal aleatoria que viaja en el campo, sin DH. No lleva [handshake].
         */
        fun sealConClaveDeSesion(
            claveSobre: ByteArray,
            senderPeerId: String,
            sessionBytes: ByteArray,
        ): ByteArray {
            require(claveSobre.size == 32) { "Clave de sobre de ${claveSobre.size} bytes" }
            // A fresh 32-byte salt per envelope gives each one a different derived key, even
            // though claveSobre is reused.
            val sal = CryptoPrimitives.randomBytes(32)
            return montar(VERSION, sal, kemCt = null, claveDeSesion(claveSobre, sal), senderPeerId, null, sessionBytes)
        }

        /** Cifra el sobre hacia un destinatario con doble raíz [recipientX25519Public] + [recipientKemPublic]. */
        fun sealHibrido(
            recipientX25519Public: ByteArray,
            recipientKemPublic: ByteArray,
            senderPeerId: String,
            handshake: HandshakeBlock?,
            sessionBytes: ByteArray,
        ): ByteArray {
            val eph = CryptoPrimitives.generateX25519()
            val dh = CryptoPrimitives.x25519Agree(eph.jcaPrivate, recipientX25519Public)
            // The reader expects exactly 1088 ciphertext bytes after campo. The recipient KEM key
            // must produce a ciphertext of that size.
            val kem = MlKem.encapsulate(recipientKemPublic)
            return montar(VERSION_HIBRIDO, eph.publicKey, kem.ciphertext, claveHibrida(dh, kem.sharedSecret, eph.publicKey),
                senderPeerId, handshake, sessionBytes)
        }

        /** Abre un sobre solo con la clave X25519 propia, sin claves de sesión ni claves KEM. */
        fun open(myX25519Private: ClavePrivadaX25519, bytes: ByteArray): Envelope =
            abrir(bytes, candidatos = emptyList(), myX25519Private, kemPrivadas = emptyList()).sobre

        /**
         * Desenvuelve un sobre y recupera su cabecera sellada.
         *
         * En la versión clásica se prueban primero las claves de sesión de cada contacto y, solo si
         * ninguna abre, se cae al DH. En la híbrida se prueba cada clave KEM privada.
         */
        fun abrir(
            bytes: ByteArray,
            candidatos: List<Pair<String, List<ByteArray>>>,
            myX25519Private: ClavePrivadaX25519,
            kemPrivadas: List<ByteArray>,
        ): Abierto {
            try {
                val buf = LectorBytes(bytes)
                val version = buf.get()
                // Only versions 3 and 4 open. Any other value passed to seal's version parameter
                // produces bytes this method rejects.
                if (version != VERSION && version != VERSION_HIBRIDO) throw EnvelopeError("Version de sobre no soportada: $version")

                val campo = ByteArray(32).also { buf.get(it) }
                // clave pública efímera del DH o sal de la clave de sesión, en claro

                val kemCt = if (version == VERSION_HIBRIDO) ByteArray(MlKem.CIPHERTEXT_BYTES).also { buf.get(it) } else null
                // The mask reads the length as unsigned. For example, a stored short of -1 becomes
                // 65535.
                val sealedLen = buf.getShort().toInt() and 0xFFFF
                // This explicit check raises a clear error before the read itself would fail.
                if (buf.remaining() < sealedLen) throw EnvelopeError("Sobre truncado")
                val sealed = ByteArray(sealedLen).also { buf.get(it) }
                // Everything after the sealed header is sessionBytes, which may be empty.
                val sessionBytes = ByteArray(buf.remaining()).also { buf.get(it) }

                val aad = bindingAad(sessionBytes)

                // 1) Claves de sesión de todos los contactos; la que abre dice quién era el emisor.
                //    Solo en el sobre clásico.
                if (version == VERSION) {
                    // Each key costs one HKDF and one AEAD attempt. The first key that opens wins,
                    // so the cost grows with the total number of candidate keys.
                    for ((contacto, claves) in candidatos) for (clave in claves) {
                        val cabecera = intentar(claveDeSesion(clave, campo), aad, sealed) ?: continue
                        val envelope = leerCabecera(cabecera, sessionBytes)
                        // A session key that opens a header claiming another peer id is an error.
                        // It does not fall through to the DH path.
                        if (envelope.senderPeerId != contacto) {
                            throw EnvelopeError("Sobre de sesion con una cabecera que no es de su contacto")
                        }
                        return Abierto(envelope, contacto)
                    }
                }

                // 2) Clásico: el campo ES la clave pública efímera.
                if (version == VERSION) {
                    // This is the same derivation as deriveKey, with campo as the salt.
                    val clave = CryptoPrimitives.hkdf(acordar(myX25519Private, campo), campo, SEALED_SENDER_INFO, 32)
                    val cabecera = intentar(clave, aad, sealed) ?: throw EnvelopeError("La cabecera sellada no se pudo abrir")
                    return Abierto(leerCabecera(cabecera, sessionBytes), null)
                }

                // 3) Híbrido.
                val dh = acordar(myX25519Private, campo)
                for (priv in kemPrivadas) {
                    // kemCt is non-null here, because only version 4 reaches this point.
                    val cabecera = intentar(claveHibrida(dh, MlKem.decapsulate(priv, kemCt!!), campo), aad, sealed)
                        ?: continue
                    return Abierto(leerCabecera(cabecera, sessionBytes), null)
                }
                throw EnvelopeError("La cabecera sellada (hibrida) no se pudo abrir")
            } catch (e: EnvelopeError) {
                // EnvelopeError is rethrown unchanged so that the second branch does not wrap it.
                throw e
            } catch (e: FaltanBytes) {
                // Short reads anywhere, including in HandshakeBlock.read, are reported as a
                // truncated envelope. Other exceptions propagate.
                throw EnvelopeError("Sobre truncado", e)
            }
        }

        /** Un fallo de descifrado es una cabecera que no era para esta clave, no un error que parar aquí. */
        private fun intentar(clave: ByteArray, aad: ByteArray, sealed: ByteArray): ByteArray? =
            try { CryptoPrimitives.aeadDecrypt(clave, aad, sealed) } catch (e: Exception) { null }

        private fun leerCabecera(cabecera: ByteArray, sessionBytes: ByteArray): Envelope {
            val buf = LectorBytes(cabecera)
            // Only bit 0 is read, meaning a handshake block follows. Other bits are ignored.
            val flags = buf.get().toInt()
            val peerId = ByteArray(PEER_ID_BYTES).also { buf.get(it) }
            val handshake = if (flags and 0x01 != 0) HandshakeBlock.read(buf) else null
            return Envelope(aHex(peerId), handshake, sessionBytes)
        }

        private fun montar(
            version: Byte, campo: ByteArray, kemCt: ByteArray?, clave: ByteArray,
            senderPeerId: String, handshake: HandshakeBlock?, sessionBytes: ByteArray,
        ): ByteArray {
            val idBytes = peerIdToBytes(senderPeerId)
            val handshakeBytes = handshake?.toBytes() ?: ByteArray(0)
            // The header is 1 flag byte + 16 id bytes + the handshake bytes, or 17 bytes when
            // there is no handshake.
            val cabecera = EscritorBytes(1 + idBytes.size + handshakeBytes.size)
            cabecera.put((if (handshake != null) 0x01 else 0x00).toByte())
            cabecera.put(idBytes)
            cabecera.put(handshakeBytes)
            val sealed = CryptoPrimitives.aeadEncrypt(clave, bindingAad(sessionBytes), cabecera.array())
            // The length must fit the u16 prefix that abrir reads back.
            require(sealed.size <= 0xFFFF) { "Cabecera sellada demasiado grande" }

            // For example, v3 without KEM takes 1 + 32 + 2 + sealed + session bytes, and v4 adds
            // 1088 bytes.
            val out = EscritorBytes(1 + 32 + (kemCt?.size ?: 0) + 2 + sealed.size + sessionBytes.size)
            out.put(version); out.put(campo)
            if (kemCt != null) out.put(kemCt)
            // Lengths above 32767 wrap to a negative short. abrir masks them back to 0..65535.
            out.putShort(sealed.size.toShort())
            out.put(sealed)
            out.put(sessionBytes)
            return out.array()
        }

        /**
         * A campo that is not a valid X25519 key is reported as an EnvelopeError rather than an
         * IllegalArgumentException.
         */
        private fun acordar(priv: ClavePrivadaX25519, campo: ByteArray): ByteArray =
            try { CryptoPrimitives.x25519Agree(priv, campo) }
            catch (e: IllegalArgumentException) { throw EnvelopeError("El campo del sobre no es una clave X25519 valida") }

        // — Derivaciones de la clave del sobre. —

        /** v3, derivada del DH con la clave pública efímera como sal. */
        private fun deriveKey(sharedSecret: ByteArray, clavePublicaDelRemitente: ByteArray): ByteArray =
            CryptoPrimitives.hkdf(sharedSecret, salt = clavePublicaDelRemitente, info = SEALED_SENDER_INFO, length = 32)

        /** v4: HKDF sobre DH ∥ secreto KEM, con la clave pública efímera como sal. */
        private fun claveHibrida(dh: ByteArray, ssKem: ByteArray, clavePublicaDelRemitente: ByteArray): ByteArray =
            CryptoPrimitives.hkdf(dh + ssKem, salt = clavePublicaDelRemitente, info = SEALED_SENDER_INFO_V2, length = 32)

        /** Sobre de sesión: HKDF sobre la clave de sesión, con la sal del campo. */
        private fun claveDeSesion(claveSobre: ByteArray, sal: ByteArray): ByteArray =
            CryptoPrimitives.hkdf(claveSobre, sal, SOBRE_SESION_INFO, 32)

        /** Liga la cabecera sellada a [sessionBytes]: si se alteran, la cabecera no abre. */
        private fun bindingAad(sessionBytes: ByteArray): ByteArray = sha256(sessionBytes)

        private fun peerIdToBytes(peerId: String): ByteArray {
            // The id must be exactly 32 characters. Non-hex pairs throw a NumberFormatException
            // from toInt(16).
            require(peerId.length == PEER_ID_BYTES * 2) { "peer_id debe tener ${PEER_ID_BYTES * 2} caracteres hex" }
            return ByteArray(PEER_ID_BYTES) { peerId.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }
    }
}
