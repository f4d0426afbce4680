/*
 * Encodes, decodes, signs and verifies the binary bodies carried in group payloads. Every payload
 * starts with a format version byte, a subtype byte and a 16-byte group id, written by encode and
 * split by decode; the remaining body is then parsed by the codec that matches Frame.subtipo.
 * Member lists, roles and permissions come in a v2 form, with one-byte counts capped at 16, and a
 * v3 form, with two-byte counts capped at 1024. The administrator signs each of them over a
 * labelled domain that includes the group id, and every verify function re-encodes the decoded
 * fields instead of checking the received bytes, so the encoder's limits also apply on
 * verification. Message, presentation, poll, vote, request and invitation bodies are unsigned
 * fixed layouts.
 */
package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.FaltanBytes
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.crypto.FirmaHibrida
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.crypto.PublicIdentity

/**
 * Holds no mutable state: apart from constants, its only stored values are the byte labels used as
 * signature domains.
 */
object Grupo {

    /** Versión del formato de grupo dentro del payload. */
    const val GVERSION: Byte = 2
    /**
     * Ids travel as 16 raw bytes and are exposed as hex strings; member peer ids are required to
     * be 32 characters, the hex form of these 16 bytes.
     */
    const val GROUP_ID_BYTES = 16
    const val MSG_ID_BYTES = 16
    const val MENCION_TODOS = "00000000000000000000000000000000"
    /** Techo de miembros de producto. */
    const val MAX_MIEMBROS_PRODUCTO = 200
    /** Techo de miembros del protocolo en v2. */
    const val MAX_MIEMBROS_PROTOCOLO = 16
    /** Umbral a partir del cual un grupo se considera grande. */
    const val UMBRAL_GRANDE = 16
    /**
     * Fits in the unsigned 16-bit counts used by the v3 bodies, whereas v2 counts are a single
     * byte capped at 16.
     */
    const val MAX_MIEMBROS_PROTOCOLO_V3 = 1024
    const val CADENA_INICIO = "00000000000000000000000000000000"
    /** Nombre de grupo acotado en bytes UTF-8. */
    const val MAX_NOMBRE_BYTES = 64

    /**
     * Each subtype is identified on the wire by its byte; 0x08 is not assigned, so fromByte
     * returns null for it, as it does for any other unknown byte.
     */
    enum class Subtipo(val value: Byte) {
        MENSAJE(0x01), LISTA(0x02), INVITACION(0x03), ACEPTO(0x04), SALGO(0x05),
        PRESENTACION(0x06), PRESENTACION_ENTREGADA(0x07),
        FOTO(0x09), ENCUESTA(0x0A), VOTO(0x0B), ROLES(0x0C), PERMISOS(0x0D),
        PETICION(0x0E), SOLICITO(0x0F), INVITACION_DE(0x10),
        LISTA3(0x11), ROLES3(0x12), PERMISOS3(0x13), INVITACION3(0x14), INVITACION_DE3(0x15),
        MENSAJE2(0x16);

        companion object {
            /**
             * Linear search over entries; null reports an unknown subtype to the caller instead of
             * throwing.
             */
            fun fromByte(b: Byte): Subtipo? = entries.find { it.value == b }
        }
    }

    /**
     * Result of decode. subtipo is null either when gversion differs from GVERSION or when the
     * subtype byte is unknown, so callers must check it before dispatching on cuerpo.
     */
    data class Frame(
        val gversion: Byte,
        val subtipo: Subtipo?,
        val groupId: String,
        val cuerpo: ByteArray,
    )

    /**
     * Layout is GVERSION, subtype byte, 16-byte group id, then the body; an empty body gives an
     * 18-byte payload, the minimum that decode accepts.
     */
    fun encode(subtipo: Subtipo, groupIdHex: String, cuerpo: ByteArray = ByteArray(0)): ByteArray {
        val groupId = hexToBytes(groupIdHex, GROUP_ID_BYTES)
        val buf = EscritorBytes(2 + GROUP_ID_BYTES + cuerpo.size)
        buf.put(GVERSION)
        buf.put(subtipo.value)
        buf.put(groupId)
        buf.put(cuerpo)
        return buf.array()
    }

    fun decode(bytes: ByteArray): Frame {
        // 18 bytes is the header alone, and a shorter payload cannot hold a group id, so it is
        // rejected with PacketError instead of being read partially.
        if (bytes.size < 2 + GROUP_ID_BYTES) {
            throw PacketError("Payload de grupo demasiado corto: ${bytes.size} bytes")
        }
        val gversion = bytes[0]
        // The subtype is only interpreted for the current format version; the raw gversion is
        // still returned, so callers can tell an unknown version from an unknown subtype.
        val subtipo = if (gversion == GVERSION) Subtipo.fromByte(bytes[1]) else null
        val groupId = bytes.copyOfRange(2, 2 + GROUP_ID_BYTES).toHex()
        // Everything after the header is the body, which may be empty.
        val cuerpo = bytes.copyOfRange(2 + GROUP_ID_BYTES, bytes.size)
        return Frame(gversion, subtipo, groupId, cuerpo)
    }

    // --- MENSAJE ----------------------------------------------------------

    /** @param textoPayload TextoPayload opaco. */
    fun encodeMensaje(grupoMsgIdHex: String, textoPayload: ByteArray): ByteArray {
        // The MENSAJE body is the 16-byte message id followed by the opaque payload with no length
        // prefix, so the payload runs to the end of the body.
        val id = hexToBytes(grupoMsgIdHex, MSG_ID_BYTES)
        return id + textoPayload
    }

    /**
     * anteriorDelAutor is only filled by decodeMensaje2; bodies read by decodeMensaje leave it
     * null.
     */
    data class Mensaje(val grupoMsgId: String, val textoPayload: ByteArray, val anteriorDelAutor: String? = null)

    fun decodeMensaje(cuerpo: ByteArray): Mensaje {
        /**
         * Only the id is mandatory; a body of exactly 16 bytes decodes to an empty payload.
         */
        if (cuerpo.size < MSG_ID_BYTES) throw PacketError("Mensaje de grupo truncado")
        return Mensaje(cuerpo.copyOfRange(0, MSG_ID_BYTES).toHex(), cuerpo.copyOfRange(MSG_ID_BYTES, cuerpo.size))
    }

    // --- MENSAJE2: id + id del anterior del autor + TextoPayload ---

    fun encodeMensaje2(grupoMsgIdHex: String, anteriorDelAutorHex: String, textoPayload: ByteArray): ByteArray =
        hexToBytes(grupoMsgIdHex, MSG_ID_BYTES) + hexToBytes(anteriorDelAutorHex, MSG_ID_BYTES) + textoPayload

    /**
     * MENSAJE2 body: message id at bytes 0..15, the author's previous message id at 16..31,
     * payload from 32 on. The constructor takes the payload before the previous id, so the
     * argument order differs from the wire order.
     */
    fun decodeMensaje2(cuerpo: ByteArray): Mensaje {
        if (cuerpo.size < MSG_ID_BYTES * 2) throw PacketError("Mensaje de grupo (v2) truncado")
        return Mensaje(
            cuerpo.copyOfRange(0, MSG_ID_BYTES).toHex(),
            cuerpo.copyOfRange(MSG_ID_BYTES * 2, cuerpo.size),
            cuerpo.copyOfRange(MSG_ID_BYTES, MSG_ID_BYTES * 2).toHex(),
        )
    }

    // --- LISTA v2 ---------------------------------------------------------

    data class Miembro(val peerId: String, val onion: String)

    /**
     * One type serves both list formats; v3 selects which layout and signature domain apply, and
     * v3 lists carry empty onion fields.
     */
    data class Lista(
        val version: Int,
        val nombre: String,
        val miembros: List<Miembro>,
        val firma: ByteArray,
        val v3: Boolean = false,
    ) {
        /**
         * Membership test by peer id only; the onion field is ignored.
         */
        fun contiene(peerId: String) = miembros.any { it.peerId == peerId }
    }

    class ListaInvalida(mensaje: String) : Exception(mensaje)

    /** Bytes firmados: version u4 || nombre || miembros. */
    private fun cuerpoSinFirma(version: Int, nombre: String, miembros: List<Miembro>): ByteArray {
        /**
         * All checks run before anything is written, so an invalid list never yields partial
         * bytes. Signing, encoding and verifying all build the body here, which keeps the signed
         * bytes identical across the three.
         */
        val nombreBytes = nombre.encodeToByteArray()
        if (nombreBytes.size > MAX_NOMBRE_BYTES) throw ListaInvalida("Nombre de grupo demasiado largo")
        if (miembros.isEmpty()) throw ListaInvalida("Una lista sin miembros no es un grupo")
        /**
         * The count is written as one byte, and the same cap of 16 bounds what decodeLista
         * accepts.
         */
        if (miembros.size > MAX_MIEMBROS_PROTOCOLO) throw ListaInvalida("Mas de $MAX_MIEMBROS_PROTOCOLO miembros")
        if (version < 1) throw ListaInvalida("La version de la lista empieza en 1")

        /**
         * Size is taken from the field lengths: 4 for the version, 1 plus the name, 1 for the
         * count, and per member 16 id bytes, 1 length byte and the address. For the name "abc" and
         * two members with 10-byte addresses: 4+1+3+1+2*27 = 63.
         */
        val buf = EscritorBytes(4 + 1 + nombreBytes.size + 1 + miembros.sumOf { 16 + 1 + it.onion.encodeToByteArray().size })
        buf.putInt(version)
        buf.put(nombreBytes.size.toByte())
        buf.put(nombreBytes)
        buf.put(miembros.size.toByte())
        for (m in miembros) {
            val onion = m.onion.encodeToByteArray()
            // The address length is stored in one unsigned byte, so 255 is the largest length that
            // can be represented.
            if (onion.size > 255) throw ListaInvalida("Direccion de miembro demasiado larga")
            if (m.peerId.length != 32) throw ListaInvalida("peer_id de miembro con tamano invalido")
            // Member ids go on the wire as 16 raw bytes; the 32-character check above is applied
            // to the hex string before the conversion.
            buf.put(hexToBytes(m.peerId, 16))
            buf.put(onion.size.toByte())
            buf.put(onion)
        }
        return buf.array()
    }

    /**
     * Signature domain label. It differs from the v3, roles and permissions labels, so a signature
     * made over one of those structures does not verify as another.
     */
    private val INFO_FIRMA_LISTA = "privchat-grupo-lista-v2".encodeToByteArray()

    /**
     * The signed message is label || 16-byte group id || body, which binds the signature to one
     * group: the same list signed for another group id gives different bytes.
     */
    private fun dominioFirma(groupIdHex: String, cuerpo: ByteArray): ByteArray =
        INFO_FIRMA_LISTA + hexToBytes(groupIdHex, GROUP_ID_BYTES) + cuerpo

    /**
     * The signature covers the validated body, and the returned list carries exactly the fields
     * that were signed.
     */
    fun firmarLista(admin: IdentityKeyPair, groupIdHex: String,
                    version: Int, nombre: String, miembros: List<Miembro>): Lista {
        val cuerpo = cuerpoSinFirma(version, nombre, miembros)
        return Lista(version, nombre, miembros, admin.sign(dominioFirma(groupIdHex, cuerpo)))
    }

    fun encodeLista(lista: Lista): ByteArray {
        val cuerpo = cuerpoSinFirma(lista.version, lista.nombre, lista.miembros)
        // FirmaHibrida.BYTES is the fixed signature length; decodeLista reads exactly that many
        // bytes after the members, so a signature of any other length would not parse back.
        if (lista.firma.size != FirmaHibrida.BYTES) throw ListaInvalida("Firma con tamano invalido")
        // The encoded list is the signed body followed by the signature, with no separator or
        // length prefix.
        return cuerpo + lista.firma
    }

    /**
     * Mirrors cuerpoSinFirma and then reads the trailing signature. Lengths are read unsigned: a
     * name length byte of 0xC8 is 200 and is refused by the 64-byte limit.
     */
    fun decodeLista(cuerpo: ByteArray): Lista {
        try {
            val buf = LectorBytes(cuerpo)
            val version = buf.getInt()
            if (version < 1) throw ListaInvalida("Version de lista invalida: $version")
            val nombreLen = buf.get().toInt() and 0xFF
            if (nombreLen > MAX_NOMBRE_BYTES) throw ListaInvalida("Nombre de grupo demasiado largo")
            // decodeToString replaces malformed UTF-8 instead of failing, so such a name
            // re-encodes to different bytes and the list then fails verification.
            val nombre = ByteArray(nombreLen).also { buf.get(it) }.decodeToString()

            val n = buf.get().toInt() and 0xFF
            // An empty list is refused here as in cuerpoSinFirma, so a decoded list always has
            // between 1 and 16 members.
            if (n == 0) throw ListaInvalida("Lista sin miembros")
            if (n > MAX_MIEMBROS_PROTOCOLO) {
                throw ListaInvalida("Lista con $n miembros supera el techo de $MAX_MIEMBROS_PROTOCOLO")
            }

            val miembros = (1..n).map {
                val peerId = ByteArray(16).also { b -> buf.get(b) }.toHex()
                val onionLen = buf.get().toInt() and 0xFF
                val onion = ByteArray(onionLen).also { b -> buf.get(b) }.decodeToString()
                Miembro(peerId, onion)
            }
            val firma = ByteArray(FirmaHibrida.BYTES).also { buf.get(it) }
            // The signature must be the last field; leftover bytes make the list invalid instead
            // of being ignored.
            if (buf.hasRemaining()) throw ListaInvalida("Sobran ${buf.remaining()} bytes en la lista")
            return Lista(version, nombre, miembros, firma)
        } catch (e: FaltanBytes) {
            throw ListaInvalida("Lista truncada")
        }
    }

    /** Verifica la firma contra la identidad de administración. */
    fun verificarLista(lista: Lista, admin: PublicIdentity, groupIdHex: String): Boolean =
        try {
            // The body is rebuilt from the decoded fields; if they break the encoder's limits, the
            // ListaInvalida this throws is caught below and the list counts as not verified.
            val cuerpo = cuerpoSinFirma(lista.version, lista.nombre, lista.miembros)
            admin.verify(dominioFirma(groupIdHex, cuerpo), lista.firma)
        } catch (e: Exception) {
            // Any failure, whether from re-encoding or from verify, yields false instead of
            // propagating.
            false
        }

    // --- LISTA v3: misma estructura con solo IDs + dominio distinto ---

    private val INFO_FIRMA_LISTA3 = "privchat-grupo-lista-v3".encodeToByteArray()

    /**
     * Same checks as v2, but with the 1024 cap and no addresses; the count is written as an
     * unsigned 16-bit value and each member takes 16 bytes.
     */
    private fun cuerpoSinFirma3(version: Int, nombre: String, miembros: List<Miembro>): ByteArray {
        val nombreBytes = nombre.encodeToByteArray()
        if (nombreBytes.size > MAX_NOMBRE_BYTES) throw ListaInvalida("Nombre de grupo demasiado largo")
        if (miembros.isEmpty()) throw ListaInvalida("Una lista sin miembros no es un grupo")
        if (miembros.size > MAX_MIEMBROS_PROTOCOLO_V3) throw ListaInvalida("Mas de $MAX_MIEMBROS_PROTOCOLO_V3 miembros")
        if (version < 1) throw ListaInvalida("La version de la lista empieza en 1")
        // Example: the name "abc" with 100 members gives 4+1+3+2+1600 = 1610 bytes before the
        // signature.
        val buf = EscritorBytes(4 + 1 + nombreBytes.size + 2 + miembros.size * 16)
        buf.putInt(version)
        buf.put(nombreBytes.size.toByte())
        buf.put(nombreBytes)
        buf.putShort(miembros.size.toShort())
        for (m in miembros) {
            if (m.peerId.length != 32) throw ListaInvalida("peer_id de miembro con tamano invalido")
            buf.put(hexToBytes(m.peerId, 16))
        }
        return buf.array()
    }

    private fun dominioFirma3(groupIdHex: String, cuerpo: ByteArray): ByteArray =
        INFO_FIRMA_LISTA3 + hexToBytes(groupIdHex, GROUP_ID_BYTES) + cuerpo

    fun firmarLista3(admin: IdentityKeyPair, groupIdHex: String,
                     version: Int, nombre: String, miembros: List<Miembro>): Lista {
        // The body is built from the caller's members, but only their ids enter it, so blanking
        // the onion fields afterwards leaves the signed bytes unchanged.
        val cuerpo = cuerpoSinFirma3(version, nombre, miembros)
        // onion vacío: la lista v3 solo lleva IDs
        val sinRutas = miembros.map { Miembro(it.peerId, "") }
        // The list is flagged v3, so verificarListaDe picks the v3 layout and domain for it.
        return Lista(version, nombre, sinRutas, admin.sign(dominioFirma3(groupIdHex, cuerpo)), v3 = true)
    }

    fun encodeLista3(lista: Lista): ByteArray {
        val cuerpo = cuerpoSinFirma3(lista.version, lista.nombre, lista.miembros)
        // Same signature-length rule as v2, since decodeLista3 reads a fixed FirmaHibrida.BYTES
        // after the ids.
        if (lista.firma.size != FirmaHibrida.BYTES) throw ListaInvalida("Firma con tamano invalido")
        return cuerpo + lista.firma
    }

    fun decodeLista3(cuerpo: ByteArray): Lista {
        try {
            val buf = LectorBytes(cuerpo)
            val version = buf.getInt()
            if (version < 1) throw ListaInvalida("Version de lista invalida: $version")
            val nombreLen = buf.get().toInt() and 0xFF
            if (nombreLen > MAX_NOMBRE_BYTES) throw ListaInvalida("Nombre de grupo demasiado largo")
            val nombre = ByteArray(nombreLen).also { buf.get(it) }.decodeToString()
            // The count is unsigned 16-bit: 0xFFFF reads as 65535, not as a negative value, and is
            // refused by the 1024 cap.
            val n = buf.getShort().toInt() and 0xFFFF
            if (n == 0) throw ListaInvalida("Lista sin miembros")
            if (n > MAX_MIEMBROS_PROTOCOLO_V3) {
                throw ListaInvalida("Lista con $n miembros supera el techo de $MAX_MIEMBROS_PROTOCOLO_V3")
            }
            val miembros = (1..n).map {
                // Members come back with empty onion strings, the same shape that firmarLista3
                // returns.
                Miembro(ByteArray(16).also { b -> buf.get(b) }.toHex(), "")
            }
            val firma = ByteArray(FirmaHibrida.BYTES).also { buf.get(it) }
            if (buf.hasRemaining()) throw ListaInvalida("Sobran ${buf.remaining()} bytes en la lista")
            return Lista(version, nombre, miembros, firma, v3 = true)
        } catch (e: FaltanBytes) {
            throw ListaInvalida("Lista truncada")
        }
    }

    /**
     * Re-encodes with the v3 layout and label, so a v2 signature on a list flagged v3 fails.
     */
    fun verificarLista3(lista: Lista, admin: PublicIdentity, groupIdHex: String): Boolean =
        try {
            val cuerpo = cuerpoSinFirma3(lista.version, lista.nombre, lista.miembros)
            admin.verify(dominioFirma3(groupIdHex, cuerpo), lista.firma)
        } catch (e: Exception) {
            false
        }

    /** El flag v3 decide el formato de la lista. */
    fun decodeListaDe(cuerpo: ByteArray, v3: Boolean): Lista =
        if (v3) decodeLista3(cuerpo) else decodeLista(cuerpo)

    /**
     * Dispatches on the flag stored in the list itself, which decodeListaDe sets from the caller's
     * v3 argument.
     */
    fun verificarListaDe(lista: Lista, admin: PublicIdentity, groupIdHex: String): Boolean =
        if (lista.v3) verificarLista3(lista, admin, groupIdHex) else verificarLista(lista, admin, groupIdHex)

    // --- PRESENTACION -----------------------------------------------------

    /** peer_id del presentado seguido de la invitación ya codificada. */
    fun encodePresentacion(peerIdHex: String, invitacion: ByteArray): ByteArray =
        hexToBytes(peerIdHex, 16) + invitacion

    /**
     * invitacion holds the bytes of an already encoded invitation and is not parsed here.
     */
    data class Presentacion(val peerId: String, val invitacion: ByteArray)

    fun decodePresentacion(cuerpo: ByteArray): Presentacion {
        /**
         * At least one byte of invitation must follow the 16-byte peer id; a body of exactly 16
         * bytes is refused.
         */
        if (cuerpo.size <= 16) throw PacketError("Presentacion truncada")
        return Presentacion(cuerpo.copyOfRange(0, 16).toHex(), cuerpo.copyOfRange(16, cuerpo.size))
    }

    /** El de `peer_id` menor inicia. */
    fun iniciaElPar(mio: String, otro: String): Boolean = mio < otro

    // --- ENCUESTA ---

    const val MAX_PREGUNTA_BYTES = 200
    /**
     * Together with MAX_PREGUNTA_BYTES, these are byte lengths of UTF-8 text, not character
     * counts, and both encode and decode enforce them.
     */
    const val MAX_OPCION_BYTES = 80
    /**
     * At most 8 options, so valid vote indices run from 0 to 7.
     */
    const val MAX_OPCIONES = 8

    /**
     * @param encuestaId id de la encuesta.
     * @param multiple true = se pueden marcar varias opciones; false = una.
     * @param cerrada true = la encuesta está cerrada.
     */
    data class Encuesta(val encuestaId: String, val multiple: Boolean, val pregunta: String, val opciones: List<String>, val cerrada: Boolean = false)

    /**
     * Poll layout: 16-byte id, flags byte, 16-bit question length, question, option count byte,
     * then a length byte and the text for each option. A 10-byte question with options of 2 and 3
     * bytes takes 16+1+2+10+1+3+4 = 37 bytes.
     */
    fun encodeEncuesta(e: Encuesta): ByteArray {
        val p = e.pregunta.encodeToByteArray()
        /**
         * require throws IllegalArgumentException, unlike the list codecs, which throw
         * ListaInvalida.
         */
        require(p.size in 1..MAX_PREGUNTA_BYTES) { "pregunta fuera de limites" }
        require(e.opciones.size in 2..MAX_OPCIONES) { "entre 2 y 8 opciones" }
        val ops = e.opciones.map { it.encodeToByteArray() }
        require(ops.all { it.size in 1..MAX_OPCION_BYTES }) { "opcion fuera de limites" }
        val buf = EscritorBytes(16 + 1 + 2 + p.size + 1 + ops.sumOf { 1 + it.size })
        buf.put(hexToBytes(e.encuestaId, 16))
        /**
         * Bit 0 marks multiple choice and bit 1 marks closed; a closed single-choice poll writes
         * 2.
         */
        val flags = (if (e.multiple) 1 else 0) or (if (e.cerrada) 2 else 0)
        buf.put(flags.toByte())
        buf.putShort(p.size.toShort()); buf.put(p)
        buf.put(ops.size.toByte())
        for (o in ops) { buf.put(o.size.toByte()); buf.put(o) }
        return buf.array()
    }

    /**
     * Returns null for any malformed input instead of throwing; the outer catch turns reader
     * failures into null.
     */
    fun decodeEncuesta(cuerpo: ByteArray): Encuesta? = try {
        val buf = LectorBytes(cuerpo)
        val id = ByteArray(16).also { buf.get(it) }.toHex()
        // Only bits 0 and 1 are read later; any other flag bits are accepted and ignored.
        val flags = buf.get().toInt()
        val pl = buf.getShort().toInt() and 0xFFFF
        if (pl !in 1..MAX_PREGUNTA_BYTES) null else {
            val pregunta = ByteArray(pl).also { buf.get(it) }
            val n = buf.get().toInt() and 0xFF
            if (n !in 2..MAX_OPCIONES) null else {
                val opciones = (1..n).map {
                    val l = buf.get().toInt() and 0xFF
                    // Because map is inline, this returns from decodeEncuesta itself, so one bad
                    // option length discards the whole poll.
                    if (l !in 1..MAX_OPCION_BYTES) return null
                    ByteArray(l).also { b -> buf.get(b) }.decodeToString()
                }
                // Leftover bytes make the poll invalid, as in the other strict decoders.
                if (buf.hasRemaining()) null else Encuesta(id, flags and 1 != 0, pregunta.decodeToString(), opciones, flags and 2 != 0)
            }
        }
    } catch (e: Exception) { null }

    /** Voto: índices de las opciones marcadas. */
    data class Voto(val encuestaId: String, val indices: List<Int>)

    /**
     * Vote layout: 16-byte poll id, count byte, then one byte per chosen index. There may be at
     * most 8 indices, each from 0 to 7, and they are written as given, duplicates included.
     */
    fun encodeVoto(v: Voto): ByteArray {
        require(v.indices.size <= MAX_OPCIONES && v.indices.all { it in 0 until MAX_OPCIONES }) { "voto fuera de limites" }
        val buf = EscritorBytes(16 + 1 + v.indices.size)
        buf.put(hexToBytes(v.encuestaId, 16)); buf.put(v.indices.size.toByte())
        v.indices.forEach { buf.put(it.toByte()) }
        return buf.array()
    }

    /**
     * Malformed votes yield null; indices are read unsigned, so 0xFF becomes 255 and fails the
     * bound below.
     */
    fun decodeVoto(cuerpo: ByteArray): Voto? = try {
        val buf = LectorBytes(cuerpo)
        val id = ByteArray(16).also { buf.get(it) }.toHex()
        val n = buf.get().toInt() and 0xFF
        if (n > MAX_OPCIONES) null
        else {
            val idx = (1..n).map { buf.get().toInt() and 0xFF }
            // Duplicates are removed, keeping first-occurrence order: indices 2, 0, 2 decode as
            // [2, 0]. Here indices are bounded only by MAX_OPCIONES.
            if (buf.hasRemaining() || idx.any { it >= MAX_OPCIONES }) null else Voto(id, idx.distinct())
        }
    } catch (e: Exception) { null }

    // --- ROLES v2 ---------------------------------------------------------

    const val ROL_MIEMBRO = 0
    /**
     * Role values carried in role bodies; decodeRoles and decodeRoles3 reject any value above
     * ROL_SOLO_LECTURA.
     */
    const val ROL_SOLO_LECTURA = 1

    // --- PERMISOS v2 ------------------------------------------------------

    /** Bits de capacidad de los permisos. */
    const val PERMISO_ESCRIBIR = 1
    /**
     * Bit values for Permisos.flags, which travels as 16 bits; write plus react is 1 or 4 = 5.
     */
    const val PERMISO_ENCUESTAS = 2
    const val PERMISO_REACCIONAR = 4
    const val PERMISO_EDITAR = 8

    /**
     * Shared by v2 and v3 role sets; each pair is a peer id in hex and its role value.
     */
    data class Roles(val version: Int, val roles: List<Pair<String, Int>>, val firma: ByteArray, val v3: Boolean = false)

    /**
     * v2 roles body: version, count byte, then 17 bytes per entry (16-byte id plus role byte), so
     * three entries take 4+1+51 = 56 bytes. Unlike lists, an empty role set is allowed.
     */
    private fun cuerpoRoles(version: Int, roles: List<Pair<String, Int>>): ByteArray {
        if (version < 1) throw ListaInvalida("Version de roles invalida")
        if (roles.size > 16) throw ListaInvalida("Demasiados roles")
        val buf = EscritorBytes(4 + 1 + roles.size * 17)
        buf.putInt(version); buf.put(roles.size.toByte())
        for ((peer, rol) in roles) { buf.put(hexToBytes(peer, 16)); buf.put(rol.toByte()) }
        return buf.array()
    }

    private val INFO_FIRMA_ROLES = "privchat-grupo-roles-v2".encodeToByteArray()

    private fun dominioRoles(groupIdHex: String, cuerpo: ByteArray): ByteArray =
        INFO_FIRMA_ROLES + hexToBytes(groupIdHex, GROUP_ID_BYTES) + cuerpo

    /**
     * Signs label || group id || body, as for lists, but under the roles label.
     */
    fun firmarRoles(admin: IdentityKeyPair, groupIdHex: String, version: Int, roles: List<Pair<String, Int>>): Roles {
        val c = cuerpoRoles(version, roles)
        return Roles(version, roles, admin.sign(dominioRoles(groupIdHex, c)))
    }

    /**
     * The encoded roles are the body followed by the stored signature bytes; decodeRoles expects
     * exactly FirmaHibrida.BYTES of them.
     */
    fun encodeRoles(r: Roles): ByteArray = cuerpoRoles(r.version, r.roles) + r.firma

    fun decodeRoles(cuerpo: ByteArray): Roles {
        try {
            val buf = LectorBytes(cuerpo)
            val version = buf.getInt()
            if (version < 1) throw ListaInvalida("Version de roles invalida")
            val n = buf.get().toInt() and 0xFF
            // The count byte is unsigned; values above 16 are refused before any entry is read.
            if (n > 16) throw ListaInvalida("Demasiados roles")
            val roles = (1..n).map {
                val peer = ByteArray(16).also { b -> buf.get(b) }.toHex()
                val rol = buf.get().toInt() and 0xFF
                // An unknown role invalidates the whole set instead of being skipped; a role byte
                // of 2 throws.
                if (rol > ROL_SOLO_LECTURA) throw ListaInvalida("Rol desconocido: $rol")
                peer to rol
            }
            val firma = ByteArray(FirmaHibrida.BYTES).also { buf.get(it) }
            if (buf.hasRemaining()) throw ListaInvalida("Sobran bytes en los roles")
            return Roles(version, roles, firma)
        } catch (e: FaltanBytes) { throw ListaInvalida("Roles truncados") }
    }

    /**
     * Verifies over the re-encoded body; failures in building the body and in verify both give
     * false.
     */
    fun verificarRoles(r: Roles, admin: PublicIdentity, groupIdHex: String): Boolean = try {
        admin.verify(dominioRoles(groupIdHex, cuerpoRoles(r.version, r.roles)), r.firma)
    } catch (e: Exception) { false }

    // --- ROLES v3 (u16) / PERMISOS v3 / PETICION / SOLICITO ---

    private val INFO_FIRMA_ROLES3 = "privchat-grupo-roles-v3".encodeToByteArray()

    /**
     * v3 roles differ only in the 16-bit count and the 1024 cap. Each entry is still 17 bytes, so
     * 1024 entries make 4+2+17408 = 17414 bytes before the signature.
     */
    private fun cuerpoRoles3(version: Int, roles: List<Pair<String, Int>>): ByteArray {
        if (version < 1) throw ListaInvalida("Version de roles invalida")
        if (roles.size > MAX_MIEMBROS_PROTOCOLO_V3) throw ListaInvalida("Demasiados roles")
        val buf = EscritorBytes(4 + 2 + roles.size * 17)
        buf.putInt(version); buf.putShort(roles.size.toShort())
        for ((peer, rol) in roles) { buf.put(hexToBytes(peer, 16)); buf.put(rol.toByte()) }
        return buf.array()
    }

    private fun dominioRoles3(groupIdHex: String, cuerpo: ByteArray): ByteArray =
        INFO_FIRMA_ROLES3 + hexToBytes(groupIdHex, GROUP_ID_BYTES) + cuerpo

    fun firmarRoles3(admin: IdentityKeyPair, groupIdHex: String, version: Int, roles: List<Pair<String, Int>>): Roles {
        val c = cuerpoRoles3(version, roles)
        return Roles(version, roles, admin.sign(dominioRoles3(groupIdHex, c)), v3 = true)
    }

    fun encodeRoles3(r: Roles): ByteArray = cuerpoRoles3(r.version, r.roles) + r.firma

    fun decodeRoles3(cuerpo: ByteArray): Roles {
        try {
            val buf = LectorBytes(cuerpo)
            val version = buf.getInt()
            if (version < 1) throw ListaInvalida("Version de roles invalida")
            // Unsigned 16-bit count, bounded by the v3 cap.
            val n = buf.getShort().toInt() and 0xFFFF
            if (n > MAX_MIEMBROS_PROTOCOLO_V3) throw ListaInvalida("Demasiados roles")
            val roles = (1..n).map {
                val peer = ByteArray(16).also { b -> buf.get(b) }.toHex()
                val rol = buf.get().toInt() and 0xFF
                if (rol > ROL_SOLO_LECTURA) throw ListaInvalida("Rol desconocido: $rol")
                peer to rol
            }
            val firma = ByteArray(FirmaHibrida.BYTES).also { buf.get(it) }
            if (buf.hasRemaining()) throw ListaInvalida("Sobran bytes en los roles")
            return Roles(version, roles, firma, v3 = true)
        } catch (e: FaltanBytes) { throw ListaInvalida("Roles truncados") }
    }

    /**
     * Uses the v3 label and layout, so a v2 roles signature does not verify here.
     */
    fun verificarRoles3(r: Roles, admin: PublicIdentity, groupIdHex: String): Boolean = try {
        admin.verify(dominioRoles3(groupIdHex, cuerpoRoles3(r.version, r.roles)), r.firma)
    } catch (e: Exception) { false }

    /**
     * v2 and v3 permissions use different labels, so a signature over one layout does not verify
     * under the other.
     */
    private val INFO_FIRMA_PERMISOS3 = "privchat-grupo-permisos-v3".encodeToByteArray()

    /**
     * flags holds PERMISO_* bits in 16 bits; moderadores are peer ids in hex.
     */
    data class Permisos(val version: Int, val flags: Int, val moderadores: List<String>, val firma: ByteArray, val v3: Boolean = false)

    private val INFO_FIRMA_PERMISOS = "privchat-grupo-permisos-v2".encodeToByteArray()

    /**
     * v2 permissions body: version, 16-bit flags, moderator count byte, then 16 bytes per
     * moderator; two moderators take 4+2+1+32 = 39 bytes. Flags outside 0..0xFFFF are refused
     * because only 16 bits are written.
     */
    private fun cuerpoPermisos(version: Int, flags: Int, moderadores: List<String>): ByteArray {
        if (version < 1) throw ListaInvalida("Version de permisos invalida")
        if (flags !in 0..0xFFFF) throw ListaInvalida("Permisos fuera de rango")
        if (moderadores.size > 16) throw ListaInvalida("Demasiados moderadores")
        val buf = EscritorBytes(4 + 2 + 1 + moderadores.size * 16)
        buf.putInt(version); buf.putShort(flags.toShort()); buf.put(moderadores.size.toByte())
        for (m in moderadores) buf.put(hexToBytes(m, 16))
        return buf.array()
    }

    private fun dominioPermisos(groupIdHex: String, cuerpo: ByteArray): ByteArray =
        INFO_FIRMA_PERMISOS + hexToBytes(groupIdHex, GROUP_ID_BYTES) + cuerpo

    /**
     * Signs under the v2 permissions label together with the group id.
     */
    fun firmarPermisos(admin: IdentityKeyPair, groupIdHex: String, version: Int, flags: Int, moderadores: List<String>): Permisos {
        val c = cuerpoPermisos(version, flags, moderadores)
        return Permisos(version, flags, moderadores, admin.sign(dominioPermisos(groupIdHex, c)))
    }

    fun encodePermisos(p: Permisos): ByteArray = cuerpoPermisos(p.version, p.flags, p.moderadores) + p.firma

    fun decodePermisos(cuerpo: ByteArray): Permisos {
        try {
            val buf = LectorBytes(cuerpo)
            val version = buf.getInt()
            if (version < 1) throw ListaInvalida("Version de permisos invalida")
            // All 16 flag bits are kept, including bits that have no PERMISO_* constant.
            val flags = buf.getShort().toInt() and 0xFFFF
            val n = buf.get().toInt() and 0xFF
            if (n > 16) throw ListaInvalida("Demasiados moderadores")
            // Each moderator is read as 16 raw bytes; an empty moderator list is valid.
            val moderadores = (1..n).map { ByteArray(16).also { b -> buf.get(b) }.toHex() }
            val firma = ByteArray(FirmaHibrida.BYTES).also { buf.get(it) }
            if (buf.hasRemaining()) throw ListaInvalida("Sobran bytes en los permisos")
            return Permisos(version, flags, moderadores, firma)
        } catch (e: FaltanBytes) { throw ListaInvalida("Permisos truncados") }
    }

    /**
     * Any exception, whether from re-encoding or from verify, yields false.
     */
    fun verificarPermisos(p: Permisos, admin: PublicIdentity, groupIdHex: String): Boolean = try {
        admin.verify(dominioPermisos(groupIdHex, cuerpoPermisos(p.version, p.flags, p.moderadores)), p.firma)
    } catch (e: Exception) { false }

    /** Tipos de petición. */
    const val PETICION_EXPULSAR = 1
    /**
     * Request kinds 1 to 3 carry only a peer id; kind 4, PETICION_ANADIR, is declared further down
     * and carries a full member entry.
     */
    const val PETICION_SOLO_LECTURA = 2
    const val PETICION_PUEDE_ESCRIBIR = 3

    /** PETICION_ANADIR lleva la ficha completa del candidato; el resto, solo su peer_id. */
    fun encodePeticion(p: Peticion): ByteArray {
        // Add layout: type byte, 16-byte candidate id, address length byte, address, with the id
        // taken from miembro and not from peerId. Other kinds are the type byte plus a 16-byte
        // peer id, 17 bytes in all, which is the exact size decodePeticion requires.
        if (p.tipo == PETICION_ANADIR) {
            // requireNotNull throws IllegalArgumentException when an add request has no member
            // entry.
            val m = requireNotNull(p.miembro) { "una peticion de añadir lleva la ficha del candidato" }
            val onion = m.onion.encodeToByteArray()
            require(onion.size <= 255) { "direccion demasiado larga" }
            val buf = EscritorBytes(1 + 16 + 1 + onion.size)
            buf.put(p.tipo.toByte()); buf.put(hexToBytes(m.peerId, 16))
            buf.put(onion.size.toByte()); buf.put(onion)
            return buf.array()
        }
        return byteArrayOf(p.tipo.toByte()) + hexToBytes(p.peerId, 16)
    }

    fun decodePeticion(cuerpo: ByteArray): Peticion? {
        if (cuerpo.isEmpty()) return null
        // The type is read unsigned before dispatch, so a byte of 0xFF becomes 255 and falls
        // outside the accepted range.
        val tipo = cuerpo[0].toInt() and 0xFF
        if (tipo == PETICION_ANADIR) return try {
            // The reader starts at offset 1 to skip the type byte already read.
            val buf = LectorBytes(cuerpo, 1, cuerpo.size - 1)
            val peer = ByteArray(16).also { buf.get(it) }.toHex()
            val onionLen = buf.get().toInt() and 0xFF
            val onion = ByteArray(onionLen).also { buf.get(it) }.decodeToString()
            // Any byte after the address rejects the request; on success, peerId is copied from
            // the member entry, so both fields agree.
            if (buf.hasRemaining()) null
            else { val m = Miembro(peer, onion); Peticion(tipo, m.peerId, m) }
        } catch (e: Exception) { null }
        // Non-add requests must be exactly the type byte plus 16 bytes.
        if (cuerpo.size != 17) return null
        // PETICION_ANADIR returned above, so this range in effect accepts types 1 to 3; type 0 is
        // rejected.
        return if (tipo !in PETICION_EXPULSAR..PETICION_ANADIR) null
        else Peticion(tipo, cuerpo.copyOfRange(1, 17).toHex())
    }

    /**
     * equals and hashCode both use type, peer id and member entry, so equal requests always
     * produce equal hashes.
     */
    data class Peticion(val tipo: Int, val peerId: String, val miembro: Miembro? = null) {
        override fun equals(other: Any?): Boolean = other is Peticion && tipo == other.tipo &&
            peerId == other.peerId && miembro == other.miembro
        override fun hashCode(): Int = (31 * tipo + peerId.hashCode()) * 31 + (miembro?.hashCode() ?: 0)
    }

    /**
     * Declared after its use sites; as a const val its value is inlined, so its position in the
     * object does not matter.
     */
    const val PETICION_ANADIR = 4

    // Máscara de SOLICITO: qué se pide
    const val PIDE_LISTA = 1
    /**
     * Bits of the SOLICITO mask, which can be combined: asking for the list and the permissions
     * sends 1 or 4 = 5.
     */
    const val PIDE_ROLES = 2
    const val PIDE_PERMISOS = 4

    /**
     * v3 permissions body: version, 16-bit flags, 16-bit moderator count, then 16 bytes per
     * moderator, with the count capped at 1024.
     */
    private fun cuerpoPermisos3(version: Int, flags: Int, moderadores: List<String>): ByteArray {
        if (version < 1) throw ListaInvalida("Version de permisos invalida")
        if (flags !in 0..0xFFFF) throw ListaInvalida("Permisos fuera de rango")
        if (moderadores.size > MAX_MIEMBROS_PROTOCOLO_V3) throw ListaInvalida("Demasiados moderadores")
        val buf = EscritorBytes(4 + 2 + 2 + moderadores.size * 16)
        buf.putInt(version); buf.putShort(flags.toShort()); buf.putShort(moderadores.size.toShort())
        for (m in moderadores) buf.put(hexToBytes(m, 16))
        return buf.array()
    }

    private fun dominioPermisos3(groupIdHex: String, cuerpo: ByteArray): ByteArray =
        INFO_FIRMA_PERMISOS3 + hexToBytes(groupIdHex, GROUP_ID_BYTES) + cuerpo

    /**
     * Flagged v3 so that the caller encodes and verifies it with the v3 functions.
     */
    fun firmarPermisos3(admin: IdentityKeyPair, groupIdHex: String, version: Int, flags: Int, moderadores: List<String>): Permisos {
        val c = cuerpoPermisos3(version, flags, moderadores)
        return Permisos(version, flags, moderadores, admin.sign(dominioPermisos3(groupIdHex, c)), v3 = true)
    }

    fun encodePermisos3(p: Permisos): ByteArray = cuerpoPermisos3(p.version, p.flags, p.moderadores) + p.firma

    fun decodePermisos3(cuerpo: ByteArray): Permisos {
        try {
            val buf = LectorBytes(cuerpo)
            val version = buf.getInt()
            if (version < 1) throw ListaInvalida("Version de permisos invalida")
            val flags = buf.getShort().toInt() and 0xFFFF
            // Unsigned 16-bit count; values above 1024 are refused before any moderator is read.
            val n = buf.getShort().toInt() and 0xFFFF
            if (n > MAX_MIEMBROS_PROTOCOLO_V3) throw ListaInvalida("Demasiados moderadores")
            val moderadores = (1..n).map { ByteArray(16).also { b -> buf.get(b) }.toHex() }
            val firma = ByteArray(FirmaHibrida.BYTES).also { buf.get(it) }
            if (buf.hasRemaining()) throw ListaInvalida("Sobran bytes en los permisos")
            return Permisos(version, flags, moderadores, firma, v3 = true)
        } catch (e: FaltanBytes) { throw ListaInvalida("Permisos truncados") }
    }

    /**
     * Uses the v3 permissions label; any failure returns false.
     */
    fun verificarPermisos3(p: Permisos, admin: PublicIdentity, groupIdHex: String): Boolean = try {
        admin.verify(dominioPermisos3(groupIdHex, cuerpoPermisos3(p.version, p.flags, p.moderadores)), p.firma)
    } catch (e: Exception) { false }

    /** SOLICITO: un byte con la máscara PIDE_* de lo que se pide. */
    fun encodeSolicito(que: Int): ByteArray = byteArrayOf(que.toByte())

    /**
     * A SOLICITO body must be exactly one byte; the mask comes back unsigned, with unknown bits
     * kept.
     */
    fun decodeSolicito(cuerpo: ByteArray): Int? =
        if (cuerpo.size == 1) cuerpo[0].toInt() and 0xFF else null

    // --- INVITACION_DE: peer_id del admin || identidad pública del admin || lista codificada ---

    fun encodeInvitacionDe(adminPeerIdHex: String, admin: PublicIdentity, listaBytes: ByteArray): ByteArray =
        hexToBytes(adminPeerIdHex, 16) + admin.bytes + listaBytes

    /**
     * Body layout: admin peer id at bytes 0..15, admin public identity at 16..2031, then the
     * encoded list. A body of 2032 bytes or fewer carries no list and is refused.
     */
    fun decodeInvitacionDe(cuerpo: ByteArray): InvitacionDe? {
        if (cuerpo.size <= 2032) return null
        val adminPeerId = cuerpo.copyOfRange(0, 16).toHex()
        // If the identity bytes fail to parse, the result is null instead of an exception.
        val admin = try { PublicIdentity.fromBytes(cuerpo.copyOfRange(16, 2032)) }
            catch (e: Exception) { return null }
        // The claimed admin peer id must equal the embedded identity's own peerId, so the body
        // cannot pair one id with a different identity.
        if (admin.peerId != adminPeerId) return null
        // The list bytes are returned undecoded; the caller decodes them with decodeListaDe and
        // verifies them against admin.
        return InvitacionDe(adminPeerId, admin, cuerpo.copyOfRange(2032, cuerpo.size))
    }

    /**
     * lista stays as raw bytes because this body records no v2 or v3 flag for it.
     */
    data class InvitacionDe(val adminPeerId: String, val admin: PublicIdentity, val lista: ByteArray)

}
