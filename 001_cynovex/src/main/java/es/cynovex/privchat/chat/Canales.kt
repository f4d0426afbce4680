package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.comun.conjuntoConcurrente
import es.cynovex.p2pmsg.comun.escribirBytes
import es.cynovex.p2pmsg.comun.leerBytes
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.MlDsa
import es.cynovex.p2pmsg.protocol.Canal
import es.cynovex.p2pmsg.storage.ContentVault
import es.cynovex.p2pmsg.storage.SecureDelete
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.transport.TransporteCanales
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val TAG = "Canales"

/**
 * These are the UTF-8 bytes of a four-character ASCII tag, built once.
 */
private val MAGIA_MATERIAL: ByteArray = "PCCM".encodeToByteArray()

private const val VERSION_MATERIAL: Byte = 2

/**
 * Canales: la parte de la app que conecta el protocolo (`Canal`) con el
 * almacén cifrado y la red.
 *
 * Dos lados:
 *
 * - **Propios.** El material de cada canal (semilla, clave de lectura,
 *   claves Ed25519 y ML-DSA, etapa raíz) se guarda en `<canalId>.bin`,
 *   cifrado con la `contentKey`. El `SecureStorage` guarda los posts y el
 *   onion servido.
 * - **Suscripciones.** La invitación trae onion, hash del canal y clave de
 *   lectura; cada sondeo descifra, verifica e importa los posts nuevos.
 *
 * El sondeo es todo-o-nada por lote: si el sello ML-DSA no verifica, se
 * descarta la respuesta entera.
 */
class Canales(
    private val dirCanales: File,
    private val storage: SecureStorage,
    private val tor: TransporteCanales?,
    @Volatile private var contentKey: ByteArray,
) {
    private val _state = MutableStateFlow(CanalesState())
    val state: StateFlow<CanalesState> = _state.asStateFlow()

    /** Canales que no respondieron en el último sondeo (solo en memoria). */
    private val inalcanzables = conjuntoConcurrente<String>()

    /**
     * Suscripciones cuya cadena se rompió en el último sondeo: quedan a la
     * espera de que el usuario acepte el recorte (`aceptarRecorte`). Solo en
     * memoria.
     */
    private val recortados = conjuntoConcurrente<String>()

    /** Sustituye la clave con la que se cifra y descifra el material de los canales. */
    fun actualizarContentKey(nueva: ByteArray) {
        // Material files are encrypted or decrypted with whichever key is current at that call.
        contentKey = nueva
    }

    // --- Clave de etapa ------------------------------------------------------
    // Clave de lectura de la etapa pedida (nunca anterior a la etapa raíz del
    // material), derivada hacia delante desde la raíz. [memo] guarda las
    // claves ya derivadas.
    private fun claveDeEtapa(material: Material, etapa: Int, memo: MutableMap<Int, ByteArray>? = null): ByteArray {
        // Stages below the root clamp to the root. With etapaRaiz 3, asking for stage 1 returns
        // claveLectura, and stage 5 derives twice.
        val objetivo = maxOf(etapa, material.etapaRaiz)
        memo?.get(objetivo)?.let { return it }
        var k = material.claveLectura
        var etapa = material.etapaRaiz
        while (etapa < objetivo) {
            k = Canal.derivarEtapa(k)
            etapa++
            memo?.put(etapa, k)
        }
        // The root key is cached as well, so later lookups of the root or of earlier stages hit
        // the memo.
        memo?.put(material.etapaRaiz, material.claveLectura)
        return k
    }

    // --- Material persistido del canal propio -------------------------------

    /** Lo que se persiste (cifrado con la `contentKey`) por canal propio:
     *  todo lo necesario para firmar en local (clave privada Ed25519 en
     *  PKCS#8 y semilla ML-DSA) y la semilla del servicio onion. */
    private class Material(
        val seed: ByteArray,
        /** La clave de lectura de la etapa raíz; las de etapas posteriores
         *  se derivan de ella. */
        val claveLectura: ByteArray,
        val ed25519Pub: ByteArray,
        val ed25519Pkcs8: ByteArray,
        val mlDsaPub: ByteArray,
        val mlDsaSemilla: ByteArray,
        /** La etapa a la que corresponde [claveLectura]. */
        val etapaRaiz: Int = 0,
    ) {
        val identidad get() = Canal.IdentidadCanal(ed25519Pub, mlDsaPub)
    }

    private fun materialNuevo(): Material {
        val kp = CryptoPrimitives.generateEd25519()
        val pq = MlDsa.generar()
        return Material(
            seed = CryptoPrimitives.randomBytes(32),
            claveLectura = CryptoPrimitives.randomBytes(32),
            ed25519Pub = kp.publicKeyRaw,
            ed25519Pkcs8 = CryptoPrimitives.ed25519PrivateToPkcs8(kp.jcaPrivate),
            mlDsaPub = pq.publica,
            mlDsaSemilla = pq.semilla,
        )
    }

    /** Firma una publicación con el material del canal propio (firma Ed25519
     *  y sello ML-DSA). */
    private fun firmar(
        material: Material,
        seq: Int,
        fechaSegundos: Long,
        hashAnterior: ByteArray,
        cuerpo: ByteArray,
    ): Canal.Post = Canal.firmarPost(
        CryptoPrimitives.ed25519PrivateFromPkcs8(material.ed25519Pkcs8),
        material.mlDsaSemilla,
        material.identidad,
        seq,
        fechaSegundos,
        hashAnterior,
        cuerpo,
    )

    // --- Canal propio: crear y publicar -------------------------------------

    fun crearCanal(nombre: String, descripcion: String): String {
        val nombreLimpio = nombre.trim()
        require(nombreLimpio.isNotEmpty()) { "El canal necesita un nombre" }
        // The limit is 64 UTF-8 bytes, not characters; 32 two-byte characters already reach it.
        require(nombreLimpio.encodeToByteArray().size <= Canal.MAX_NOMBRE_BYTES) { "Nombre demasiado largo" }
        val material = materialNuevo()
        val canalId = material.identidad.canalId
        // Material is saved before the storage row and the genesis post, so the channel can be
        // signed for as soon as it exists.
        guardarMaterial(canalId, material)
        storage.crearCanalPropio(canalId, nombreLimpio, descripcion.trim())
        // Post génesis: la cabecera firmada, encadenada a `HASH_GENESIS`.
        val genesis = firmar(
            material, 0, ahoraMs() / 1000, Canal.HASH_GENESIS,
            Canal.encodeCuerpoCabecera(nombreLimpio, descripcion.trim(), material.identidad),
        )
        storage.appendPublicacion(
            canalId, genesis.seq, genesis.fechaSegundos, genesis.hash, genesis.hashAnterior,
            genesis.cuerpo, genesis.firma, firmaPq = genesis.firmaPq,
        )
        // Without a transport no onion is stored, and invitacionDe returns null for this channel.
        publicarServicio(canalId, material)
        refresh()
        return canalId
    }

    fun publicar(canalId: String, texto: String) {
        // Blank text is ignored silently; other text is trimmed before publishing.
        if (texto.isBlank()) return
        publicarCuerpo(canalId, texto.trim().encodeToByteArray())
    }

    /** Publica una foto ya comprimida a JPEG. */
    fun publicarFoto(canalId: String, jpeg: ByteArray, pie: String) {
        // Media type 1 marks a photo; publicarVoz uses 2.
        publicarCuerpo(canalId, Canal.encodeCuerpoMedia(Canal.CUERPO_FOTO, pie.trim(), jpeg))
    }

    /** Publica una nota de voz (AAC en ADTS). */
    fun publicarVoz(canalId: String, adts: ByteArray, pie: String) {
        publicarCuerpo(canalId, Canal.encodeCuerpoMedia(Canal.CUERPO_VOZ, pie.trim(), adts))
    }

    /**
     * El núcleo compartido de toda publicación: último post guardado,
     * siguiente número, firma con el material persistido. Devuelve el seq
     * publicado, o null si no hay material o publicaciones del canal. La
     * etapa vigente etiqueta el post.
     */
    private fun publicarCuerpo(canalId: String, cuerpo: ByteArray): Int? {
        val material = cargarMaterial(canalId) ?: return null
        // With no channel row, the post is tagged stage 0.
        val etapa = storage.listCanalesPropios().firstOrNull { it.canalId == canalId }?.etapa ?: 0
        return publicarCuerpo(canalId, material, cuerpo, etapa, tocarUi = true)
    }

    private fun publicarCuerpo(canalId: String, material: Material, cuerpo: ByteArray, etapa: Int, tocarUi: Boolean): Int? {
        // A channel without any stored post, not even the genesis post at seq 0, cannot publish.
        // The next post takes seq last + 1 and links to that post's hash.
        val (seqAnterior, hashAnterior) = storage.ultimaPublicacion(canalId) ?: return null
        // Milliseconds are truncated to whole seconds.
        val post = firmar(material, seqAnterior + 1, ahoraMs() / 1000, hashAnterior, cuerpo)
        storage.appendPublicacion(
            canalId, post.seq, post.fechaSegundos, post.hash, post.hashAnterior,
            post.cuerpo, post.firma, etapa, post.firmaPq,
        )
        if (tocarUi) refresh()
        return post.seq
    }

    /** Pasa el canal a la etapa siguiente (misma clave raíz) y vuelve a
     *  publicar la cabecera y la foto en ella. */
    fun empezarEtapa(canalId: String): Boolean {
        val canal = storage.listCanalesPropios().firstOrNull { it.canalId == canalId } ?: return false
        val material = cargarMaterial(canalId) ?: return false
        val nueva = canal.etapa + 1
        val tope = canal.seqActual
        // Unlike cortarCanal, the existing corteSeq is kept, so served history is not shortened.
        storage.setEtapaCanal(canalId, nueva, tope, canal.corteSeq)
        republicarIdentidad(canalId, material, canal, nueva)
        refresh()
        return true
    }

    /** Pasa a una etapa nueva con una clave de lectura nueva y corta la
     *  historia servida en el seq actual. */
    fun cortarCanal(canalId: String): Boolean {
        val canal = storage.listCanalesPropios().firstOrNull { it.canalId == canalId } ?: return false
        val viejo = cargarMaterial(canalId) ?: return false
        val etapa = canal.etapa + 1
        val corte = canal.seqActual
        // La nueva raíz queda en `etapa`: las claves se derivan desde ella.
        val nuevo = Material(
            seed = viejo.seed,
            claveLectura = CryptoPrimitives.randomBytes(32),
            ed25519Pub = viejo.ed25519Pub,
            ed25519Pkcs8 = viejo.ed25519Pkcs8,
            mlDsaPub = viejo.mlDsaPub,
            mlDsaSemilla = viejo.mlDsaSemilla,
            etapaRaiz = etapa,
        )
        // The new material is saved before the stage changes, so a request served after
        // setEtapaCanal finds the new root already at that stage.
        guardarMaterial(canalId, nuevo)
        // The same seq is passed as both stage start and cut, so served history starts at the
        // current seq.
        storage.setEtapaCanal(canalId, etapa, corte, corte)
        republicarIdentidad(canalId, nuevo, canal, etapa)
        refresh()
        return true
    }

    /**
     * Renombra el canal propio: publica una cabecera nueva firmada con el
     * material guardado, en el mismo canal-id, y actualiza los metadatos
     * locales.
     */
    fun renombrarCanal(canalId: String, nombre: String, descripcion: String): Boolean {
        val nombreLimpio = nombre.trim()
        // Invalid names return false here instead of throwing as crearCanal does.
        if (nombreLimpio.isEmpty() || nombreLimpio.encodeToByteArray().size > Canal.MAX_NOMBRE_BYTES) return false
        val canal = storage.listCanalesPropios().firstOrNull { it.canalId == canalId } ?: return false
        val material = cargarMaterial(canalId) ?: return false
        publicarCuerpo(
            canalId, material,
            Canal.encodeCuerpoCabecera(nombreLimpio, descripcion.trim(), material.identidad),
            canal.etapa, tocarUi = false,
        )
        storage.renombrarCanalPropio(canalId, nombreLimpio, descripcion.trim())
        refresh()
        return true
    }

    /** Vuelve a publicar, en la etapa indicada, la cabecera y la foto del
     *  canal. */
    private fun republicarIdentidad(canalId: String, material: Material, canal: SecureStorage.CanalPropio, etapa: Int) {
        publicarCuerpo(
            canalId, material, Canal.encodeCuerpoCabecera(canal.nombre, canal.descripcion, material.identidad),
            etapa, tocarUi = false,
        )
        // La foto del canal es un post de perfil; su seq queda en los
        // metadatos locales.
        canal.foto?.let { foto ->
            publicarCuerpo(
                canalId, material, Canal.encodeCuerpoPerfil(foto), etapa, tocarUi = false,
            )?.let { storage.setCanalPropioFoto(canalId, foto, it) }
        }
    }

    /** Pone o quita la foto del canal (un post de perfil más en la cadena). */
    fun setFotoCanal(canalId: String, jpeg: ByteArray?) {
        publicarCuerpo(canalId, Canal.encodeCuerpoPerfil(jpeg))?.let { seq ->
            storage.setCanalPropioFoto(canalId, jpeg, seq)
            refresh()
        }
    }

    /**
     * Deja la historia en los últimos [conservar] mensajes y vuelve a
     * publicar la cabecera (y la foto, si su post quedó fuera del recorte).
     */
    fun recortarHistoria(canalId: String, conservar: Int) {
        val (ultimoSeq, _) = storage.ultimaPublicacion(canalId) ?: return
        // For example, ultimoSeq 100 and conservar 20 give desde 81. With conservar of 100 or
        // more, desde is at most 1 and nothing is cut.
        val desde = ultimoSeq - conservar + 1
        if (desde <= 1) return // ya entra todo: recortar no tiene sentido
        storage.recortarPublicaciones(canalId, desde)
        val canal = storage.listCanalesPropios().firstOrNull { it.canalId == canalId }
        val material = cargarMaterial(canalId)
        if (canal != null && material != null) {
            publicarCuerpo(
                canalId, material, Canal.encodeCuerpoCabecera(canal.nombre, canal.descripcion, material.identidad),
                canal.etapa, tocarUi = false,
            )
            // Si el post de la foto quedó antes del corte, se vuelve a publicar.
            if (canal.foto != null && canal.fotoSeq < desde) setFotoCanal(canalId, canal.foto)
        }
        refresh()
    }

    /** La invitación del canal propio, o null si aún no tiene onion. */
    fun invitacionDe(canalId: String): Canal.Invitacion? {
        val canal = storage.listCanalesPropios().firstOrNull { it.canalId == canalId } ?: return null
        val onion = canal.onion ?: return null
        val material = cargarMaterial(canalId) ?: return null
        // La invitación lleva la clave de la etapa vigente y el seq en que empezó.
        return Canal.Invitacion(onion, claveDeEtapa(material, canal.etapa), material.identidad.canalHash, canal.nombre, canal.etapaSeq)
    }

    /** Borra el canal propio: deja de servirse y su material se borra de
     *  forma segura. */
    fun borrarCanal(canalId: String) {
        // The onion service is removed first, then the material is wiped, then the row is deleted.
        storage.listCanalesPropios().firstOrNull { it.canalId == canalId }?.onion?.let { tor?.removeChannelService(it) }
        SecureDelete.wipe(ficheroDe(canalId))
        storage.borrarCanalPropio(canalId)
        refresh()
    }

    /** Vuelve a publicar los servicios de todos los canales propios y
     *  refresca la vista. */
    fun arrancarServicios() {
        for (canal in storage.listCanalesPropios()) {
            val material = cargarMaterial(canal.canalId) ?: continue
            publicarServicio(canal.canalId, material)
        }
        refresh()
    }

    private fun publicarServicio(canalId: String, material: Material) {
        // A null transport, or a null onion, leaves the stored onion unchanged.
        val onion = tor?.addChannelService(material.seed)
        if (onion != null) storage.setCanalOnion(canalId, onion)
    }

    /** Atiende una petición entrante al canal propio servido en [onion];
     *  devuelve la respuesta, o null si no hay canal o la petición no vale. */
    fun servir(onion: String, peticion: ByteArray): ByteArray? {
        val canal = storage.listCanalesPropios().firstOrNull { it.onion == onion } ?: return null
        val material = cargarMaterial(canal.canalId) ?: return null
        val epoca = Canal.decodePeticion(peticion) ?: return null
        // Se sirve desde el inicio de la época pedida, nunca antes del corte;
        // cada post se cifra con la clave de su etapa.
        val desde = maxOf(epoca * Canal.POSTS_POR_EPOCA, canal.corteSeq)
        // A response carries at most 512 posts.
        val posts = storage.publicacionesDesde(canal.canalId, desde, 512)
        val cache = mutableMapOf<Int, ByteArray>()
        val canalHash = material.identidad.canalHash
        val registros = posts.map {
            // The cache lives for one response, so posts of the same stage derive their key once.
            val clave = claveDeEtapa(material, it.etapa, cache)
            Canal.RegistroServible(
                Canal.cifrarPost(
                    clave, canalHash, Canal.Post(it.seq, it.fecha.toLong(), it.hashAnterior, it.cuerpo, it.hash, it.firma),
                ),
                Canal.cifrarSello(clave, canalHash, it.seq, it.firmaPq),
            )
        }
        // La época del último post publicado.
        val epocaActual = Canal.epocaDe(maxOf(canal.seqActual - 1, 0))
        val respuesta = Canal.encodeRespuesta(
            epocaActual, registros,
        )
        storage.registrarSondeoServido(canal.canalId, respuesta.size)
        return respuesta
    }

    // --- Suscripciones ------------------------------------------------------

    /** Crea la suscripción desde el texto de una invitación. */
    fun suscribirse(texto: String): String {
        val inv = Canal.decodeInvitacion(texto)
        val nombre = inv.nombreSugerido.ifBlank { "Canal" }
        storage.crearSuscripcion(inv.canalId, nombre, inv.onion, inv.canalHash, inv.claveLectura, inv.desdeSeq)
        refresh()
        return inv.canalId
    }

    /**
     * Un sondeo completo contra una suscripción: pide la época del siguiente
     * seq (o de `desdeSeq`), descifra, verifica e importa. Devuelve cuántos
     * posts nuevos entraron; -1 si el canal no respondió.
     */
    fun sondear(canalId: String): Int {
        val s = storage.suscripcion(canalId) ?: return -1
        val tor = tor ?: return -1
        // The request asks for the epoch of the next seq, but never earlier than desdeSeq. With
        // ultimoSeq 10 and desdeSeq 40, the epoch of 40 is requested.
        val epoca = Canal.epocaDe(maxOf(s.ultimoSeq + 1, s.desdeSeq))
        val peticion = Canal.encodePeticion(epoca)
        val bobina = tor.channelFetch(s.onion, peticion)
        if (bobina == null) {
            // add returns true only when the channel was not already flagged, so repeated failures
            // do not refresh again.
            if (inalcanzables.add(canalId)) refresh()
            return -1
        }
        val respuesta = try {
            Canal.decodeRespuesta(bobina)
        } catch (e: Canal.CanalInvalido) {
            Registro.w("Canales", "Respuesta de canal ilegible", e)
            if (inalcanzables.add(canalId)) refresh()
            return -1
        }
        // Received bytes are counted only for a readable response.
        storage.registrarSondeoRecibido(canalId, bobina.size)
        // remove tells whether the channel had been flagged unreachable. That flag alone triggers
        // a refresh at the end, even when nothing was imported.
        val reapareció = inalcanzables.remove(canalId)
        var ultimoSeq = s.ultimoSeq
        var ultimoHash = s.ultimoHash
        var nombreFirmado: String? = null
        var descripcionFirmada: String? = null
        var importados = 0
        var recorteNuevo = false
        // Se parte de la clave de lectura de la suscripción y se prueba cada
        // registro con las claves de etapa derivadas desde ella.
        val cadena = CadenaEtapas(s.claveLectura)
        var etapa = s.etapas
        var hayNuevos = false
        val abiertos = ArrayList<Pair<Canal.Post, Int>>()
        for (raw in respuesta.registros) {
            val abierto = cadena.abrir(s.canalHash, raw, etapa)
            if (abierto != null) {
                // The stage only moves forward, so each following record is tried first from the
                // newest stage seen. hayNuevos records that at least one record came from a later
                // stage.
                val avance = abierto.second > etapa
                if (avance) etapa = abierto.second
                hayNuevos = hayNuevos || avance
                abiertos += abierto
            }
        }
        // Llegaron registros y ninguno abrió: la clave ya no sirve.
        if (abiertos.isEmpty() && respuesta.registros.isNotEmpty()) {
            if (!s.caducada) {
                storage.setSuscripcionCaducada(canalId, true)
                refresh()
            }
            return 0
        }
        // Sin claves guardadas, se toman de la primera cabecera del lote que
        // sea de este canal.
        val identidad = s.identidad ?: abiertos.asSequence()
            .mapNotNull { (post, _) -> Canal.cabeceraDe(post.cuerpo)?.identidad }
            .firstOrNull { it.canalHash.contentEquals(s.canalHash) }
            ?.also { storage.setSuscripcionIdentidad(canalId, it.ed25519, it.mlDsa) }
        if (identidad == null) {
            Registro.w("Canales", "Canal ${canalId.take(8)}: lote sin cabecera y sin claves guardadas, se ignora")
            return 0
        }
        // A post with a bad Ed25519 signature is dropped on its own; the rest of the batch
        // continues.
        val verificados = abiertos
            .filter { (p, _) -> Canal.verificarPost(identidad, p).also { ok ->
                if (!ok) Registro.w("Canales", "Canal ${canalId.take(8)}: registro ${p.seq} con firma Ed25519 invalida, descartado")
            } }
        if (verificados.isEmpty()) return 0
        // El sello ML-DSA del post más reciente avala el lote entero: si no
        // verifica, se descarta todo.
        val ultimo = verificados.maxBy { it.first.seq }
        val selloSellado = respuesta.sello ?: run {
            Registro.w("Canales", "Canal ${canalId.take(8)}: respuesta sin sello ML-DSA, descartada")
            return 0
        }
        val sello = try {
            // The seal is opened with the key of the stage in which the newest post opened, not
            // the stage the poll started from.
            Canal.abrirSello(cadena.clave(ultimo.second), s.canalHash, selloSellado)
        } catch (e: Canal.CanalInvalido) {
            Registro.w("Canales", "Canal ${canalId.take(8)}: sello ilegible, lote descartado", e)
            return 0
        }
        // The seal must name the same seq as the newest verified post and carry an ML-DSA
        // signature over that post. Otherwise the whole batch is dropped, including posts that
        // passed Ed25519.
        if (sello.seq != ultimo.first.seq || !Canal.verificarSello(identidad, ultimo.first, sello.firmaPq)) {
            Registro.w("Canales", "Canal ${canalId.take(8)}: el sello ML-DSA no verifica (seq ${sello.seq}), lote descartado")
            return 0
        }
        // The stage advance is saved only here, after the seal has verified, so a rejected batch
        // never moves the subscription to a later stage. When no stage advanced but the key opened
        // records again, the expired flag is cleared.
        if (hayNuevos) storage.avanzarEtapaSuscripcion(canalId, etapa) else if (s.caducada) storage.setSuscripcionCaducada(canalId, false)
        val posts = verificados.map { (p, _) -> p }
        for (post in posts.sortedBy { it.seq }) {
            // Duplicates and posts at or below the cursor are skipped without counting.
            if (post.seq <= ultimoSeq) continue
            // ¿Engancha con el último post importado?
            val encadena = post.seq == ultimoSeq + 1 &&
                (ultimoHash == null || post.hashAnterior.contentEquals(ultimoHash))
            if (!encadena) {
                // Sin historia previa se ancla aquí; con historia, la rotura
                // se avisa y el sondeo se detiene.
                if (ultimoHash != null && ultimoSeq > 0) {
                    Registro.w("Canales", "Cadena del canal ${canalId.take(8)} rota en seq ${post.seq}: se detiene")
                    // add returns true only the first time, so the UI is refreshed once per break,
                    // not on every poll. The flag stays until aceptarRecorte.
                    recorteNuevo = recortados.add(canalId)
                    // Posts after the break are not imported. Posts already imported in this loop
                    // are still saved below.
                    break
                }
                ultimoHash = post.hashAnterior
            }
            val cab = Canal.cabeceraDe(post.cuerpo)
            if (cab != null) {
                // Solo rotula una cabecera con las claves de este canal.
                if (cab.identidad.canalHash.contentEquals(s.canalHash)) {
                    nombreFirmado = cab.nombre
                    descripcionFirmada = cab.descripcion
                } else {
                    Registro.w("Canales", "Canal ${canalId.take(8)}: cabecera con claves ajenas en seq ${post.seq}, ignorada")
                }
            }
            val perfil = Canal.decodeCuerpoPerfil(post.cuerpo)
            // Las cabeceras no se guardan como lecturas; los posts de perfil
            // pasan a ser la foto de la suscripción.
            if (cab == null) {
                if (perfil != null) storage.setSuscripcionFoto(canalId, perfil.foto, post.seq)
                else storage.insertarLectura(canalId, post.seq, post.fechaSegundos.toDouble(), post.cuerpo, post.hash)
            }
            ultimoSeq = post.seq
            ultimoHash = post.hash
            importados++
        }
        // The cursor is persisted only when something was imported. A break on the first new post
        // leaves it unchanged.
        if (importados > 0 && ultimoHash != null) {
            storage.avanzarSuscripcion(canalId, ultimoSeq, ultimoHash, nombreFirmado, descripcionFirmada)
            refresh()
        } else if (reapareció || recorteNuevo) {
            refresh()
        }
        return importados
    }

    /** Sondea todas las suscripciones; [soloFondo] limita a las que tienen
     *  activado el sondeo en segundo plano. Devuelve el total de posts
     *  nuevos. Un canal que falla no tumba los demás. */
    fun sondearTodos(soloFondo: Boolean): Int =
        sondearTodosDetallado(soloFondo).values.sum()

    /** Igual que [sondearTodos], pero devuelve el conteo por canal; los que
     *  no trajeron nada quedan fuera. */
    fun sondearTodosDetallado(soloFondo: Boolean): Map<String, Int> {
        val porCanal = LinkedHashMap<String, Int>()
        for (s in storage.listSuscripciones()) {
            // Subscriptions flagged versionAnterior are never polled.
            if (s.versionAnterior || (soloFondo && !s.sondeoFondo)) continue
            // A failure in one channel is logged and the loop moves on to the next.
            runCatching { sondear(s.canalId) }
                .onSuccess { if (it > 0) porCanal[s.canalId] = it }
                .onFailure { Registro.w("Canales", "Sondeo fallido", it) }
        }
        return porCanal
    }

    /** El usuario acepta la rotura de la cadena: el cursor vuelve al
     *  principio y el próximo sondeo baja la cadena de nuevo. */
    fun aceptarRecorte(canalId: String) {
        storage.resetSuscripcionCursor(canalId)
        recortados.remove(canalId)
        refresh()
    }

    /** Vacía el contador de no leídos del canal; solo refresca si había algo
     *  que marcar. */
    fun marcarLeido(canalId: String) {
        if (storage.marcarCanalLeido(canalId)) refresh()
    }

    fun renombrarLocal(canalId: String, nombre: String) {
        storage.setSuscripcionNombreLocal(canalId, nombre.trim().takeIf { it.isNotBlank() })
        refresh()
    }

    fun setSondeoFondo(canalId: String, activo: Boolean) {
        storage.setSuscripcionSondeoFondo(canalId, activo)
        refresh()
    }

    fun setEphemeralTtl(canalId: String, seconds: Int?) {
        storage.setSuscripcionEphemeralTtl(canalId, seconds)
        refresh()
    }

    fun borrarSuscripcion(canalId: String) {
        storage.borrarSuscripcion(canalId)
        refresh()
    }

    fun vaciarLecturas(canalId: String) {
        storage.vaciarLecturas(canalId)
        refresh()
    }

    /** Fondo personalizado de un canal, guardado en local. `null` quita el
     *  fondo. */
    fun setFondo(canalId: String, fondo: String?) {
        // Null is stored as an empty string, and fondoDe reads blank back as null.
        storage.setSetting("fondo_$canalId", fondo ?: "")
        refresh()
    }

    private fun fondoDe(canalId: String): String? = storage.getSetting("fondo_$canalId")?.ifBlank { null }

    /** Borra las lecturas efímeras vencidas. Devuelve cuántas se borraron. */
    fun purgeEphemeral(): Int {
        val borradas = storage.purgarLecturasEfimeras()
        if (borradas > 0) refresh()
        return borradas
    }

    // --- Datos de escaparate ------------------------------------------------

    /**
     * Datos de escaparate: borra los canales propios previos con el mismo
     * [nombre], crea uno con [posts] y un onion ficticio, y simula una
     * suscripción con historial local.
     */
    fun seedDemo(
        nombre: String,
        descripcion: String,
        posts: List<String>,
        suscNombre: String,
        suscDesc: String,
        suscPosts: List<String>,
    ) {
        storage.listCanalesPropios().filter { it.nombre == nombre }.forEach {
            SecureDelete.wipe(ficheroDe(it.canalId))
            storage.borrarCanalPropio(it.canalId)
        }
        val canalId = crearCanal(nombre, descripcion)
        storage.setCanalOnion(canalId, "demo" + "a".repeat(52) + ".onion")
        posts.forEach { publicar(canalId, it) }
        // Sondeos servidos ficticios para las estadísticas.
        repeat(7) { storage.registrarSondeoServido(canalId, 2048) }

        // Suscripción simulada (sin red).
        val subId = "ce".repeat(16)
        storage.borrarSuscripcion(subId)
        storage.crearSuscripcion(
            subId, suscNombre, "demo" + "b".repeat(52) + ".onion",
            ByteArray(32) { 0x0D }, ByteArray(32) { 0x2D },
        )
        // Claves de firma ficticias (Ed25519 y ML-DSA).
        storage.setSuscripcionIdentidad(subId, ByteArray(32) { 0x0E }, ByteArray(MlDsa.PUBLIC_KEY_BYTES) { 0x0F })
        // The cursor is set to the number of simulated posts with a zero hash.
        storage.avanzarSuscripcion(subId, suscPosts.size, ByteArray(32), suscNombre, suscDesc)
        // The first reading is dated one hour back, and each later one 600 s after the previous:
        // three posts land at -3600, -3000 and -2400 s.
        val inicioLecturas = ahoraMs() / 1000.0 - 3600
        suscPosts.forEachIndexed { i, texto ->
            storage.insertarLectura(subId, i + 1, inicioLecturas + i * 600, texto.encodeToByteArray(), ByteArray(32))
            // The mark is applied right after the first insert, so readings inserted after it are
            // not covered.
            if (i == 0) storage.marcarCanalLeido(subId)
        }
        refresh()
    }

    /** Convierte un cuerpo en post de UI: texto o multimedia. Un cuerpo
     *  multimedia ilegible no se oculta: se muestra como aviso. */
    private fun postUiDe(seq: Int, cuerpo: ByteArray, fecha: Double): PostUi {
        // An unreadable media body becomes a warning post instead of being hidden. A body that is
        // not media is shown as UTF-8 text.
        val media = try { Canal.decodeCuerpoMedia(cuerpo) } catch (e: Canal.CanalInvalido) {
            Registro.w("Canales", "Cuerpo multimedia ilegible en seq $seq", e); return PostUi(seq, "⚠", fecha, null, null)
        }
        return if (media == null) PostUi(seq, cuerpo.decodeToString(), fecha, null, null)
        else PostUi(seq, media.pie, fecha, media.tipo, media.media)
    }

    /** Re-materializa la lista de canales desde la base. */
    fun refresh() {
        // Profile posts are moved out of readings before the lists are built.
        adoptarFotosDeLecturasViejas()
        val noLeidos = storage.sinLeerPorCanal()
        val propios = storage.listCanalesPropios().map { c ->
            CanalPropioUi(
                c.canalId,
                c.nombre,
                c.descripcion,
                c.onion,
                fondoDe(c.canalId),
                c.foto,
                c.etapa,
                c.sondeos,
                c.bytesServidos,
                c.createdAt,
                storage.publicacionesDesde(
                    c.canalId,
                    storage.ultimaPublicacion(c.canalId)?.let { (ultimo, _) -> maxOf(1, ultimo - 511) } ?: 1,
                    512,
                )
                    .filterNot { Canal.esCuerpoPerfil(it.cuerpo) }
                    .filterNot { Canal.esCuerpoCabecera(it.cuerpo) }
                    .map { postUiDe(it.seq, it.cuerpo, it.fecha) },
            )
        }
        val suscripciones = storage.listSuscripciones().map { s ->
            SuscripcionUi(
                s.canalId,
                // El nombre local, si lo hay, manda sobre el del autor.
                s.nombreLocal ?: s.nombre,
                s.nombre,
                s.descripcion,
                s.sondeoFondo,
                s.ephemeralTtl,
                fondoDe(s.canalId),
                s.foto,
                s.createdAt,
                s.bytesRecibidos,
                s.ultimoOk,
                inalcanzables.contains(s.canalId),
                recortados.contains(s.canalId),
                s.caducada,
                s.versionAnterior,
                noLeidos[s.canalId] ?: 0,
                storage.lecturas(s.canalId)
                    .filterNot { Canal.esCuerpoPerfil(it.cuerpo) }
                    .map { postUiDe(it.seq, it.cuerpo, it.fecha) },
            )
        }
        _state.value = CanalesState(propios, suscripciones)
    }

    /** Lecturas guardadas que son posts de perfil: la más reciente pasa a
     *  ser la foto de la suscripción (si es más nueva que la actual) y todas
     *  se borran de las lecturas. */
    private fun adoptarFotosDeLecturasViejas() {
        for (s in storage.listSuscripciones()) {
            val viejas = storage.lecturas(s.canalId).filter { Canal.esCuerpoPerfil(it.cuerpo) }
            if (viejas.isEmpty()) continue
            val masNueva = viejas.maxBy { it.seq }
            // Only a profile post newer than the current photo replaces it. All profile readings
            // are deleted either way.
            if (masNueva.seq > s.fotoSeq) {
                val foto = Canal.decodeCuerpoPerfil(masNueva.cuerpo)?.foto
                storage.setSuscripcionFoto(s.canalId, foto, masNueva.seq)
            }
            viejas.forEach { storage.borrarLectura(s.canalId, it.seq) }
        }
    }

    /** Claves de etapa de una suscripción, derivadas hacia delante desde la
     *  clave de entrada. */
    private class CadenaEtapas(entrada: ByteArray) {
        private val claves = mutableListOf(entrada)
        fun clave(i: Int): ByteArray {
            // Keys are derived lazily and kept, so every record in one poll reuses the same
            // derivations.
            while (claves.size <= i) claves += Canal.derivarEtapa(claves.last())
            return claves[i]
        }
        fun abrir(canalHash: ByteArray, registro: ByteArray, desde: Int): Pair<Canal.Post, Int>? {
            // Primero la etapa [desde] y las 512 siguientes; luego las anteriores.
            val orden = sequence { for (i in desde..desde + Canal.MAX_ETAPAS_ADELANTE) yield(i); for (i in 0 until desde) yield(i) }
            for (i in orden) {
                val p = try { Canal.abrirPost(clave(i), canalHash, registro) } catch (e: Canal.CanalInvalido) { null }
                if (p != null) return p to i
            }
            return null
        }
    }

    // --- Material persistido: un fichero por canal propio --------------------

    private fun ficheroDe(canalId: String) = File(dirCanales, "$canalId.bin")

    private fun guardarMaterial(canalId: String, m: Material) {
        dirCanales.mkdirs()
        // MAGIA · versión(1) · seed(32) · claveLectura(32) · ed25519Pub(32)
        // · pkcs8.size(u16) · pkcs8 · mlDsaPub(1952) · mlDsaSemilla(32) · etapaRaiz(u32)
        val ancho = MAGIA_MATERIAL.size + 1 + 32 + 32 + 32 + 2 + m.ed25519Pkcs8.size + MlDsa.PUBLIC_KEY_BYTES + MlDsa.SEED_BYTES + 4
        val buf = EscritorBytes(ancho)
        buf.put(MAGIA_MATERIAL)
        buf.put(VERSION_MATERIAL)
        buf.put(m.seed)
        buf.put(m.claveLectura)
        buf.put(m.ed25519Pub)
        buf.putShort(m.ed25519Pkcs8.size.toShort())
        buf.put(m.ed25519Pkcs8)
        buf.put(m.mlDsaPub)
        buf.put(m.mlDsaSemilla)
        buf.putInt(m.etapaRaiz)
        // Wrapped with the contentKey current at the time of writing. Files already on disk are
        // not rewritten when the key changes.
        escribirBytes(ficheroDe(canalId), ContentVault.wrap(contentKey, buf.array()))
    }

    private fun cargarMaterial(canalId: String): Material? {
        val fichero = ficheroDe(canalId)
        if (!fichero.exists()) return null
        return try {
            val claro = ContentVault.unwrap(contentKey, leerBytes(fichero))
            val buf = LectorBytes(claro)
            val magia = ByteArray(MAGIA_MATERIAL.size); buf.get(magia)
            // Wrong magic or a version byte other than 2 gives null, so callers treat the channel
            // as having no material.
            if (!magia.contentEquals(MAGIA_MATERIAL) || buf.get() != VERSION_MATERIAL) {
                // Material de un formato anterior: no se usa para firmar.
                Registro.w("Canales", "Material del canal ${canalId.take(8)} de una version anterior: no se usa")
                return null
            }
            val seed = ByteArray(32); buf.get(seed)
            val clave = ByteArray(32); buf.get(clave)
            val pub = ByteArray(32); buf.get(pub)
            // The length is read as unsigned, from 0 to 65535.
            val pkcs8 = ByteArray(buf.getShort().toInt() and 0xFFFF); buf.get(pkcs8)
            val mlPub = ByteArray(MlDsa.PUBLIC_KEY_BYTES); buf.get(mlPub)
            val mlSemilla = ByteArray(MlDsa.SEED_BYTES); buf.get(mlSemilla)
            val raiz = buf.getInt()
            Material(seed, clave, pub, pkcs8, mlPub, mlSemilla, raiz)
        } catch (e: Exception) {
            Registro.w("Canales", "Material del canal ${canalId.take(8)} ilegible", e)
            null
        }
    }

    /** ¿Guarda este canal material de versión 1 (o ninguno)?
     *  Se decide por la magia del principio del material descifrado. */
    private fun materialEsDe1x(canalId: String): Boolean {
        val fichero = ficheroDe(canalId)
        if (!fichero.exists()) return true
        return try {
            val claro = ContentVault.unwrap(contentKey, leerBytes(fichero))
            // Only the magic is checked, not the version byte. Anything shorter than the magic
            // plus one byte also counts as version 1.
            claro.size < MAGIA_MATERIAL.size + 1 ||
                !claro.copyOfRange(0, MAGIA_MATERIAL.size).contentEquals(MAGIA_MATERIAL)
        } catch (e: Exception) { false }
    }

    /**
     * Recrea como canales nuevos los canales propios cuyo material es de la
     * versión 1: identidad nueva, cabecera génesis y los posts antiguos
     * re-firmados con su fecha original. Devuelve los pares (id viejo, id
     * nuevo).
     */
    fun recrearCanalesDe1x(): List<Pair<String, String>> {
        val recreados = mutableListOf<Pair<String, String>>()
        for (viejo in storage.listCanalesPropios()) {
            // A missing file also counts as version 1, so such a channel is
            // recreated with a new identity.
            if (!materialEsDe1x(viejo.canalId)) continue
            val m = materialNuevo()
            val nuevoId = m.identidad.canalId
            guardarMaterial(nuevoId, m)
            storage.crearCanalPropio(nuevoId, viejo.nombre, viejo.descripcion)
            var seq = 0
            var hashAnterior = Canal.HASH_GENESIS
            var fotoSeq = -1
            val cab = firmar(
                m, seq, ahoraMs() / 1000, hashAnterior,
                Canal.encodeCuerpoCabecera(viejo.nombre, viejo.descripcion, m.identidad),
            )
            storage.appendPublicacion(
                nuevoId, cab.seq, cab.fechaSegundos, cab.hash, cab.hashAnterior,
                cab.cuerpo, cab.firma, 0, cab.firmaPq,
            )
            hashAnterior = cab.hash
            // Se copian los posts existentes salvo las cabeceras viejas.
            for (p in storage.publicacionesDesde(viejo.canalId, 0, Int.MAX_VALUE)) {
                // The old seq 0 and all headers are skipped. The new seqs run consecutively from
                // 1, even if the old ones had gaps.
                if (p.seq == 0 || esCabeceraDe1x(p.cuerpo)) continue
                seq++
                val post = firmar(m, seq, p.fecha.toLong(), hashAnterior, p.cuerpo)
                storage.appendPublicacion(
                    nuevoId, post.seq, post.fechaSegundos, post.hash, post.hashAnterior,
                    post.cuerpo, post.firma, 0, post.firmaPq,
                )
                // When several profile posts are copied, the last one becomes the channel photo.
                if (Canal.esCuerpoPerfil(p.cuerpo)) fotoSeq = post.seq
                hashAnterior = post.hash
            }
            // La foto del canal apunta al post de perfil copiado.
            viejo.foto?.let { if (fotoSeq >= 0) storage.setCanalPropioFoto(nuevoId, it, fotoSeq) }
            // Los chats del canal viejo pasan al nuevo.
            storage.reasignarChatId(viejo.canalId, nuevoId)
            // The old material is wiped only after the new channel is complete and the chats have
            // been moved.
            SecureDelete.wipe(ficheroDe(viejo.canalId))
            storage.borrarCanalPropio(viejo.canalId)
            recreados += viejo.canalId to nuevoId
            Registro.i("Canales", "Canal ${viejo.canalId.take(8)} recreado como ${nuevoId.take(8)} con $seq publicaciones")
        }
        if (recreados.isNotEmpty()) refresh()
        return recreados
    }

    /** ¿Es este cuerpo una cabecera del canal viejo? */
    private fun esCabeceraDe1x(cuerpo: ByteArray): Boolean = Canal.esCuerpoCabecera(cuerpo)
}
