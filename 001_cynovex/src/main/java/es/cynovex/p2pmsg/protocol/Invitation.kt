package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.Base64Url
import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.FaltanBytes
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.aHex
import es.cynovex.p2pmsg.comun.igualesTiempoConstante
import es.cynovex.p2pmsg.comun.latin1
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.FirmaHibrida
import es.cynovex.p2pmsg.crypto.MlKem
import es.cynovex.p2pmsg.crypto.PrekeyBundle
import es.cynovex.p2pmsg.crypto.PublicIdentity

/**
 * Formato de la invitación.
 *
 * La invitación completa (PCI) lleva la identidad del anfitrión, su bundle de
 * prekeys firmado, un nombre sugerido y la dirección. La compacta (PCK) lleva
 * solo el id de invitación, el id_hash de la identidad y la dirección.
 *
 * Se valida todo antes de aceptarla: magia, versión, estructura, firma del
 * bundle y caducidad.
 */
object Invitation {

    /**
     * The byte form is matched against decoded data, and the text form is used to spot a raw
     * pasted invitation before any decoding.
     */
    private val MAGIC = "PCI".encodeToByteArray()
    private const val MAGIC_ASCII = "PCI"

    // v4: identidad + bundle + nombre sugerido + dirección.
    private const val VERSION: Byte = 4

    /** v5: campo capacidades: Byte y caduca: Int tras kemPublic. */
    const val VERSION_5: Byte = 5

    private val MAGIC_COMPACTA = "PCK".encodeToByteArray()
    private const val MAGIC_COMPACTA_ASCII = "PCK"
    private const val VERSION_COMPACTA: Byte = 1

    const val INVITE_ID_BYTES = 16
    const val ID_HASH_BYTES = 32
    const val PUBLISHED_ONE_TIME_PREKEYS = 5

    /**
     * Motivo por el que una invitación no vale, para que el invitado vea una
     * frase concreta en vez de un genérico "inválida".
     */
    enum class MotivoInvitacionInvalida {
        NO_ES_PRIVCHAT,
        VERSION_NO_SOPORTADA,
        MAL_FORMADA,
        INCOMPLETA,
        MANIPULADA,
        ES_LA_TUYA,
        YA_EXISTE,
        /** Versión 1, 2 o 3: esa identidad ya no vale. */
        DE_VERSION_ANTERIOR,
        /** Las prekeys de la invitación han caducado. */
        CADUCADA,
    }

    class InvalidInvitation(
        val motivo: MotivoInvitacionInvalida,
        mensaje: String,
        causa: Throwable? = null,
    ) : Exception(mensaje, causa)

    /**
     * The version defaults to 4. decodeCompleta always passes the version it read, so a v5
     * invitation reports 5.
     */
    data class Parsed(
        val inviteId: String,
        val address: String,
        val suggestedName: String,
        val bundle: PrekeyBundle,
        val version: Int = VERSION.toInt(),
    ) {
        val peerId: String get() = bundle.identity.peerId
    }

    /**
     * Invitación compacta PCK: viaja SIN el bundle de prekeys, solo con el
     * invite_id, el id_hash de la identidad y la dirección. El bundle hay que
     * pedirlo aparte y comprobar con [cuadraConCompacta] que es el de ESTE
     * anfitrión.
     */
    data class Compacta(
        val inviteId: String,
        val idHash: ByteArray,
        val address: String,
    ) {
        val peerId: String get() = PublicIdentity.peerIdDeHash(idHash)
    }

    /** Lo que [leer] sabe reconocer. */
    sealed interface Leida {
        /** Formas v4/v5: el contrato completo, ya verificado. */
        data class Completa(val parsed: Parsed) : Leida

        /** PCK: falta el bundle, y con él hay que probar que es el de ESTE anfitrión. */
        data class Compacta(val compacta: es.cynovex.p2pmsg.protocol.Invitation.Compacta) : Leida
    }

    /** Invitación completa codificada en base64 URL. */
    fun encode(
        inviteId: String,
        address: String,
        displayName: String,
        bundle: PrekeyBundle,
        version: Byte = VERSION_5,
    ): String = Base64Url.codificar(encodeBytes(inviteId, address, displayName, bundle, version))

    fun encodeBytes(
        inviteId: String,
        address: String,
        displayName: String,
        bundle: PrekeyBundle,
        version: Byte = VERSION_5,
    ): ByteArray {
        val inviteIdBytes = hexToBytes(inviteId, INVITE_ID_BYTES)
        // The name's length goes in one byte, so it is cut to 255 bytes instead of being rejected.
        val nameBytes = displayName.encodeToByteArray().take(255).toByteArray()
        val addressBytes = address.encodeToByteArray()
        // The address also has a one-byte length prefix, but it is rejected rather than cut,
        // because a shortened address would point somewhere else.
        require(addressBytes.size <= 255) { "Dirección demasiado larga para una invitación" }
        require(version == VERSION || version == VERSION_5) { "Version de invitacion desconocida: $version" }
        // A v5 invitation carries firmaV3 in the signature slot, and a v4 invitation carries
        // firma. decodeCompleta rebuilds the bundle the same way, so the two sides must stay in
        // step.
        val firma = when (version) {
            // v5: las prekeys viajan con la firma v3.
            VERSION_5 -> requireNotNull(bundle.firmaV3) { "una invitacion v5 necesita la firma v3 de las prekeys" }
            else -> bundle.firma
        }
        // The reader always takes exactly 3373 bytes, so a signature of any other size would shift
        // every field after it.
        require(firma.size == FirmaHibrida.BYTES) { "Firma de prekeys con talla invalida" }
        // At most 5 one-time prekeys are published. The count byte written below records how many
        // actually went in.
        val otps = bundle.oneTimePrekeysPublic.take(PUBLISHED_ONE_TIME_PREKEYS)

        // magia + versión + invite_id + identidad (2016) + spk (32) + kem (1184)
        // + campos v5 + otps (32 cada una) + firma (3373) + nombre + dirección
        val out = EscritorBytes(
            MAGIC.size + 1 + INVITE_ID_BYTES + PublicIdentity.BYTES +
                32 + MlKem.PUBLIC_KEY_BYTES +
                (if (version == VERSION_5) 5 else 0) + // capacidades + caduca (campos v5)
                1 + otps.size * 32 +
                FirmaHibrida.BYTES + 1 + nameBytes.size + 1 + addressBytes.size,
        )
        out.put(MAGIC)
        out.put(version)
        out.put(inviteIdBytes)
        out.put(bundle.identity.bytes)
        out.put(bundle.signedPrekeyPublic)
        out.put(bundle.kemPublic)
        // These are the 5 extra v5 bytes: capacidades as one byte, then caduca as a 4-byte int.
        if (version == VERSION_5) {
            out.put(bundle.capacidades.toByte())
            out.putInt(bundle.caduca)
        }
        out.put(otps.size.toByte())
        otps.forEach { out.put(it) }
        out.put(firma)
        out.put(nameBytes.size.toByte()); out.put(nameBytes)
        out.put(addressBytes.size.toByte()); out.put(addressBytes)
        return out.array()
    }

    /** Codifica la invitación compacta PCK (sin bundle). */
    fun encodeCompactaBytes(
        inviteId: String,
        identidad: PublicIdentity,
        address: String,
    ): ByteArray {
        val addressBytes = address.encodeToByteArray()
        require(addressBytes.size <= 255) { "Dirección demasiado larga para una invitación" }

        val out = EscritorBytes(
            MAGIC_COMPACTA.size + 1 + INVITE_ID_BYTES + ID_HASH_BYTES + 1 + addressBytes.size,
        )
        out.put(MAGIC_COMPACTA)
        out.put(VERSION_COMPACTA)
        out.put(hexToBytes(inviteId, INVITE_ID_BYTES))
        out.put(identidad.idHash)
        out.put(addressBytes.size.toByte()); out.put(addressBytes)
        return out.array()
    }

    fun encodeCompacta(
        inviteId: String,
        identidad: PublicIdentity,
        address: String,
    ): String = Base64Url.codificar(encodeCompactaBytes(inviteId, identidad, address))

    /**
     * Si el texto es una invitación en crudo (PCI/PCK), la pasa a base64 URL
     * para poder pegarla; si no, lo devuelve recortado tal cual.
     */
    fun asPastableText(raw: String): String {
        val limpio = raw.trim()
        val esInvitacion = limpio.startsWith(MAGIC_ASCII) || limpio.startsWith(MAGIC_COMPACTA_ASCII)
        // The text is turned back into bytes with the same latin1 conversion bytesDe uses, so raw
        // pasted text yields the same bytes either way.
        return if (esInvitacion) Base64Url.codificar(latin1(limpio)) else limpio
    }

    /** Indica si un texto parece una invitación, completa o compacta, en crudo o en base64. */
    fun pareceInvitacion(texto: String): Boolean {
        val limpio = texto.trim()
        return limpio.startsWith(MAGIC_ASCII) ||
            limpio.startsWith("UENJ") ||
            limpio.startsWith(MAGIC_COMPACTA_ASCII) ||
            limpio.startsWith("UENL")
    }

    fun decodeBytes(text: String): ByteArray =
        Base64Url.descodificar(text.trim())

    /**
     * Lee cualquier invitación: las formas v4/v5 (volcado completo con bundle)
     * y la compacta PCK.
     */
    fun leer(text: String): Leida {
        val raw = bytesDe(text)
        // The size check keeps copyOfRange from throwing on input shorter than the magic. Anything
        // that is not PCK goes to decodeCompleta, which reports a wrong magic itself.
        return if (raw.size >= 3 && raw.copyOfRange(0, 3).contentEquals(MAGIC_COMPACTA)) {
            Leida.Compacta(decodeCompactaBytes(raw))
        } else {
            Leida.Completa(decodeCompleta(raw))
        }
    }

    fun decode(text: String): Parsed {
        val raw = bytesDe(text)
        if (raw.size >= 3 && raw.copyOfRange(0, 3).contentEquals(MAGIC_COMPACTA)) {
            // Una compacta no trae bundle: para ella está leer().
            throw InvalidInvitation(
                MotivoInvitacionInvalida.MAL_FORMADA,
                "Es una invitación compacta: hay que pedir el resto al onion",
            )
        }
        return decodeCompleta(raw)
    }

    /**
     * Text starting with either magic is taken as raw bytes, and anything else is treated as
     * base64 URL. Any failure here is reported as MAL_FORMADA.
     */
    private fun bytesDe(text: String): ByteArray {
        val limpio = text.trim()
        return try {
            if (limpio.startsWith(MAGIC_ASCII) || limpio.startsWith(MAGIC_COMPACTA_ASCII)) {
                latin1(limpio)
            } else {
                Base64Url.descodificar(limpio)
            }
        } catch (e: Exception) {
            throw InvalidInvitation(MotivoInvitacionInvalida.MAL_FORMADA, "El texto no es una invitación válida", e)
        }
    }

    private fun decodeCompleta(raw: ByteArray): Parsed {
        val parsed = try {
            val buf = LectorBytes(raw)
            val magic = ByteArray(MAGIC.size)
            buf.get(magic)
            if (!magic.contentEquals(MAGIC)) {
                throw InvalidInvitation(MotivoInvitacionInvalida.NO_ES_PRIVCHAT, "Eso no es una invitación de PrivChat")
            }
            val version = buf.get()
            // Versions 1 to 3 are checked before the supported-version test, so old invitations
            // get their own reason instead of VERSION_NO_SOPORTADA.
            if (version in 1..3) {
                throw InvalidInvitation(
                    MotivoInvitacionInvalida.DE_VERSION_ANTERIOR,
                    "Invitación de PrivChat 1.x (versión $version): esa identidad ya no vale",
                )
            }
            if (version != VERSION && version != VERSION_5) throw InvalidInvitation(
                MotivoInvitacionInvalida.VERSION_NO_SOPORTADA,
                "Versión de invitación no soportada: $version",
            )
            val inviteBytes = ByteArray(INVITE_ID_BYTES)
            buf.get(inviteBytes)
            val inviteId = toHex(inviteBytes)
            val identidadBytes = ByteArray(PublicIdentity.BYTES)
            buf.get(identidadBytes)
            val identidad = PublicIdentity.fromBytes(identidadBytes)
            val spk = ByteArray(32)
            buf.get(spk)
            val kemPublic = ByteArray(MlKem.PUBLIC_KEY_BYTES)
            buf.get(kemPublic)
            // v5: capacidades + caduca; en v4 no viajan y quedan a 0.
            val capacidades = if (version == VERSION_5) buf.get().toInt() and 0xff else 0
            val caduca = if (version == VERSION_5) buf.getInt() else 0
            // The count comes from the wire and can be 0 to 255.
            val otpCount = buf.get().toInt() and 0xff
            val otps = List(otpCount) {
                ByteArray(32).also { b -> buf.get(b) }
            }
            val firma = ByteArray(FirmaHibrida.BYTES)
            buf.get(firma)
            val name = ByteArray(buf.get().toInt() and 0xff).also { buf.get(it) }
            val address = ByteArray(buf.get().toInt() and 0xff).also { buf.get(it) }
            // Trailing bytes are rejected, so the encoding of each invitation has one fixed
            // length.
            if (buf.hasRemaining()) {
                throw InvalidInvitation(MotivoInvitacionInvalida.MAL_FORMADA, "Sobran ${buf.remaining()} bytes en la invitación")
            }
            val bundle = if (version == VERSION_5) {
                PrekeyBundle(identidad, spk, otps, kemPublic, ByteArray(0), capacidades = capacidades, caduca = caduca, firmaV3 = firma)
            } else {
                PrekeyBundle(identidad, spk, otps, kemPublic, firma)
            }
            Parsed(inviteId, address.decodeToString(), name.decodeToString(), bundle, version.toInt())
        } catch (e: InvalidInvitation) {
            throw e
        } catch (e: FaltanBytes) {
            throw InvalidInvitation(MotivoInvitacionInvalida.INCOMPLETA, "La invitación está incompleta", e)
        } catch (e: Exception) {
            throw InvalidInvitation(MotivoInvitacionInvalida.MAL_FORMADA, "La invitación está mal formada", e)
        }

        // The signature is checked before expiry, so a tampered invitation is reported as
        // MANIPULADA, not CADUCADA.
        if (!parsed.bundle.verify()) {
            throw InvalidInvitation(
                MotivoInvitacionInvalida.MANIPULADA,
                "La firma de la invitación no verifica — alguien la ha manipulado",
            )
        }
        // Con las prekeys caducadas no se entra.
        if (parsed.bundle.caducada()) {
            throw InvalidInvitation(
                MotivoInvitacionInvalida.CADUCADA,
                "Las prekeys de esta invitación han caducado: pide otra",
            )
        }
        return parsed
    }

    private fun decodeCompactaBytes(raw: ByteArray): Compacta {
        return try {
            val buf = LectorBytes(raw)
            // The magic is skipped because leer only sends bytes here after matching it.
            buf.position(MAGIC_COMPACTA.size)
            val version = buf.get()
            if (version != VERSION_COMPACTA) {
                throw InvalidInvitation(MotivoInvitacionInvalida.VERSION_NO_SOPORTADA, "Versión de invitación compacta no soportada: $version")
            }
            val inviteBytes = ByteArray(INVITE_ID_BYTES)
            buf.get(inviteBytes)
            val inviteId = toHex(inviteBytes)
            val idHash = ByteArray(ID_HASH_BYTES)
            buf.get(idHash)
            val address = ByteArray(buf.get().toInt() and 0xff).also { buf.get(it) }
            if (buf.hasRemaining()) {
                throw InvalidInvitation(MotivoInvitacionInvalida.MAL_FORMADA, "Sobran ${buf.remaining()} bytes en la invitación")
            }
            val direccion = address.decodeToString()
            // A compact invitation has no other way to reach the host, so an empty address makes
            // it useless.
            if (direccion.isEmpty()) {
                throw InvalidInvitation(MotivoInvitacionInvalida.MAL_FORMADA, "Invitación sin dirección")
            }
            Compacta(inviteId, idHash, direccion)
        } catch (e: InvalidInvitation) {
            throw e
        } catch (e: FaltanBytes) {
            throw InvalidInvitation(MotivoInvitacionInvalida.INCOMPLETA, "La invitación está incompleta", e)
        } catch (e: Exception) {
            throw InvalidInvitation(MotivoInvitacionInvalida.MAL_FORMADA, "La invitación está mal formada", e)
        }
    }

    /**
     * ¿Es este bundle EL de la invitación compacta que se escaneó?
     *
     * Tienen que coincidir el invite_id, la dirección y el id_hash de la
     * identidad que trae el bundle con el de la compacta.
     */
    fun cuadraConCompacta(completa: Parsed, compacta: Compacta): Boolean =
        completa.inviteId == compacta.inviteId &&
            // El nombre no se compara.
            completa.address == compacta.address &&
            // La identidad del bundle debe ser la que venía en la compacta.
            igualesTiempoConstante(completa.bundle.identity.idHash, compacta.idHash)

    // Petición de invitación (64 bytes) y respuesta de talla fija (8192 bytes).
    // Ambas se rellenan con bytes aleatorios, de modo que la respuesta con
    // invitación y la respuesta vacía pesan lo mismo.

    /** Indica si los bytes son una petición de invitación. */
    fun esPeticion(bytes: ByteArray): Boolean =
        bytes.size == PETICION_BYTES && bytes.copyOfRange(0, MAGIA_PETICION.size).contentEquals(MAGIA_PETICION)

    /**
     * The layout is 4 bytes of magic, 1 version byte and 16 bytes of invite id. The remaining 43
     * bytes are random padding, so every request is 64 bytes.
     */
    fun encodePeticion(inviteId: String, version: Byte = VERSION_PETICION_2): ByteArray {
        val out = EscritorBytes(PETICION_BYTES)
        out.put(MAGIA_PETICION)
        out.put(version)
        out.put(hexToBytes(inviteId, INVITE_ID_BYTES))
        out.put(CryptoPrimitives.randomBytes(out.remaining()))
        return out.array()
    }

    private val MAGIA_PETICION = "PCIF".encodeToByteArray()
    private val MAGIA_RESPUESTA = "PCIR".encodeToByteArray()
    private const val VERSION_PETICION: Byte = 1
    /** v2: pide una invitación de versión 5. */
    const val VERSION_PETICION_2: Byte = 2
    const val PETICION_BYTES = 64
    /** Talla fija de la respuesta, tenga o no invitación. */
    const val RESPUESTA_BYTES = 8192

    /** Petición decodificada del cable. */
    data class Peticion(val inviteId: String, val version: Int) {
        /** v1 → invitación de versión 4; v2 → versión 5 (con caduca). */
        val versionInvitacion: Byte get() = if (version >= VERSION_PETICION_2) VERSION_5 else VERSION
    }

    fun decodePeticion(bytes: ByteArray): Peticion? {
        if (!esPeticion(bytes)) return null
        // Byte 4 comes right after the 4-byte magic, and the invite id occupies bytes 5 to 20.
        val version = bytes[4].toInt()
        if (version != VERSION_PETICION.toInt() && version != VERSION_PETICION_2.toInt()) return null
        return Peticion(toHex(bytes.copyOfRange(5, 5 + INVITE_ID_BYTES)), version)
    }

    /** [invitacion] null = no hay ninguna invitación viva: la respuesta vacía,
     *  del MISMO tamaño. */
    fun encodeRespuesta(invitacion: ByteArray?): ByteArray {
        // The 8-byte header is 4 bytes of magic, 1 version byte, 1 state byte and a 2-byte length.
        // That leaves 8192 - 8 = 8184 bytes for the invitation.
        require(invitacion == null || invitacion.size <= RESPUESTA_BYTES - 8) {
            "Invitación demasiado larga para la respuesta"
        }
        val out = EscritorBytes(RESPUESTA_BYTES)
        out.put(MAGIA_RESPUESTA)
        // This is the response version, and decodeRespuesta accepts only this value.
        out.put(1)
        out.put(if (invitacion == null) 0.toByte() else 1.toByte())
        // The length is at most 8184, so it fits in a short without turning negative. The reader
        // masks it with 0xffff anyway.
        out.putShort((invitacion?.size ?: 0).toShort())
        if (invitacion != null) out.put(invitacion)
        // Random padding fills the response to 8192 bytes, so a response with an invitation and an
        // empty one are the same size.
        out.put(CryptoPrimitives.randomBytes(out.remaining()))
        return out.array()
    }

    /** Los bytes de la invitación o null. Una respuesta de otra talla o de otro
     *  formato es MAL FORMADA, no "no hay invitación". */
    fun decodeRespuesta(bytes: ByteArray): ByteArray? = try {
        if (bytes.size != RESPUESTA_BYTES) throw InvalidInvitation(
            MotivoInvitacionInvalida.MAL_FORMADA, "Respuesta de invitación con talla invalida",
        )
        val buf = LectorBytes(bytes)
        val magia = ByteArray(MAGIA_RESPUESTA.size).also { buf.get(it) }
        if (!magia.contentEquals(MAGIA_RESPUESTA)) throw InvalidInvitation(
            MotivoInvitacionInvalida.NO_ES_PRIVCHAT, "Eso no es una respuesta de invitación",
        )
        if (buf.get() != 1.toByte()) throw InvalidInvitation(
            MotivoInvitacionInvalida.VERSION_NO_SOPORTADA, "Versión de respuesta no soportada",
        )
        val estado = buf.get().toInt()
        val len = buf.getShort().toInt() and 0xffff
        when {
            // State 0 means no invitation, whatever the length field says.
            estado == 0 -> null
            // State 1 needs a non-zero length that fits in the bytes left. Any other state or
            // length is MAL_FORMADA.
            estado == 1 && len != 0 && len <= buf.remaining() ->
                ByteArray(len).also { buf.get(it) }
            else -> throw InvalidInvitation(
                MotivoInvitacionInvalida.MAL_FORMADA, "Respuesta de invitación mal formada",
            )
        }
    } catch (e: InvalidInvitation) {
        throw e
    } catch (e: FaltanBytes) {
        throw InvalidInvitation(MotivoInvitacionInvalida.INCOMPLETA, "Respuesta de invitación truncada", e)
    }
}

/** Devuelve la representación hexadecimal de estos bytes. */
fun ByteArray.toHex(): String = aHex()

/**
 * Two hex digits per byte, so "0aff" with expectedLength 2 gives 0x0A, 0xFF.
 */
fun String.hexToBytes(expectedLength: Int): ByteArray {
    require(length == expectedLength * 2) {
        "Se esperaban ${expectedLength * 2} caracteres hex"
    }
    return ByteArray(expectedLength) { i ->
        substring(i * 2, i * 2 + 2).toInt(16).toByte()
    }
}

/** Formas de función de [ByteArray.toHex] y [String.hexToBytes]. */
@JvmName("toHexDe") fun toHex(bytes: ByteArray): String = bytes.toHex()
@JvmName("hexToBytesDe") fun hexToBytes(hex: String, expectedLength: Int): ByteArray = hex.hexToBytes(expectedLength)
