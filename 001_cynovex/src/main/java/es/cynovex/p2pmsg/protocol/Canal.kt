package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.comun.Base64Url
import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.FaltanBytes
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.aHex
import es.cynovex.p2pmsg.comun.latin1
import es.cynovex.p2pmsg.crypto.ClavePrivadaEd25519
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.MlDsa

/**
 * Canal de difusion: un libro de publicaciones encadenadas, firmadas por el dueno
 * (Ed25519 por post, ML-DSA en los sellos) y cifradas con la clave de lectura del canal.
 */
object Canal {
    const val VERSION: Byte = 2       // v2: cifrado de contenido + libro encadenado
    const val VERSION_INVITACION: Byte = 3  // v3: la invitacion lleva desde_seq

    private val MAGIA_INVITACION = "PCC".encodeToByteArray()
    private const val MAGIA_INVITACION_ASCII = "PCC"
    private val MAGIA_PETICION = "PCCF".encodeToByteArray()
    private val MAGIA_RESPUESTA = "PCCR".encodeToByteArray()

    const val POSTS_POR_EPOCA = 32    // publicaciones por epoca
    const val MAX_TEXTO_BYTES = 12 * 1024
    const val MAX_NOMBRE_BYTES = 64
    const val PETICION_BYTES = 64     // tamano fijo de la peticion
    // Tallas fijas de respuesta: se rellena hasta el primer cubo en que quepa.
    val BUCKETS_RESPUESTA = listOf(2048, 16384, 262144, 1048576)
    const val MAX_MEDIA_BYTES = 900 * 1024
    private val INFO_FIRMA = "privchat-canal-post-v2".encodeToByteArray()
    private val INFO_ID = "privchat-canal-id-v2".encodeToByteArray()
    private val INFO_ETAPA = "privchat-canal-etapa-v1".encodeToByteArray()
    const val MAX_ETAPAS_ADELANTE = 512
    // Primer byte de un cuerpo con media; le sigue uno de los tipos CUERPO_*.
    const val MAGIA_CUERPO: Byte = 0x01
    const val CUERPO_FOTO: Byte = 0x01
    const val CUERPO_VOZ: Byte = 0x02
    // Perfil del canal: el logo JPEG, o un byte de relleno para borrarlo.
    const val CUERPO_PERFIL: Byte = 0x03
    // Cabecera del canal: nombre, identidad y descripcion.
    const val CUERPO_CABECERA: Byte = 0x04
    val HASH_GENESIS = ByteArray(32)

    /** Clave de la etapa siguiente, derivada de la actual con HKDF. */
    fun derivarEtapa(clave: ByteArray): ByteArray {
        require(clave.size == 32) { "clave de etapa de 32 bytes" }
        // HKDF with an empty salt is one-way. Whoever holds a stage key can derive every later
        // stage, but never an earlier one.
        return CryptoPrimitives.hkdf(clave, ByteArray(0), INFO_ETAPA, 32)
    }

    class CanalInvalido(mensaje: String, causa: Throwable? = null) : Exception(mensaje, causa)

    /** Identidad publica de un canal: clave Ed25519 y clave ML-DSA. */
    data class IdentidadCanal(val ed25519: ByteArray, val mlDsa: ByteArray) {
        init {
            require(ed25519.size == 32) { "clave Ed25519 de canal de ${ed25519.size} bytes" }
            require(mlDsa.size == MlDsa.PUBLIC_KEY_BYTES) {
                "clave ML-DSA de canal de ${mlDsa.size} bytes" }
        }

        /** La identidad entera: Ed25519 seguida de ML-DSA. */
        val bytes: ByteArray get() = ed25519 + mlDsa

        /** SHA-256 de la identidad, calculado una sola vez. */
        val canalHash: ByteArray by lazy { sha256(INFO_ID + bytes) }
        val canalId: String get() = canalId(canalHash)

        // ByteArray no trae igualdad por contenido: se compara por los bytes.
        override fun equals(other: Any?) =
            other is IdentidadCanal && bytes.contentEquals(other.bytes)

        /**
         * This is consistent with equals: both use the concatenated identity bytes.
         */
        override fun hashCode() = bytes.contentHashCode()

        companion object {
            const val BYTES = 1984  // 32 + 1952
        }
    }

    /** Identificador corto del canal: los 16 primeros bytes del hash en hex. */
    fun canalId(canalHash: ByteArray): String {
        require(canalHash.size == 32) { "canal_hash de ${canalHash.size} bytes" }
        // 16 bytes produce a 32-character hex id.
        return canalHash.copyOfRange(0, 16).aHex()
    }

    /**
     * The AAD binds each ciphertext to its channel, so a record encrypted for another channel hash
     * fails to decrypt even under the same key.
     */
    private fun aad(canalHash: ByteArray): ByteArray = "privchat-canal-v2".encodeToByteArray() + canalHash

    /** Los bytes crudos de la invitacion (antes del Base64). */
    fun encodeInvitacionBytes(inv: Invitacion): ByteArray {
        require(inv.claveLectura.size == 32) { "clave de lectura de 32 bytes" }
        require(inv.canalHash.size == 32) { "hash de canal de 32 bytes" }
        require(inv.desdeSeq >= 0) { "desde_seq negativo" }
        val onion = inv.onion.encodeToByteArray()
        require(onion.size in 1..255) { "direccion del canal invalida" }
        // The name is cut to 64 bytes, not 64 characters.
        val nombre = inv.nombreSugerido.encodeToByteArray().take(MAX_NOMBRE_BYTES).toByteArray()
        // Example: a 62-byte onion and a 10-byte name give 3 + 1 + 1 + 62 + 32 + 32 + 4 + 1 + 10 =
        // 146 bytes.
        val buf = EscritorBytes(MAGIA_INVITACION.size + 1 + 1 + onion.size + 32 + 32 + 4 + 1 + nombre.size)
        buf.put(MAGIA_INVITACION)
        buf.put(VERSION_INVITACION)
        buf.put(onion.size.toByte())
        buf.put(onion)
        buf.put(inv.claveLectura)
        buf.put(inv.canalHash)
        buf.putInt(inv.desdeSeq)
        buf.put(nombre.size.toByte())
        buf.put(nombre)
        return buf.array()
    }

    /** Una invitacion a un canal. `desdeSeq` es la primera publicacion que se entrega. */
    data class Invitacion(
        val onion: String,
        val claveLectura: ByteArray,
        val canalHash: ByteArray,
        val nombreSugerido: String,
        val desdeSeq: Int = 0,
    ) {
        val canalId: String get() = canalId(canalHash)
    }

    /** Exportar el invite a texto Base64 URL-safe. */
    fun encodeInvitacion(inv: Invitacion): String = Base64Url.codificar(encodeInvitacionBytes(inv))

    /** ¿Parece una invitacion de canal, cruda o en Base64? */
    fun pareceInvitacion(texto: String): Boolean {
        val t = texto.trim()
        // "UEND" is the Base64 form of the three bytes "PCC", so every encoded invitation starts
        // with it.
        return t.startsWith("PCC") || t.startsWith("UEND")
    }

    /** Pasa una invitacion cruda a Base64 para poder pegarla; otro texto se devuelve recortado. */
    fun asPastableText(raw: String): String {
        val limpio = raw.trim()
        if (!limpio.startsWith(MAGIA_INVITACION_ASCII)) return limpio
        return Base64Url.codificar(limpio.latin1())
    }

    /**
     * Descodificar el invite. Acepta el texto crudo que empieza por "PCC" o su forma
     * Base64 URL-safe.
     */
    fun decodeInvitacion(texto: String): Invitacion {
        val t = texto.trim()
        val bytes = try {
            // Raw text is read as Latin-1 so that each character becomes exactly one byte.
            if (t.startsWith("PCC")) t.latin1() else Base64Url.descodificar(t)
        } catch (e: Exception) { throw CanalInvalido("Eso no es una invitacion de canal", e) }

        return try {
            val buf = LectorBytes(bytes)
            val magic = ByteArray(MAGIA_INVITACION.size)
            buf.get(magic)
            if (!magic.contentEquals(MAGIA_INVITACION)) throw CanalInvalido("Eso no es una invitacion de canal")

            when (val v = buf.get()) {
                // Both 0x01 and VERSION (2) are older invitation formats. They are rejected with
                // their own message, not as unknown versions.
                0x01.toByte(), VERSION -> throw CanalInvalido(
                    "Invitacion de canal de PrivChat 1.x: ese canal ya no existe con esa clave")
                VERSION_INVITACION -> { /* seguimos */ }
                else -> throw CanalInvalido("Version de canal no soportada: $v")
            }

            val onionLen = buf.get().toInt() and 0xFF
            val onion = ByteArray(onionLen); buf.get(onion)
            val clave = ByteArray(32); buf.get(clave)
            val hash = ByteArray(32); buf.get(hash)
            val desdeSeq = buf.getInt()
            if (desdeSeq < 0) throw CanalInvalido("desde_seq invalido en la invitacion")
            val nick = ByteArray(buf.get().toInt() and 0xFF); buf.get(nick)
            // The invitation must be consumed exactly, with no trailing bytes.
            if (buf.hasRemaining()) throw CanalInvalido("Sobran bytes en la invitacion del canal")

            val direccion = onion.decodeToString()
            if (!direccion.endsWith(".onion")) throw CanalInvalido("La direccion del canal no es un onion")

            Invitacion(direccion, clave, hash, nick.decodeToString(), desdeSeq)
        } catch (e: CanalInvalido) { throw e }
        catch (e: FaltanBytes) { throw CanalInvalido("La invitacion del canal esta incompleta", e) }
        catch (e: Exception) { throw CanalInvalido("La invitacion del canal esta mal formada", e) }
    }

    private fun tipoConocido(tipo: Byte): Boolean =
        tipo == CUERPO_FOTO || tipo == CUERPO_VOZ || tipo == CUERPO_PERFIL || tipo == CUERPO_CABECERA

    /** El cuerpo de un post con media: [0x01][tipo][longitud del pie (2)][pie][media]. */
    fun encodeCuerpoMedia(tipo: Byte, pie: String, media: ByteArray): ByteArray {
        require(tipoConocido(tipo)) { "Tipo de cuerpo desconocido" }
        require(media.isNotEmpty() && media.size <= MAX_MEDIA_BYTES) { "Media fuera de limites" }
        val pieBytes = pie.encodeToByteArray()
        require(pieBytes.size <= MAX_TEXTO_BYTES) { "Pie demasiado largo" }
        val buf = EscritorBytes(1 + 1 + 2 + pieBytes.size + media.size)
        // MAX_TEXTO_BYTES (12288) fits in a signed short, and the decoder reads the length back as
        // unsigned.
        buf.put(MAGIA_CUERPO); buf.put(tipo); buf.putShort(pieBytes.size.toShort())
        buf.put(pieBytes); buf.put(media)
        return buf.array()
    }

    /** Parsear un cuerpo con media. Null si es un cuerpo de texto. Si pretende ser media y
     *  esta mal formado, lanza. */
    fun decodeCuerpoMedia(cuerpo: ByteArray): CuerpoMedia? {
        // Any body whose first byte is 0x01 is parsed as media. An empty body counts as text.
        if (cuerpo.isEmpty() || cuerpo[0] != MAGIA_CUERPO) return null   // texto plano
        try {
            val buf = LectorBytes(cuerpo)
            buf.get()                                   // MAGIA_CUERPO
            val tipo = buf.get()
            if (!tipoConocido(tipo)) throw CanalInvalido("Tipo de cuerpo desconocido: $tipo")
            val pieLen = buf.getShort().toInt() and 0xFFFF
            // Checking against remaining() rejects an oversized caption before any read, so an
            // overlong length raises CanalInvalido, not FaltanBytes.
            if (pieLen > MAX_TEXTO_BYTES || pieLen > buf.remaining()) throw CanalInvalido("Pie con longitud invalida")
            val pieBytes = ByteArray(pieLen); buf.get(pieBytes)
            if (!buf.hasRemaining()) throw CanalInvalido("Cuerpo multimedia sin media")
            val media = ByteArray(buf.remaining()); buf.get(media)
            return CuerpoMedia(tipo, pieBytes.decodeToString(), media)
        } catch (e: FaltanBytes) {
            throw CanalInvalido("Cuerpo multimedia truncado", e)
        }
    }

    class CuerpoMedia(val tipo: Byte, val pie: String, val media: ByteArray)

    /* --- Perfil del canal --- */

    /** El cuerpo del post de perfil: tipo CUERPO_PERFIL, pie vacio y el logo JPEG. Sin logo
     *  (borrado) se envia un unico byte de relleno, porque la media no puede ir vacia. */
    fun encodeCuerpoPerfil(jpeg: ByteArray?): ByteArray =
        encodeCuerpoMedia(CUERPO_PERFIL, "", jpeg ?: ByteArray(1))

    /** ¿Es un post de perfil? */
    fun esCuerpoPerfil(cuerpo: ByteArray): Boolean =
        cuerpo.size >= 2 && cuerpo[0] == MAGIA_CUERPO && cuerpo[1] == CUERPO_PERFIL

    /** El perfil de un post, o null si no es de perfil. */
    fun decodeCuerpoPerfil(cuerpo: ByteArray): FotoCanal? {
        if (!esCuerpoPerfil(cuerpo)) return null
        val media = try {
            decodeCuerpoMedia(cuerpo)?.media
        } catch (_: CanalInvalido) {
            null
        }
        // foto null = perfil borrado: el byte de relleno o una talla fuera de rango.
        val foto = media?.takeIf { it.size in 17..12000 }
        return FotoCanal(foto)
    }

    /** El perfil del canal leido de un post; [foto] null = perfil borrado. */
    class FotoCanal(val foto: ByteArray?)

    /* --- Cabecera del canal (CUERPO_CABECERA) ---
     * [longitud del nombre][nombre][identidad][descripcion] */

    data class Cabecera(val nombre: String, val descripcion: String, val identidad: IdentidadCanal)

    fun encodeCabecera(nombre: String, descripcion: String, identidad: IdentidadCanal): ByteArray {
        val n = nombre.encodeToByteArray()
        require(n.size in 1..MAX_NOMBRE_BYTES) { "nombre de canal invalido" }
        /**
         * The description is cut to 512 bytes. Example: a 10-byte name and a 100-byte description
         * give 1 + 10 + 1984 + 100 = 2095 bytes of media.
         */
        val d = descripcion.encodeToByteArray().take(512).toByteArray()
        val buf = EscritorBytes(1 + n.size + IdentidadCanal.BYTES + d.size)
        buf.put(n.size.toByte()); buf.put(n); buf.put(identidad.bytes); buf.put(d)
        return buf.array()
    }

    fun decodeCabecera(media: ByteArray): Cabecera {
        try {
            val buf = LectorBytes(media)
            val n = ByteArray(buf.get().toInt() and 0xFF); buf.get(n)
            val ed = ByteArray(32); buf.get(ed)
            val pq = ByteArray(MlDsa.PUBLIC_KEY_BYTES); buf.get(pq)
            // The description is everything after the identity, so it is the only field with no
            // stored length.
            val d = ByteArray(buf.remaining()); buf.get(d)
            return Cabecera(n.decodeToString(), d.decodeToString(), IdentidadCanal(ed, pq))
        } catch (e: FaltanBytes) {
            throw CanalInvalido("Cabecera de canal truncada", e)
        } catch (e: IllegalArgumentException) {
            throw CanalInvalido("Cabecera de canal con claves invalidas", e)
        }
    }

    /** Un post de cabecera (va solo, sin pie). */
    fun encodeCuerpoCabecera(nombre: String, descripcion: String, identidad: IdentidadCanal): ByteArray =
        encodeCuerpoMedia(CUERPO_CABECERA, "", encodeCabecera(nombre, descripcion, identidad))

    /** ¿Es un post de cabecera? */
    fun esCuerpoCabecera(cuerpo: ByteArray): Boolean =
        cuerpo.size >= 2 && cuerpo[0] == MAGIA_CUERPO && cuerpo[1] == CUERPO_CABECERA

    /** La cabecera de un post, o null si no es de cabecera o esta mal formada. */
    fun cabeceraDe(cuerpo: ByteArray): Cabecera? {
        if (!esCuerpoCabecera(cuerpo)) return null
        // Any malformed header body yields null instead of throwing.
        val media = try { decodeCuerpoMedia(cuerpo)?.media } catch (_: CanalInvalido) { return null }
            ?: return null
        return try {
            decodeCabecera(media)
        } catch (_: CanalInvalido) {
            null
        }
    }

    /* --- Publicaciones --- */

    /**
     * Un post encadenado y firmado. [hashAnterior] ata este post al inmediatamente anterior,
     * asi que borrar, insertar o reordenar un post rompe la cadena de los que vienen despues.
     */
    data class Post(
        val seq: Int,
        val fechaSegundos: Long,
        val hashAnterior: ByteArray,
        val cuerpo: ByteArray,
        val hash: ByteArray,
        val firma: ByteArray,
        // Firma ML-DSA del post; vacia en los posts abiertos desde el libro.
        val firmaPq: ByteArray = ByteArray(0),
    ) {
        val claro: ByteArray get() = claroDe(seq, fechaSegundos, hashAnterior, cuerpo)
    }

    /** Lo que se firma: seq, fecha, hash anterior y cuerpo, sin la firma ni el hash propio. */
    private fun claroDe(seq: Int, fechaSegundos: Long, hashAnterior: ByteArray, cuerpo: ByteArray): ByteArray =
        EscritorBytes(4 + 8 + 32 + cuerpo.size).putInt(seq).putLong(fechaSegundos).put(hashAnterior).put(cuerpo).array()

    /** Mensaje firmado: dominio, hash del canal y el claro del post. */
    private fun mensajeFirmado(canalHash: ByteArray, claro: ByteArray) = INFO_FIRMA + canalHash + claro

    /** Firmar una publicacion con Ed25519 y ML-DSA. */
    fun firmarPost(
        privadaEd25519: ClavePrivadaEd25519,
        semillaMlDsa: ByteArray,
        identidad: IdentidadCanal,
        seq: Int,
        fechaSegundos: Long,
        hashAnterior: ByteArray,
        cuerpo: ByteArray,
    ): Post {
        // Un cuerpo con media admite la media, el pie y su cabecera de 4 bytes.
        val tope = if (cuerpo.isNotEmpty() && cuerpo[0] == MAGIA_CUERPO) MAX_MEDIA_BYTES + MAX_TEXTO_BYTES + 4 else MAX_TEXTO_BYTES
        require(cuerpo.size <= tope) { "publicacion demasiado larga" }
        require(hashAnterior.size == 32) { "hash anterior de 32 bytes" }
        // Rounding happens before signing, so the stored date and the signed date are always
        // equal. Example: 125 s becomes 120 s.
        val fecha = fechaSegundos / 60 * 60  // la fecha se redondea al minuto
        val claro = claroDe(seq, fecha, hashAnterior, cuerpo)
        val firmado = mensajeFirmado(identidad.canalHash, claro)
        val firmaEd = CryptoPrimitives.sign(privadaEd25519, firmado)
        val firmaPq = MlDsa.firmar(semillaMlDsa, firmado)
        // The post hash covers the plaintext and the Ed25519 signature only. The ML-DSA signature
        // travels separately in seals.
        return Post(seq, fecha, hashAnterior, cuerpo, sha256(claro + firmaEd), firmaEd, firmaPq)
    }

    /** Cifra el post (claro + firma Ed25519) con la clave de lectura. */
    fun cifrarPost(claveLectura: ByteArray, canalHash: ByteArray, post: Post): ByteArray {
        // The signature length is fixed at 64 bytes, because abrirPost splits the signature off as
        // the last 64 bytes of the record.
        require(post.firma.size == 64) { "firma Ed25519 de 64 bytes" }
        return CryptoPrimitives.aeadEncrypt(claveLectura, aad(canalHash), post.claro + post.firma)
    }

    /** Descifra un registro del libro sin verificar su firma. */
    fun abrirPost(claveLectura: ByteArray, canalHash: ByteArray, cifrado: ByteArray): Post {
        val registro = try {
            CryptoPrimitives.aeadDecrypt(claveLectura, aad(canalHash), cifrado)
        } catch (e: Exception) {
            throw CanalInvalido("El registro no descifra con la clave del canal", e)
        }
        // seq(4) + fecha(8) + hash_anterior(32) + firma(64)
        if (registro.size < 4 + 8 + 32 + 64) throw CanalInvalido("Registro de canal truncado")
        val claro = registro.copyOfRange(0, registro.size - 64)
        val firma = registro.copyOfRange(registro.size - 64, registro.size)
        val buf = LectorBytes(claro)
        val seq = buf.getInt()
        val fecha = buf.getLong()
        val hashAnterior = ByteArray(32); buf.get(hashAnterior)
        val cuerpo = ByteArray(buf.remaining()); buf.get(cuerpo)
        if (seq < 0) throw CanalInvalido("Secuencia negativa")
        // The hash is computed exactly as in firmarPost so it can be compared with the next post's
        // hashAnterior. firmaPq stays empty, and the signature is unchecked until verificarPost is
        // called.
        return Post(seq, fecha, hashAnterior, cuerpo, sha256(claro + firma), firma)
    }

    /** Comprueba la firma Ed25519 del post contra la identidad del canal. */
    fun verificarPost(identidad: IdentidadCanal, post: Post): Boolean = try {
        val clavePublica = CryptoPrimitives.rawToEd25519PublicKey(identidad.ed25519)
        CryptoPrimitives.verify(clavePublica, mensajeFirmado(identidad.canalHash, post.claro), post.firma)
    } catch (e: Exception) {
        false
    }

    /* --- Sellos: firma ML-DSA de un post, cifrada con la clave de etapa --- */

    fun cifrarSello(claveEtapa: ByteArray, canalHash: ByteArray, seq: Int, firmaPq: ByteArray): ByteArray {
        require(firmaPq.size == MlDsa.SIGNATURE_BYTES) { "firma ML-DSA de ${firmaPq.size} bytes" }
        // The plaintext is 3313 bytes. The seq ties the seal to its post, and the seal is
        // encrypted with the stage key, not the read key.
        val claro = EscritorBytes(4 + MlDsa.SIGNATURE_BYTES).putInt(seq).put(firmaPq).array()
        return CryptoPrimitives.aeadEncrypt(claveEtapa, aad(canalHash), claro)
    }

    data class Sello(val seq: Int, val firmaPq: ByteArray)

    fun abrirSello(claveEtapa: ByteArray, canalHash: ByteArray, cifrado: ByteArray): Sello {
        val claro = try {
            CryptoPrimitives.aeadDecrypt(claveEtapa, aad(canalHash), cifrado)
        } catch (e: Exception) {
            throw CanalInvalido("El sello no descifra con la clave del canal", e)
        }
        /**
         * Only the exact size is accepted, so the seq and the signature are read without any
         * further length checks.
         */
        if (claro.size != 4 + MlDsa.SIGNATURE_BYTES) throw CanalInvalido("Sello con talla invalida")
        val buf = LectorBytes(claro)
        val seq = buf.getInt()
        if (seq < 0) throw CanalInvalido("Sello con secuencia negativa")
        val firmaPq = ByteArray(MlDsa.SIGNATURE_BYTES); buf.get(firmaPq)
        return Sello(seq, firmaPq)
    }

    /** Comprueba la firma ML-DSA de un post contra la identidad del canal. */
    fun verificarSello(identidad: IdentidadCanal, post: Post, firmaPq: ByteArray): Boolean =
        MlDsa.verificar(identidad.mlDsa, mensajeFirmado(identidad.canalHash, post.claro), firmaPq)

    /* --- Peticion y respuesta del libro --- */

    /** Peticion de tamano fijo: magia, version, epoca desde la que se pide y relleno aleatorio. */
    fun encodePeticion(epocaDesde: Int): ByteArray {
        val buf = EscritorBytes(PETICION_BYTES)
        buf.put(MAGIA_PETICION)
        buf.put(VERSION)
        buf.putInt(epocaDesde)
        // The header is 4 + 1 + 4 = 9 bytes, so 55 random bytes fill the rest and every request
        // has the same size.
        buf.put(CryptoPrimitives.randomBytes(PETICION_BYTES - buf.position()))
        return buf.array()
    }

    /** La epoca pedida, o null si no es una peticion valida. */
    fun decodePeticion(bytes: ByteArray): Int? {
        if (bytes.size != PETICION_BYTES) return null
        if (!bytes.copyOfRange(0, 4).contentEquals(MAGIA_PETICION)) return null
        if (bytes[4] != VERSION) return null
        // The epoch is read from bytes 5 to 8. Negative values are rejected as invalid requests.
        val epoca = LectorBytes(bytes, 5, 4).getInt()
        return if (epoca >= 0) epoca else null
    }

    /**
     * Respuesta con los registros que caben en el mayor cubo, el sello del ultimo incluido
     * y relleno aleatorio hasta el primer cubo en que quepa todo.
     */
    fun encodeRespuesta(epocaActual: Int, registros: List<RegistroServible>): ByteArray {
        // The size estimate charges the first record's seal, but the seal actually written belongs
        // to the last record that fits. With no records, only the 15-byte header is counted, and
        // an empty seal is written.
        val selloBytes = registros.firstOrNull()?.selloCifrado?.size ?: 0
        // magia(4) + version(1) + epoca(4) + cuantos(2) + longitud del sello(4)
        var talla = 15 + (if (registros.isEmpty()) 0 else selloBytes)
        val caben = ArrayList<RegistroServible>()
        for (r in registros) {
            // The loop stops at the first record that would overflow the largest bucket. Later,
            // smaller records are not tried, so the records sent always form a prefix of the list.
            if (talla + 4 + r.cifrado.size > BUCKETS_RESPUESTA.last()) break
            talla += 4 + r.cifrado.size
            caben.add(r)
        }
        val sello = caben.lastOrNull()?.selloCifrado ?: ByteArray(0)
        // Example: a 500-byte seal plus one 1000-byte record gives 15 + 500 + 4 + 1000 = 1519
        // bytes, which goes in the 2048 bucket. The remaining space is filled with random bytes.
        val bucket = BUCKETS_RESPUESTA.first { it >= talla }
        val buf = EscritorBytes(bucket)
        buf.put(MAGIA_RESPUESTA)
        buf.put(VERSION)
        buf.putInt(epocaActual)
        // The count is written as a short, and decodeRespuesta reads it back as unsigned 16 bits.
        buf.putShort(caben.size.toShort())
        for (r in caben) {
            buf.putInt(r.cifrado.size)
            buf.put(r.cifrado)
        }
        buf.putInt(sello.size)
        buf.put(sello)
        buf.put(CryptoPrimitives.randomBytes(buf.remaining()))
        return buf.array()
    }

    fun decodeRespuesta(bytes: ByteArray): Respuesta {
        try {
            if (bytes.size < 15) throw CanalInvalido("Respuesta de canal truncada")
            val buf = LectorBytes(bytes)
            val magia = ByteArray(4); buf.get(magia)
            if (!magia.contentEquals(MAGIA_RESPUESTA)) throw CanalInvalido("Eso no es una respuesta de canal")
            if (buf.get() != VERSION) throw CanalInvalido("Version de respuesta no soportada")
            val epoca = buf.getInt()
            val n = buf.getShort().toInt() and 0xFFFF
            val registros = ArrayList<ByteArray>()
            repeat(n) {
                val len = buf.getInt()
                // Zero-length records are rejected. Each length is checked against the bytes left
                // before reading.
                if (len <= 0 || len > buf.remaining()) throw CanalInvalido("Registro con longitud invalida")
                val r = ByteArray(len); buf.get(r)
                registros.add(r)
            }
            val lenSello = buf.getInt()
            if (lenSello < 0 || lenSello > buf.remaining()) throw CanalInvalido("Sello con longitud invalida")
            // A seal length of 0 means no seal. Whatever follows the seal is padding and is
            // ignored.
            val sello = if (lenSello == 0) null else ByteArray(lenSello).also { buf.get(it) }
            if (registros.isNotEmpty() && sello == null) throw CanalInvalido("Respuesta con registros y sin sello")
            return Respuesta(epoca, registros, sello)
        } catch (e: CanalInvalido) {
            throw e
        } catch (e: FaltanBytes) {
            throw CanalInvalido("Respuesta de canal truncada", e)
        }
    }

    /** Un registro cifrado del libro junto con el sello cifrado de su etapa. */
    data class RegistroServible(val cifrado: ByteArray, val selloCifrado: ByteArray)

    data class Respuesta(val epocaActual: Int, val registros: List<ByteArray>, val sello: ByteArray?)

    /**
     * Seq 0 to 31 map to epoch 0, and seq 32 starts epoch 1.
     */
    fun epocaDe(seq: Int): Int = seq / POSTS_POR_EPOCA

    private fun sha256(data: ByteArray): ByteArray = es.cynovex.p2pmsg.comun.sha256(data)
}
