package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.comun.bloqueado
import es.cynovex.p2pmsg.crypto.PublicIdentity
import es.cynovex.p2pmsg.protocol.Canal

/**
 * The whole schema is one Kotlin raw string. No escapes are processed, and a dollar sign followed
 * by a name or a brace would be read as a template, so it would never reach SQLite as written.
 */
private const val SCHEMA = """
CREATE TABLE IF NOT EXISTS messages (
    id              TEXT PRIMARY KEY,
    peer_id         TEXT NOT NULL,
    direction       TEXT NOT NULL,
    ciphertext_blob BLOB NOT NULL,
    body            TEXT,
    msg_type        TEXT NOT NULL DEFAULT 'text',
    bucket_size     TEXT NOT NULL,
    fragment_index  INTEGER,
    total_fragments INTEGER,
    state           TEXT NOT NULL DEFAULT 'pending',
    reply_to        TEXT,
    attempt_count   INTEGER NOT NULL DEFAULT 0,
    next_retry_at   REAL,
    created_at      REAL NOT NULL,
    acked_at        REAL,
    ephemeral_ttl   INTEGER,
    read            INTEGER NOT NULL DEFAULT 1,
    remitente       TEXT,
    group_parent    TEXT,
    pie             TEXT
);

CREATE TABLE IF NOT EXISTS contacts (
    peer_id          TEXT PRIMARY KEY,
    display_name     TEXT NOT NULL DEFAULT '',
    onion_address    TEXT,
    identity_ed25519 BLOB,
    identity_x25519  BLOB,
    ratchet_state    TEXT,
    pending_handshake BLOB,
    peer_invite_id   TEXT,
    my_invite_id     TEXT,
    ephemeral_ttl    INTEGER,
    verified         INTEGER NOT NULL DEFAULT 0,
    via_group_id     TEXT,
    foto             BLOB,
    foto_version     INTEGER NOT NULL DEFAULT 0,
    soporta_perfil   INTEGER NOT NULL DEFAULT 0,
    perfil_enviado   INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS invitations (
    invite_id   TEXT PRIMARY KEY,
    label       TEXT NOT NULL,
    created_at  REAL NOT NULL,
    used_by     TEXT,
    used_at     REAL,
    use_count   INTEGER NOT NULL DEFAULT 0,
    revoked     INTEGER NOT NULL DEFAULT 0,
    group_id    TEXT
);

-- Sobres entrantes ya procesados, por huella del cifrado tal cual llego.
--
-- Existe por un bloqueo real: el reintento retransmite EXACTAMENTE los mismos
-- bytes cifrados, y las claves de mensaje del ratchet son de un solo uso. Un
-- duplicado, por tanto, **no se puede descifrar** -- falla el MAC y el sobre se
-- descarta antes de llegar a la deduplicacion por msg_id. Resultado: si el ACK
-- se pierde, el emisor reintenta para siempre y el receptor tira todos los
-- reintentos sin volver a confirmar nunca.
--
-- Con esto el duplicado se reconoce ANTES de intentar descifrarlo, por la
-- huella del sobre, y se responde con un ACK nuevo.
CREATE TABLE IF NOT EXISTS settings (
    key   TEXT PRIMARY KEY,
    value TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS received_envelopes (
    digest         TEXT PRIMARY KEY,
    peer_id        TEXT NOT NULL,
    msg_id         TEXT NOT NULL,
    fragment_index INTEGER,
    created_at     REAL NOT NULL
);

-- Grupos (docs/diseno-grupos.md §4). La autoridad sobre el grupo es la lista
-- firmada por el admin, no el estado mutable de la agenda: por eso las claves
-- del admin y de los miembros se guardan aqui, copiadas de la lista, y no se
-- releen de `contacts`. `lista_firmada` conserva los bytes tal cual llegaron:
-- es lo que se reenvia a quien vuelva tras semanas, sin re-firmar nada.
CREATE TABLE IF NOT EXISTS groups (
    group_id      TEXT PRIMARY KEY,
    nombre        TEXT NOT NULL,
    nombre_local  TEXT,
    admin_peer_id TEXT NOT NULL,
    admin_ed25519 BLOB NOT NULL,
    lista_version INTEGER NOT NULL DEFAULT 0,
    lista_firmada BLOB,
    soy_admin     INTEGER NOT NULL DEFAULT 0,
    estado        TEXT NOT NULL DEFAULT 'activo',
    ephemeral_ttl INTEGER,
    -- El coste del abanico, medido: suma de las copias cifradas encoladas.
    bytes_enviados INTEGER NOT NULL DEFAULT 0,
    foto          BLOB,
    foto_version  INTEGER NOT NULL DEFAULT 0,
    created_at    REAL NOT NULL
);

-- 2.0 (docs/diseno-firmas-postcuanticas.md §4.6): la lista firmada ya no
-- lleva claves por miembro, solo peer_id y onion — el peer_id ES el hash de
-- las tres claves. Una base de 1.x tenia aqui ed25519 y x25519 NOT NULL: se
-- reconstruye la tabla al migrar (rebuildTable), porque SQLite no quita un
-- NOT NULL a secas.
CREATE TABLE IF NOT EXISTS group_members (
    group_id   TEXT NOT NULL,
    peer_id    TEXT NOT NULL,
    onion     TEXT,
    estado     TEXT NOT NULL DEFAULT 'activo',
    presentado INTEGER NOT NULL DEFAULT 0,
    added_at   REAL NOT NULL,
    PRIMARY KEY (group_id, peer_id)
);

-- Transferencias de archivos grandes (docs/diseno-archivos-gb.md §2.1).
-- Es lo que permite continuar despues de que Android congele o mate el
-- proceso: por donde iba el envio, que fragmentos han llegado y de donde se
-- siguen leyendo los bytes. Sin esta fila, un archivo de 10 GB tendria que
-- empezar de cero cada vez que el telefono decide dormir la app.
CREATE TABLE IF NOT EXISTS transferencias (
    id             TEXT PRIMARY KEY,
    peer_id        TEXT NOT NULL,
    direccion      TEXT NOT NULL,
    -- URI del documento original, con permiso persistente (solo saliente).
    origen         TEXT,
    nombre         TEXT NOT NULL,
    pie            TEXT,
    ttl            INTEGER,
    total_bytes    INTEGER NOT NULL,
    total_frag     INTEGER NOT NULL,
    trozo          INTEGER NOT NULL,
    cabecera_bytes INTEGER NOT NULL DEFAULT 0,
    cola_bytes     INTEGER NOT NULL DEFAULT 0,
    -- Proximo fragmento a cifrar (saliente). Confirmados, los que volvieron.
    siguiente      INTEGER NOT NULL DEFAULT 0,
    confirmados    INTEGER NOT NULL DEFAULT 0,
    -- Mapa de bits de los fragmentos ya escritos (entrante): un bit por
    -- fragmento, 1 280 B para 10 GB.
    recibidos      BLOB,
    ultimo_ok      REAL NOT NULL,
    copia_local    INTEGER NOT NULL DEFAULT 0,
    estado         TEXT NOT NULL DEFAULT 'activa',
    created_at     REAL NOT NULL
);

-- 1.19.0: peticiones de un moderador al admin (expulsar, solo lectura) a la
-- espera de la lista o los roles nuevos. Solo local, caducan a las 24 h.
CREATE TABLE IF NOT EXISTS group_peticiones (
    group_id   TEXT NOT NULL,
    peer_id    TEXT NOT NULL,
    tipo       INTEGER NOT NULL,
    created_at REAL NOT NULL,
    PRIMARY KEY (group_id, peer_id)
);

-- Canales (docs/diseno-canales.md §8). Las claves y la semilla onion de cada
-- canal propio NO estan aqui: van en ficheros sellados en files/canales/,
-- recifrados con el PIN como la identidad.
CREATE TABLE IF NOT EXISTS canales_propios (
    canal_id    TEXT PRIMARY KEY,
    nombre      TEXT NOT NULL,
    descripcion TEXT NOT NULL DEFAULT '',
    onion       TEXT,
    seq_actual  INTEGER NOT NULL DEFAULT 0,
    -- Sondeos atendidos: un contador y nada mas. Sin marcas de tiempo ni
    -- nada por peticion: los lectores son anonimos e indistinguibles y el
    -- contador no puede deshacer eso. bytes_servidos: la misma regla, en
    -- bytes — el medidor de coste del publicador (lote 2).
    sondeos     INTEGER NOT NULL DEFAULT 0,
    bytes_servidos INTEGER NOT NULL DEFAULT 0,
    foto        BLOB,
    foto_seq    INTEGER NOT NULL DEFAULT -1,
    created_at  REAL NOT NULL
);

-- El cuerpo se guarda en claro (dentro de SQLCipher) y se cifra AL SERVIR:
-- la firma en cambio se calcula una sola vez, al publicar, y se conserva.
-- hash_anterior hace falta para reconstruir el registro exacto que se firmo.
CREATE TABLE IF NOT EXISTS publicaciones (
    canal_id      TEXT NOT NULL,
    seq           INTEGER NOT NULL,
    fecha         REAL NOT NULL,
    hash          BLOB NOT NULL,
    hash_anterior BLOB NOT NULL,
    cuerpo        BLOB NOT NULL,
    firma         BLOB NOT NULL,
    PRIMARY KEY (canal_id, seq)
);

-- 2.0: la invitacion trae el hash de las claves del canal (canal_hash), y
-- las claves (ed25519, mldsa) se aprenden de la primera cabecera y se
-- guardan aqui. En una base de 1.x ed25519 era NOT NULL: se reconstruye.
CREATE TABLE IF NOT EXISTS suscripciones (
    canal_id      TEXT PRIMARY KEY,
    nombre        TEXT NOT NULL,
    nombre_local  TEXT,
    descripcion   TEXT NOT NULL DEFAULT '',
    onion         TEXT NOT NULL,
    ed25519       BLOB,
    mldsa         BLOB,
    canal_hash    BLOB,
    version_anterior INTEGER NOT NULL DEFAULT 0,
    clave_lectura BLOB NOT NULL,
    ultimo_seq    INTEGER NOT NULL DEFAULT -1,
    ultimo_hash   BLOB,
    sondeo_fondo  INTEGER NOT NULL DEFAULT 0,
    ephemeral_ttl INTEGER,
    leido_hasta   INTEGER NOT NULL DEFAULT 0,
    -- Medidor de coste del lector y fecha del ultimo sondeo con respuesta
    -- (para el «no responde desde…»). Local, nada viaja (lote 2).
    bytes_recibidos INTEGER NOT NULL DEFAULT 0,
    ultimo_ok     REAL,
    foto          BLOB,
    foto_seq      INTEGER NOT NULL DEFAULT -1,
    created_at    REAL NOT NULL
);

-- Pestañas de la lista principal (docs/diseno-pestanas.md): organizacion
-- puramente local. chat_id es un peer_id, group_id o canal_id. OJO: nada
-- de puntos y coma en estos comentarios — el esquema se parte por ellos.
CREATE TABLE IF NOT EXISTS pestanas (
    id         TEXT PRIMARY KEY,
    nombre     TEXT NOT NULL,
    orden      INTEGER NOT NULL DEFAULT 0,
    created_at REAL NOT NULL
);

CREATE TABLE IF NOT EXISTS pestana_chats (
    pestana_id TEXT NOT NULL,
    chat_id    TEXT NOT NULL,
    PRIMARY KEY (pestana_id, chat_id)
);

CREATE TABLE IF NOT EXISTS lecturas (
    canal_id TEXT NOT NULL,
    seq      INTEGER NOT NULL,
    fecha    REAL NOT NULL,
    cuerpo   BLOB NOT NULL,
    hash     BLOB NOT NULL,
    llegada  REAL NOT NULL,
    PRIMARY KEY (canal_id, seq)
);

-- Comodidad de la lista y de la conversacion: silenciar, fijar, archivar y el
-- borrador a medio escribir. Todo es LOCAL y no viaja: silenciar no le dice
-- nada al otro extremo, fijar es un orden en tu pantalla, y el borrador es
-- texto que todavia no has mandado. chat_id es un peer_id, group_id o
-- canal_id, igual que en pestana_chats. OJO: nada de puntos y coma en estos
-- comentarios — el esquema se parte por ellos.
-- Lote B (1.15.0): encuestas de grupo y sus votos. La encuesta es ademas
-- una fila de messages (msg_type encuesta) para ordenarse y contarse.
CREATE TABLE IF NOT EXISTS encuestas (
    id         TEXT PRIMARY KEY,
    group_id   TEXT NOT NULL,
    opciones   TEXT NOT NULL,
    multiple   INTEGER NOT NULL DEFAULT 0,
    created_at REAL NOT NULL
);

CREATE TABLE IF NOT EXISTS votos (
    encuesta_id TEXT NOT NULL,
    peer_id     TEXT NOT NULL,
    indices     TEXT NOT NULL,
    created_at  REAL NOT NULL,
    PRIMARY KEY (encuesta_id, peer_id)
);

CREATE TABLE IF NOT EXISTS chats_estado (
    chat_id    TEXT PRIMARY KEY,
    silenciado INTEGER NOT NULL DEFAULT 0,
    fijado     INTEGER NOT NULL DEFAULT 0,
    archivado  INTEGER NOT NULL DEFAULT 0,
    borrador   TEXT NOT NULL DEFAULT ''
);

-- La agenda de Mis notas (docs/diseno-calendario-notas.md §4): lo que es de
-- calendario de un mensaje con fecha. El texto y los adjuntos son los de su
-- fila de messages. Solo local, nada de esto viaja. cuando_local es hora de
-- pared (AAAA-MM-DD o AAAA-MM-DDTHH:MM) y proximo es una cache en epoch s que
-- se recalcula cuando cambia la entrada, la zona o el reloj.
CREATE TABLE IF NOT EXISTS agenda (
    msg_id       TEXT PRIMARY KEY,
    tipo         INTEGER NOT NULL DEFAULT 0,
    dia_entero   INTEGER NOT NULL DEFAULT 0,
    cuando_local TEXT,
    zona         TEXT,
    duracion_min INTEGER,
    regla        TEXT,
    excepciones  TEXT,
    avisos       TEXT NOT NULL DEFAULT '0',
    proximo      REAL,
    avisado      REAL,
    pospuesto    REAL,
    hecha        REAL,
    hecha_hasta  TEXT,
    etiqueta     INTEGER NOT NULL DEFAULT 0
);

CREATE INDEX IF NOT EXISTS agenda_proximo ON agenda(proximo);

-- Paquetes (docs/diseno-sin-internet.md §11): los sobres pendientes para
-- un contacto, congelados para Tor mientras alguien los lleva a mano. Se
-- guarda la epoca del ratchet al crearlo: cuando la conversacion avanza
-- varias epocas por otra via, el paquete ya no se podra abrir y sus sobres
-- se recifran (estado 'caducado'). 'entregado' cuando todo lo suyo tiene ACK.
-- ACK que no pudieron enviarse porque no habia por donde (sin internet):
-- se guardan tal cual (ya cifrados) para ir en el paquete de vuelta o en el
-- primer reintento hacia ese contacto. Sin esto, lo que llega por paquete
-- nunca se confirmaria al que lo mando.
CREATE TABLE IF NOT EXISTS acks_pendientes (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    peer_id    TEXT NOT NULL,
    sobre      BLOB NOT NULL,
    created_at REAL NOT NULL
);

CREATE TABLE IF NOT EXISTS paquetes (
    id         TEXT PRIMARY KEY,
    peer_id    TEXT NOT NULL,
    epoca      INTEGER NOT NULL,
    n_sobres   INTEGER NOT NULL,
    bytes      INTEGER NOT NULL,
    estado     TEXT NOT NULL DEFAULT 'activo',
    created_at REAL NOT NULL
);

-- La clave del par renovada (docs/diseno-sin-internet.md §6.5): las semillas
-- vivas de «En persona» con cada contacto. 'propia' = la genere yo (soy el de
-- peer_id menor), estado 'pendiente' (propuesta sin eco), 'confirmada' (el
-- otro la tiene) o 'recibida' (me la propuso el otro). Se guardan dos o tres
-- por contacto y las demas se borran: eso es el secreto hacia delante.
CREATE TABLE IF NOT EXISTS claves_par (
    peer_id    TEXT NOT NULL,
    id         INTEGER NOT NULL,
    semilla    BLOB NOT NULL,
    propia     INTEGER NOT NULL,
    estado     TEXT NOT NULL,
    created_at REAL NOT NULL,
    PRIMARY KEY (peer_id, id)
);

-- Lo ultimo que el otro dijo en su cola: con que clave anuncia (uso) y cual
-- es la ultima semilla mia que tiene (eco). 0 = la v1 / ninguna.
CREATE TABLE IF NOT EXISTS par_estado (
    peer_id    TEXT PRIMARY KEY,
    uso_suyo   INTEGER NOT NULL DEFAULT 0,
    eco_suyo   INTEGER NOT NULL DEFAULT 0
);

-- El Buzón (docs/diseno-buzon.md). En el TELEFONO del dueño: el alias al azar
-- con que su Buzón conoce a cada contacto, y si ese contacto puede dejarle
-- mensajes (1) o no (0). Y los mensajes propios que recogió el Buzón de otro
-- y aun no ha confirmado su dueño (se pintan «en su Buzón»).
CREATE TABLE IF NOT EXISTS buzon_contactos (
    peer_id    TEXT PRIMARY KEY,
    alias      BLOB NOT NULL,
    permitido  INTEGER NOT NULL DEFAULT 1
);
-- La dirección del Buzón con internet de cada contacto (docs/diseno-buzon.md
-- §6), tal como la dice en la cola del relleno: si el contacto no contesta, se
-- le deja ahí.
CREATE TABLE IF NOT EXISTS buzon_de_contacto (
    peer_id    TEXT PRIMARY KEY,
    direccion  TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS en_buzon (
    msg_id     TEXT PRIMARY KEY,
    created_at REAL NOT NULL
);
-- Lo que salió por la malla LoRa y aún no tiene ACK (docs/diseno-meshtastic.md §7).
CREATE TABLE IF NOT EXISTS por_radio (
    msg_id     TEXT PRIMARY KEY,
    created_at REAL NOT NULL
);

-- En el BUZON: a quien reconoce (alias, si le toca abrir, sus claves del par:
-- la de anunciar primero) y los sobres que guarda. 'entrante' = para su dueño,
-- dejado por el contacto del alias, y 'saliente' = del dueño para ese contacto.
CREATE TABLE IF NOT EXISTS buzon_objetivos (
    alias      BLOB PRIMARY KEY,
    inicia     INTEGER NOT NULL,
    claves     BLOB NOT NULL
);
CREATE TABLE IF NOT EXISTS buzon_sobres (
    huella     BLOB NOT NULL,
    alias      BLOB NOT NULL,
    sentido    TEXT NOT NULL,
    sobre      BLOB NOT NULL,
    created_at REAL NOT NULL,
    PRIMARY KEY (huella, sentido)
);

CREATE INDEX IF NOT EXISTS idx_messages_state ON messages(state, next_retry_at);
CREATE INDEX IF NOT EXISTS idx_messages_peer ON messages(peer_id, created_at);
CREATE INDEX IF NOT EXISTS idx_received_envelopes_age ON received_envelopes(created_at);
"""

/** Columnas añadidas al esquema después de su creación: (tabla, columna, tipo). */
internal val ADDED_COLUMNS: List<Triple<String, String, String>> = listOf(
    Triple("contacts", "pending_handshake", "BLOB"),
    Triple("contacts", "ephemeral_ttl", "INTEGER"),
    Triple("contacts", "peer_invite_id", "TEXT"),
    Triple("contacts", "my_invite_id", "TEXT"),
    Triple("messages", "body", "TEXT"),
    Triple("messages", "msg_type", "TEXT NOT NULL DEFAULT 'text'"),
    Triple("messages", "reply_to", "TEXT"),
    Triple("messages", "pie", "TEXT"),
    Triple("contacts", "foto", "BLOB"),
    Triple("contacts", "foto_version", "INTEGER NOT NULL DEFAULT 0"),
    Triple("contacts", "soporta_perfil", "INTEGER NOT NULL DEFAULT 0"),
    Triple("contacts", "perfil_enviado", "INTEGER NOT NULL DEFAULT 0"),
    Triple("groups", "foto", "BLOB"),
    Triple("groups", "foto_version", "INTEGER NOT NULL DEFAULT 0"),
    Triple("canales_propios", "foto", "BLOB"),
    Triple("canales_propios", "foto_seq", "INTEGER NOT NULL DEFAULT -1"),
    Triple("suscripciones", "foto", "BLOB"),
    Triple("suscripciones", "foto_seq", "INTEGER NOT NULL DEFAULT -1"),
    Triple("contacts", "bloqueado", "INTEGER NOT NULL DEFAULT 0"),
    Triple("messages", "fijado", "INTEGER NOT NULL DEFAULT 0"),
    Triple("messages", "pendiente", "INTEGER NOT NULL DEFAULT 0"),
    Triple("messages", "recordatorio", "REAL"),
    Triple("messages", "programado", "REAL"),
    Triple("chats_estado", "nota", "TEXT NOT NULL DEFAULT ''"),
    Triple("messages", "editado", "INTEGER NOT NULL DEFAULT 0"),
    Triple("messages", "borrado_remoto", "INTEGER NOT NULL DEFAULT 0"),
    Triple("messages", "una_vez", "INTEGER NOT NULL DEFAULT 0"),
    Triple("contacts", "soporta_una_vez", "INTEGER NOT NULL DEFAULT 0"),
    Triple("group_members", "rol", "INTEGER NOT NULL DEFAULT 0"),
    Triple("groups", "roles_version", "INTEGER NOT NULL DEFAULT 0"),
    Triple("groups", "roles_firmados", "BLOB"),
    Triple("messages", "menciones", "TEXT"),
    Triple("messages", "me_menciona", "INTEGER NOT NULL DEFAULT 0"),
    Triple("contacts", "soporta_mencion", "INTEGER NOT NULL DEFAULT 0"),
    Triple("groups", "permisos_version", "INTEGER NOT NULL DEFAULT 0"),
    Triple("groups", "permisos_flags", "INTEGER NOT NULL DEFAULT 0"),
    Triple("groups", "permisos_firmados", "BLOB"),
    Triple("group_members", "moderador", "INTEGER NOT NULL DEFAULT 0"),
    Triple("group_members", "presentador", "TEXT"),
    Triple("groups", "solicitado", "REAL"),
    Triple("encuestas", "cerrada", "INTEGER NOT NULL DEFAULT 0"),
    Triple("encuestas", "autor", "TEXT"),
    Triple("messages", "cabecera_bytes", "INTEGER NOT NULL DEFAULT 0"),
    Triple("messages", "cola_bytes", "INTEGER NOT NULL DEFAULT 0"),
    Triple("contacts", "soporta_gb", "INTEGER NOT NULL DEFAULT 0"),
    Triple("messages", "read", "INTEGER NOT NULL DEFAULT 1"),
    Triple("messages", "remitente", "TEXT"),
    Triple("messages", "group_parent", "TEXT"),
    Triple("messages", "paquete_id", "TEXT"),
    Triple("contacts", "via_group_id", "TEXT"),
    Triple("invitations", "group_id", "TEXT"),
    Triple("contacts", "peer_bundle", "TEXT"),
    Triple("contacts", "fallos_sesion", "INTEGER NOT NULL DEFAULT 0"),
    Triple("contacts", "claves_sobre", "BLOB"),
    Triple("contacts", "peer_kem", "BLOB"),
    Triple("contacts", "sobre_v4", "INTEGER NOT NULL DEFAULT 0"),
    Triple("canales_propios", "etapa", "INTEGER NOT NULL DEFAULT 0"),
    Triple("canales_propios", "etapa_seq", "INTEGER NOT NULL DEFAULT 0"),
    Triple("canales_propios", "corte_seq", "INTEGER NOT NULL DEFAULT 0"),
    Triple("publicaciones", "etapa", "INTEGER NOT NULL DEFAULT 0"),
    Triple("suscripciones", "etapas", "INTEGER NOT NULL DEFAULT 0"),
    Triple("suscripciones", "desde_seq", "INTEGER NOT NULL DEFAULT 0"),
    Triple("suscripciones", "caducada", "INTEGER NOT NULL DEFAULT 0"),
    Triple("canales_propios", "sondeos", "INTEGER NOT NULL DEFAULT 0"),
    Triple("canales_propios", "bytes_servidos", "INTEGER NOT NULL DEFAULT 0"),
    Triple("suscripciones", "bytes_recibidos", "INTEGER NOT NULL DEFAULT 0"),
    Triple("suscripciones", "ultimo_ok", "REAL"),
    Triple("groups", "bytes_enviados", "INTEGER NOT NULL DEFAULT 0"),
    Triple("contacts", "identity_mldsa", "BLOB"),
    Triple("contacts", "caducado", "INTEGER NOT NULL DEFAULT 0"),
    Triple("contacts", "pendiente_invite_id", "TEXT"),
    Triple("contacts", "pendiente_hash", "BLOB"),
    Triple("contacts", "pendiente_rechazada", "INTEGER NOT NULL DEFAULT 0"),
    Triple("groups", "admin_identidad", "BLOB"),
    Triple("groups", "caducado", "INTEGER NOT NULL DEFAULT 0"),
    Triple("publicaciones", "firma_pq", "BLOB"),
    Triple("suscripciones", "mldsa", "BLOB"),
    Triple("suscripciones", "canal_hash", "BLOB"),
    Triple("suscripciones", "version_anterior", "INTEGER NOT NULL DEFAULT 0"),
    Triple("messages", "reel_id", "TEXT"),
    Triple("messages", "reel_indice", "INTEGER NOT NULL DEFAULT 0"),
    Triple("messages", "reel_publicado", "INTEGER NOT NULL DEFAULT 0"),
    Triple("messages", "reel_caduca", "INTEGER NOT NULL DEFAULT 0"),
    Triple("messages", "reel_visto", "INTEGER NOT NULL DEFAULT 0"),
    Triple("contacts", "soporta_reels", "INTEGER NOT NULL DEFAULT 0"),
    Triple("contacts", "reels_excluido", "INTEGER NOT NULL DEFAULT 0"),
    Triple("contacts", "reels_ocultos", "INTEGER NOT NULL DEFAULT 0"),
    Triple("contacts", "soporta_grande", "INTEGER NOT NULL DEFAULT 0"),
    Triple("contacts", "nombre_visible", "TEXT"),
    Triple("groups", "formato", "INTEGER NOT NULL DEFAULT 2"),
    Triple("groups", "ultimo_propio", "TEXT"),
    Triple("group_members", "presentado_en", "REAL"),
    Triple("group_members", "ultimo_visto", "TEXT"),
    Triple("messages", "anterior_autor", "TEXT"),
    Triple("messages", "hueco", "INTEGER NOT NULL DEFAULT 0"),
    Triple("messages", "entregadas", "INTEGER NOT NULL DEFAULT 0"),
)

/** Separador de opciones dentro de un mismo texto (U+001F). */
private const val SEP_OPCIONES = "\u001f"

/**
 * The fifteen columns follow the declaration order of agenda, from msg_id at index 0 to etiqueta
 * at 14. A cursor read by index depends on that order, so a new column belongs at the end. agenda
 * has no entries in ADDED_COLUMNS, and a column added there later is read only if it is also
 * listed here.
 */
private const val COLUMNAS_AGENDA = "msg_id, tipo, dia_entero, cuando_local, zona, duracion_min, regla, excepciones, avisos, proximo, avisado, pospuesto, hecha, hecha_hasta, etiqueta"

/** Tipos de mensaje que se ven en una conversación (el resto son filas de la cola). */
private const val VISIBLES = "('text', 'attachment', 'group_text', 'encuesta')"

/** Filas de fragmentos entrantes que la versión anterior guardaba en messages: (peer_id, patrón del id). */
private const val FRAGMENTO_VIEJO = "peer_id = ? AND direction = 'incoming' AND msg_type = 'fragment' AND id LIKE ?"

/** Ids de las copias de un clip (el clip va como parámetro). */
private const val COPIAS = "SELECT id FROM messages WHERE msg_type = 'reel_copia' AND group_parent = ?"

/** Huérfanos de grupo que se guardan como mucho por grupo. */
private const val MAX_HUERFANOS = 500

/** Columnas que la 1.x tenía NOT NULL y que la 2.0 deja nulas: su tabla se rehace. */
private val NOT_NULL_1X = mapOf("group_members" to setOf("ed25519", "x25519"), "suscripciones" to setOf("ed25519"))

/**
 * La base cifrada de la aplicación sobre un [Almacen]: contactos, mensajes y su cola, grupos,
 * historias, canales, agenda, Buzón y ajustes. Al abrirse crea el esquema o lo pone al día.
 * Todas las llamadas pasan por un mismo cerrojo; [locked] agrupa varias en un paso.
 */
class SecureStorage(private val almacen: Almacen) {

    private val cerrojo = Cerrojo()

    @Volatile private var ultimoRemitente: String? = null

    init {
        val sentencias = SCHEMA.split(';').filter { s -> s.lines().any { it.isNotBlank() && !it.trim().startsWith("--") } }
        sentencias.forEach { ejecutar(it) }
        for ((tabla, viejas) in NOT_NULL_1X) {
            if (columnas(tabla).any { (nombre, notNull) -> notNull && nombre in viejas }) reconstruir(tabla, sentencias)
        }
        ADDED_COLUMNS.map { it.first }.distinct().forEach { añadirColumnas(it) }
    }

    // ---- filas guardadas ----

    /** Un contacto tal como está guardado. */
    data class StoredContact(
        val peerId: String, val displayName: String, val address: String?, val identidad: PublicIdentity?,
        val verified: Boolean, val ephemeralTtl: Int?, val viaGroupId: String?, val foto: ByteArray?,
        val fotoVersion: Long, val soportaPerfil: Boolean, val perfilEnviado: Long, val bloqueado: Boolean,
        val soportaUnaVez: Boolean, val soportaGb: Boolean, val soportaReels: Boolean, val reelsExcluido: Boolean,
        val reelsOcultos: Boolean, val soportaGrande: Boolean, val nombreVisible: String?, val fallosSesion: Int,
        val peerBundle: String?, val caducado: Boolean, val pendienteInviteId: String?, val pendienteHash: ByteArray?,
        val pendienteRechazada: Boolean,
    ) {
        /** A la espera de las claves de su invitación. */
        val pendiente: Boolean get() = pendienteInviteId != null
    }

    /** Una invitación propia. */
    data class StoredInvitation(
        val inviteId: String, val label: String, val createdAt: Double, val usedBy: String?, val usedAt: Double?,
        val useCount: Int, val revoked: Boolean, val groupId: String?,
    )

    /** Un mensaje (o una fila de la cola) tal como está guardado; el cuerpo nulo se lee "". */
    data class StoredMessage(
        val id: String, val peerId: String, val outgoing: Boolean, val msgType: String, val body: String,
        val state: String, val replyTo: String?, val attemptCount: Int, val createdAt: Double, val ephemeralTtl: Int?,
        val remitente: String?, val groupParent: String?, val pie: String?, val fijado: Boolean, val pendiente: Boolean,
        val recordatorio: Double?, val programado: Double?, val editado: Boolean, val borradoRemoto: Boolean,
        val borradoPorOtro: Boolean, val unaVez: Int, val menciones: String?, val meMenciona: Boolean,
        val cabeceraBytes: Int, val colaBytes: Int, val anteriorAutor: String?, val hueco: Boolean, val reelId: String?,
        val reelIndice: Int, val reelPublicado: Long, val reelCaduca: Long,
    )

    /** Una fila de la cola que toca enviar. */
    data class DueMessage(val id: String, val peerId: String, val msgType: String, val attemptCount: Int, val createdAt: Double)

    /** Un sobre saliente aún sin confirmar, con lo necesario para recifrarlo. */
    data class SalienteEnCola(
        val id: String, val peerId: String, val msgType: String, val body: String, val replyTo: String?,
        val fragmentIndex: Int?, val groupParent: String?, val paqueteId: String?, val state: String, val blob: ByteArray,
    )

    /** Un sobre entrante ya procesado, por su huella. */
    data class ReceivedEnvelope(val peerId: String, val msgId: String, val fragmentIndex: Int?)

    /** Una copia de grupo que espera la sesión con su destinatario, con los datos del mensaje padre. */
    data class CopiaDiferida(
        val id: String, val groupId: String, val parentId: String, val body: String, val replyTo: String?,
        val menciones: String?, val anteriorAutor: String?, val ephemeralTtl: Int?,
    )

    /** Un mensaje de grupo guardado a la espera de que su remitente sea miembro activo. */
    data class HuerfanoGrupo(val id: String, val remitente: String, val cuerpo: ByteArray)

    /** Un recordatorio suelto vencido. */
    data class RecordatorioVencido(val id: String, val chatId: String, val texto: String)

    /** Una transferencia de archivo grande, saliente o entrante. */
    data class Transferencia(
        val id: String, val peerId: String, val direccion: String, val origen: String?, val nombre: String,
        val pie: String?, val ttl: Int?, val totalBytes: Long, val totalFrag: Int, val trozo: Int, val cabeceraBytes: Long,
        val colaBytes: Long, val siguiente: Int, val confirmados: Int, val recibidos: ByteArray?, val ultimoOk: Double,
        val copiaLocal: Boolean, val estado: String, val createdAt: Double,
    )

    /** Un paquete de sobres para llevar a mano. */
    data class PaqueteGuardado(
        val id: String, val peerId: String, val epoca: Int, val nSobres: Int, val bytes: Long, val estado: String,
        val createdAt: Double,
    )

    /** Un grupo tal como está guardado. */
    data class StoredGroup(
        val groupId: String, val nombre: String, val nombreLocal: String?, val adminPeerId: String,
        val adminIdentidad: PublicIdentity?, val listaVersion: Int, val listaFirmada: ByteArray?, val soyAdmin: Boolean,
        val estado: String, val ephemeralTtl: Int?, val bytesEnviados: Long, val foto: ByteArray?, val fotoVersion: Long,
        val rolesVersion: Int, val rolesFirmados: ByteArray?, val permisosVersion: Int, val permisosFlags: Int,
        val permisosFirmados: ByteArray?, val solicitado: Double?, val caducado: Boolean, val formato: Int,
        val ultimoPropio: String?, val createdAt: Double,
    ) {
        /** Régimen de grupo grande (formato 3). */
        val grande: Boolean get() = formato == 3
    }

    /** Un miembro de un grupo. */
    data class StoredGroupMember(
        val peerId: String, val onion: String?, val estado: String, val presentado: Boolean, val rol: Int = 0,
        val moderador: Boolean = false, val presentador: String? = null, val presentadoEn: Double? = null,
        val ultimoVisto: String? = null,
    )

    /** Un clip de historia, propio o de un contacto. */
    data class ReelGuardado(
        val id: String, val peerId: String, val outgoing: Boolean, val reelId: String, val indice: Int,
        val publicadoEn: Long, val caducaEn: Long, val nombre: String, val pie: String?, val visto: Boolean,
        val creadoEn: Double,
    )

    /** Una reacción: [objetivo] es el mensaje, [emoji] vacío la retira. */
    data class ReaccionGuardada(val objetivo: String, val emoji: String, val mia: Boolean, val autor: String?, val peerId: String)

    /** Una encuesta de grupo; [autor] nulo = la emití yo. */
    data class EncuestaGuardada(
        val id: String, val groupId: String, val opciones: List<String>, val multiple: Boolean, val cerrada: Boolean,
        val autor: String?,
    )

    /** El voto vigente de un miembro. */
    data class VotoGuardado(val encuestaId: String, val peerId: String, val indices: List<Int>)

    /** Una semilla de la clave del par. */
    data class SemillaPar(val id: Int, val semilla: ByteArray, val propia: Boolean, val estado: String, val createdAt: Double)

    /** Un contacto de la 1.x al que despedirse. */
    data class ContactoDespedida(val peerId: String, val address: String?, val identityX25519: ByteArray)

    /** Un canal propio. */
    data class CanalPropio(
        val canalId: String, val nombre: String, val descripcion: String, val onion: String?, val seqActual: Int,
        val sondeos: Int, val bytesServidos: Long, val foto: ByteArray?, val fotoSeq: Int, val etapa: Int,
        val etapaSeq: Int, val corteSeq: Int, val createdAt: Double,
    )

    /** Un post publicado en un canal propio. */
    data class Publicacion(
        val seq: Int, val fecha: Double, val hash: ByteArray, val hashAnterior: ByteArray, val cuerpo: ByteArray,
        val firma: ByteArray, val etapa: Int, val firmaPq: ByteArray,
    )

    /** Una suscripción a un canal ajeno. */
    data class Suscripcion(
        val canalId: String, val nombre: String, val nombreLocal: String?, val descripcion: String, val onion: String,
        val identidad: Canal.IdentidadCanal?, val canalHash: ByteArray, val versionAnterior: Boolean,
        val claveLectura: ByteArray, val ultimoSeq: Int, val ultimoHash: ByteArray?, val sondeoFondo: Boolean,
        val ephemeralTtl: Int?, val leidoHasta: Int, val bytesRecibidos: Long, val ultimoOk: Double?, val foto: ByteArray?,
        val fotoSeq: Int, val etapas: Int, val desdeSeq: Int, val caducada: Boolean, val createdAt: Double,
    )

    /** Un post leído de una suscripción. */
    data class Lectura(val seq: Int, val fecha: Double, val cuerpo: ByteArray, val hash: ByteArray, val llegada: Double)

    /** Lo local de un chat en la lista: silenciado, fijado, archivado, borrador y nota. */
    data class EstadoChat(
        val silenciado: Boolean = false, val fijado: Boolean = false, val archivado: Boolean = false,
        val borrador: String = "", val nota: String = "",
    )

    /** Una fila de la agenda, en el orden de [COLUMNAS_AGENDA]. */
    data class AgendaFila(
        val msgId: String, val tipo: Int, val diaEntero: Boolean, val cuandoLocal: String?, val zona: String?,
        val duracionMin: Int?, val regla: String?, val excepciones: String?, val avisos: String, val proximo: Double?,
        val avisado: Double?, val pospuesto: Double?, val hecha: Double?, val hechaHasta: String?, val etiqueta: Int,
    )

    // ---- contactos ----

    /** Los contactos vigentes. */
    fun listContacts(): List<StoredContact> = filas("SELECT * FROM contacts WHERE caducado = 0") { contacto(it) }

    /** Los contactos caducados (archivados de la 1.x). */
    fun listContactsCaducados(): List<StoredContact> = filas("SELECT * FROM contacts WHERE caducado = 1") { contacto(it) }

    /**
     * Da de alta un contacto o actualiza su nombre, dirección, identidad y verificación. Un
     * contacto nuevo habla el protocolo de esta versión: perfil, lectura única, menciones y
     * archivos grandes.
     */
    fun upsertContact(peerId: String, displayName: String, onionAddress: String?, identidad: PublicIdentity?, verified: Boolean = false) =
        ejecutar(
            "INSERT INTO contacts (peer_id, display_name, onion_address, identity_ed25519, identity_mldsa, identity_x25519, verified, " +
                "soporta_perfil, soporta_una_vez, soporta_mencion, soporta_gb) VALUES (?, ?, ?, ?, ?, ?, ?, 1, 1, 1, 1) " +
                "ON CONFLICT(peer_id) DO UPDATE SET display_name = excluded.display_name, " +
                "onion_address = coalesce(excluded.onion_address, onion_address), " +
                "identity_ed25519 = coalesce(excluded.identity_ed25519, identity_ed25519), " +
                "identity_mldsa = coalesce(excluded.identity_mldsa, identity_mldsa), " +
                "identity_x25519 = coalesce(excluded.identity_x25519, identity_x25519), verified = excluded.verified",
            peerId, displayName, onionAddress, identidad?.ed25519Public, identidad?.mlDsaPublic, identidad?.x25519Public, verified,
        )

    /** Marca el contacto como verificado o lo desmarca. */
    fun setVerified(peerId: String, verified: Boolean) = contactoPon("verified", peerId, verified)

    /** Anota la invitación del contacto con la que lo añadí. */
    fun setPeerInviteId(peerId: String, inviteId: String) = contactoPon("peer_invite_id", peerId, inviteId)

    /** Deja el contacto pendiente de la invitación compacta [inviteId] con el hash de su identidad; null, null lo saca. */
    fun setPendiente(peerId: String, inviteId: String?, idHash: ByteArray?) = ejecutar(
        "UPDATE contacts SET pendiente_invite_id = ?, pendiente_hash = ? WHERE peer_id = ?", inviteId, idHash, peerId,
    )

    /** Marca que el anfitrión de la invitación compacta ya no la tiene. */
    fun setPendienteRechazada(peerId: String, rechazada: Boolean) = contactoPon("pendiente_rechazada", peerId, rechazada)

    /** Borra el contacto con su conversación, sus transferencias y sus claves del par. */
    fun deleteContact(peerId: String) = locked {
        for (t in listOf("messages", "transferencias", "acks_pendientes", "paquetes", "claves_par", "par_estado",
            "buzon_de_contacto", "buzon_contactos", "contacts")) ejecutar("DELETE FROM $t WHERE peer_id = ?", peerId)
    }

    /** Si el contacto está bloqueado. */
    fun isBloqueado(peerId: String): Boolean = leerEntero("SELECT bloqueado FROM contacts WHERE peer_id = ?", peerId) != 0

    /** Bloquea o desbloquea el contacto. */
    fun setBloqueado(peerId: String, bloqueado: Boolean) = contactoPon("bloqueado", peerId, bloqueado)

    /** La dirección .onion del contacto. */
    fun getOnionAddress(peerId: String): String? = leerTexto("SELECT onion_address FROM contacts WHERE peer_id = ?", peerId)

    /** La clave X25519 de la identidad del contacto. */
    fun identityX25519(peerId: String): ByteArray? = leerBlob("SELECT identity_x25519 FROM contacts WHERE peer_id = ?", peerId)

    /** La invitación del contacto guardada para rehacer la sesión. */
    fun peerBundle(peerId: String): String? = leerTexto("SELECT peer_bundle FROM contacts WHERE peer_id = ?", peerId)

    /** Guarda la invitación del contacto. */
    fun setPeerBundle(peerId: String, bundle: String?) = contactoPon("peer_bundle", peerId, bundle)

    /** El id de la invitación del contacto que usé para añadirlo. */
    fun peerInviteId(peerId: String): String? = leerTexto("SELECT peer_invite_id FROM contacts WHERE peer_id = ?", peerId)

    /** El id de mi invitación con la que llegó el contacto. */
    fun myInviteId(peerId: String): String? = leerTexto("SELECT my_invite_id FROM contacts WHERE peer_id = ?", peerId)

    /** Anota con qué invitación mía llegó el contacto. */
    fun setMyInviteId(peerId: String, inviteId: String) = contactoPon("my_invite_id", peerId, inviteId)

    /** Anota el grupo por el que llegó el contacto. */
    fun setViaGroup(peerId: String, groupId: String) = contactoPon("via_group_id", peerId, groupId)

    /** Guarda la clave ML-KEM del contacto. */
    fun setPeerKem(peerId: String, kem: ByteArray?) = contactoPon("peer_kem", peerId, kem)

    /** La clave ML-KEM del contacto. */
    fun peerKem(peerId: String): ByteArray? = leerBlob("SELECT peer_kem FROM contacts WHERE peer_id = ?", peerId)

    /** Anota si el contacto abre sobres híbridos (v4). */
    fun setSobreV4(peerId: String, si: Boolean) = contactoPon("sobre_v4", peerId, si)

    /** Si el contacto abre sobres híbridos (v4). */
    fun sobreV4(peerId: String): Boolean = leerEntero("SELECT sobre_v4 FROM contacts WHERE peer_id = ?", peerId) != 0

    /** El handshake que aún acompaña a los sobres hacia el contacto. */
    fun getPendingHandshake(peerId: String): ByteArray? = leerBlob("SELECT pending_handshake FROM contacts WHERE peer_id = ?", peerId)

    /** Guarda o quita (null) el handshake pendiente. */
    fun setPendingHandshake(peerId: String, handshake: ByteArray?) = contactoPon("pending_handshake", peerId, handshake)

    /** El estado de la sesión con el contacto, en JSON. */
    fun loadRatchetStateJson(peerId: String): String? = leerTexto("SELECT ratchet_state FROM contacts WHERE peer_id = ?", peerId)

    /** Guarda el estado de la sesión con el contacto. */
    fun saveRatchetState(peerId: String, json: String) = contactoPon("ratchet_state", peerId, json)

    /** Las claves de sobre de cada contacto que las tiene, concatenadas. */
    fun clavesSobreDeTodos(): List<Pair<String, ByteArray>> =
        filas("SELECT peer_id, claves_sobre FROM contacts WHERE claves_sobre IS NOT NULL") { it.str(0) to it.bytes(1)!! }

    /** Guarda (o quita) las claves de sobre del contacto. */
    fun setClavesSobre(peerId: String, claves: ByteArray?) = contactoPon("claves_sobre", peerId, claves)

    /** Suma un sobre del contacto que no se pudo abrir y devuelve cuántos van seguidos. */
    fun bumpFalloSesion(peerId: String): Int = locked {
        ejecutar("UPDATE contacts SET fallos_sesion = fallos_sesion + 1 WHERE peer_id = ?", peerId)
        leerEntero("SELECT fallos_sesion FROM contacts WHERE peer_id = ?", peerId)
    }

    /** Pone a cero los fallos de sesión del contacto. */
    fun resetFalloSesion(peerId: String) = contactoPon("fallos_sesion", peerId, 0)

    /** Si el contacto me ha escrito al menos [n] veces desde mi envío más antiguo sin confirmar. */
    fun meEscribeSinLeerme(peerId: String, n: Int): Boolean = leerEntero(
        "SELECT count(*) FROM messages WHERE peer_id = ? AND direction = 'incoming' AND created_at > " +
            "(SELECT min(created_at) FROM messages WHERE peer_id = ? AND direction = 'outgoing' AND state = 'sent_unconfirmed')",
        peerId, peerId,
    ) >= n

    /** Guarda la foto de perfil del contacto y su versión. */
    fun setContactFoto(peerId: String, foto: ByteArray?, version: Long) =
        ejecutar("UPDATE contacts SET foto = ?, foto_version = ? WHERE peer_id = ?", foto, version, peerId)

    /** Guarda el nombre que el contacto anuncia. */
    fun setContactNombreVisible(peerId: String, nombre: String) = contactoPon("nombre_visible", peerId, nombre)

    /** Anota la versión de mi perfil que se le encoló al contacto. */
    fun setPerfilEnviado(peerId: String, version: Long) = contactoPon("perfil_enviado", peerId, version)

    /** Borra el perfil que aún no ha confirmado el contacto. */
    fun deletePendingPerfil(peerId: String) = ejecutar(
        "DELETE FROM messages WHERE peer_id = ? AND msg_type = 'perfil' AND state IN ('pending', 'sent_unconfirmed')", peerId,
    )

    /** Anota que el contacto lee grupos y perfiles grandes. */
    fun setSoportaGrande(peerId: String) = contactoPon("soporta_grande", peerId, true)

    /** Anota que el contacto recibe historias. */
    fun setSoportaReels(peerId: String) = contactoPon("soporta_reels", peerId, true)

    /** Saca o vuelve a poner al contacto en la audiencia de mis historias. */
    fun setReelsExcluido(peerId: String, excluido: Boolean) = contactoPon("reels_excluido", peerId, excluido)

    /** Oculta o muestra las historias del contacto. */
    fun setReelsOcultos(peerId: String, ocultos: Boolean) = contactoPon("reels_ocultos", peerId, ocultos)

    /** La dirección del Buzón del contacto. */
    fun buzonDeContacto(peerId: String): String? = leerTexto("SELECT direccion FROM buzon_de_contacto WHERE peer_id = ?", peerId)

    /** Guarda la dirección del Buzón del contacto. */
    fun setBuzonDeContacto(peerId: String, direccion: String) =
        ejecutar("INSERT OR REPLACE INTO buzon_de_contacto (peer_id, direccion) VALUES (?, ?)", peerId, direccion)

    /** El remitente del último sobre abierto (solo en memoria). */
    val ultimoRemitenteAbierto: String? get() = ultimoRemitente

    /** Anota el remitente del último sobre abierto. */
    fun setUltimoRemitenteAbierto(peerId: String) {
        ultimoRemitente = peerId
    }

    /** El temporizador de mensajes efímeros del contacto, en segundos. */
    fun getEphemeralTtl(peerId: String): Int? = leerEnteroN("SELECT ephemeral_ttl FROM contacts WHERE peer_id = ?", peerId)

    /** Pone o quita (null) el temporizador de mensajes efímeros del contacto. */
    fun setEphemeralTtl(peerId: String, segundos: Int?) = contactoPon("ephemeral_ttl", peerId, segundos)

    // ---- invitaciones ----

    /** Una invitación propia por su id. */
    fun invitation(inviteId: String): StoredInvitation? = una("SELECT * FROM invitations WHERE invite_id = ?", inviteId) { invitacion(it) }

    /** Las invitaciones propias, la más nueva primero. */
    fun listInvitations(): List<StoredInvitation> = filas("SELECT * FROM invitations ORDER BY created_at DESC") { invitacion(it) }

    /** Registra una invitación propia; con [groupId] es la de un miembro de ese grupo. */
    fun createInvitation(inviteId: String, label: String, groupId: String? = null) = ejecutar(
        "INSERT INTO invitations (invite_id, label, created_at, group_id) VALUES (?, ?, ?, ?)", inviteId, label, ahora(), groupId,
    )

    /** Borra una invitación propia. */
    fun deleteInvitation(inviteId: String) = ejecutar("DELETE FROM invitations WHERE invite_id = ?", inviteId)

    /** Anota que [peerId] usó la invitación. */
    fun markInvitationUsed(inviteId: String, peerId: String) = ejecutar(
        "UPDATE invitations SET used_by = ?, used_at = ?, use_count = use_count + 1 WHERE invite_id = ?", peerId, ahora(), inviteId,
    )

    // ---- clave del par ----

    /** Las semillas del par con el contacto, la más nueva primero. */
    fun semillasPar(peerId: String): List<SemillaPar> =
        filas("SELECT * FROM claves_par WHERE peer_id = ? ORDER BY created_at DESC, rowid DESC", peerId) {
            SemillaPar(it.ent("id"), it.bin("semilla")!!, it.bool("propia"), it.str("estado"), it.dbl("created_at"))
        }

    /** Lo último que anunció el contacto: (uso, eco); (0, 0) si nada. */
    fun parEstado(peerId: String): Pair<Int, Int> =
        una("SELECT uso_suyo, eco_suyo FROM par_estado WHERE peer_id = ?", peerId) { it.entero(0) to it.entero(1) } ?: (0 to 0)

    /** Guarda lo último que anunció el contacto. */
    fun setParEstado(peerId: String, uso: Int, eco: Int) =
        ejecutar("INSERT OR REPLACE INTO par_estado (peer_id, uso_suyo, eco_suyo) VALUES (?, ?, ?)", peerId, uso, eco)

    /** Guarda una semilla del par. */
    fun guardarSemillaPar(peerId: String, id: Int, semilla: ByteArray, propia: Boolean, estado: String) = ejecutar(
        "INSERT OR REPLACE INTO claves_par (peer_id, id, semilla, propia, estado, created_at) VALUES (?, ?, ?, ?, ?, ?)",
        peerId, id, semilla, propia, estado, ahora(),
    )

    /** Cambia el estado de una semilla del par. */
    fun setEstadoSemillaPar(peerId: String, id: Int, estado: String) =
        ejecutar("UPDATE claves_par SET estado = ? WHERE peer_id = ? AND id = ?", estado, peerId, id)

    /** Borra una semilla del par. */
    fun borrarSemillaPar(peerId: String, id: Int) = ejecutar("DELETE FROM claves_par WHERE peer_id = ? AND id = ?", peerId, id)

    /** Ejecuta [bloque] con la base para sí, sin que otro hilo intercale llamadas. */
    fun <T> locked(bloque: () -> T): T = bloqueado(cerrojo, bloque)

    // ---- mensajes y cola ----

    /**
     * Guarda un mensaje o una fila de la cola. [envelope] es el sobre sellado (vacío si no viaja
     * esta fila) y [bucket] su cubeta; los tiempos de reel van en ms. Un id repetido se ignora.
     * Lo entrante queda sin leer.
     */
    fun enqueueMessage(
        id: String,
        peerId: String,
        direction: String,
        envelope: ByteArray,
        bucket: String,
        body: String? = null,
        msgType: String = "text",
        fragmentIndex: Int? = null,
        totalFragments: Int? = null,
        replyTo: String? = null,
        ephemeralTtl: Int? = null,
        remitente: String? = null,
        groupParent: String? = null,
        pie: String? = null,
        state: String = "pending",
        unaVez: Int = 0,
        cabeceraBytes: Int = 0,
        colaBytes: Int = 0,
        menciones: String? = null,
        meMenciona: Boolean = false,
        anteriorAutor: String? = null,
        hueco: Boolean = false,
        reelId: String? = null,
        reelIndice: Int = 0,
        reelPublicado: Long = 0,
        reelCaduca: Long = 0,
    ) = ejecutar(
        "INSERT OR IGNORE INTO messages (id, peer_id, direction, ciphertext_blob, bucket_size, body, msg_type, fragment_index, " +
            "total_fragments, reply_to, ephemeral_ttl, remitente, group_parent, pie, state, una_vez, cabecera_bytes, cola_bytes, " +
            "menciones, me_menciona, anterior_autor, hueco, reel_id, reel_indice, reel_publicado, reel_caduca, read, created_at) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        id, peerId, direction, envelope, bucket, body, msgType, fragmentIndex, totalFragments, replyTo, ephemeralTtl, remitente,
        groupParent, pie, state, unaVez, cabeceraBytes, colaBytes, menciones, meMenciona, anteriorAutor, hueco, reelId, reelIndice,
        reelPublicado, reelCaduca, direction != "incoming", ahora(),
    )

    /** Un mensaje por su id. */
    fun storedMessage(id: String): StoredMessage? = una("SELECT * FROM messages WHERE id = ?", id) { mensaje(it) }

    /** Si hay una fila con ese id. */
    fun messageExists(id: String): Boolean = existe("SELECT 1 FROM messages WHERE id = ?", id)

    /** El estado de entrega de un mensaje. */
    fun messageState(id: String): String? = leerTexto("SELECT state FROM messages WHERE id = ?", id)

    /** Cambia el estado de entrega de un mensaje. */
    fun markState(id: String, state: String) = mensajePon("state", id, state)

    /** Da por confirmado un mensaje. */
    fun markAcked(id: String) = locked {
        ejecutar("UPDATE messages SET state = 'acked', acked_at = ? WHERE id = ?", ahora(), id)
        ejecutar("DELETE FROM en_buzon WHERE msg_id = ?", id)
        ejecutar("DELETE FROM por_radio WHERE msg_id = ?", id)
    }

    /** Anota un envío hecho: queda sin confirmar y se reintenta tras [backoff] segundos. */
    fun markAttempt(id: String, backoff: Double) = ejecutar(
        "UPDATE messages SET state = 'sent_unconfirmed', attempt_count = attempt_count + 1, next_retry_at = ? WHERE id = ?",
        ahora() + backoff, id,
    )

    /** Anota un envío fallido: sigue pendiente y se reintenta tras [backoff] segundos. */
    fun rescheduleAsPending(id: String, backoff: Double) = ejecutar(
        "UPDATE messages SET state = 'pending', attempt_count = attempt_count + 1, next_retry_at = ? WHERE id = ?",
        ahora() + backoff, id,
    )

    /** Devuelve a pendiente lo enviado sin confirmar cuyo plazo ya pasó (de [peerId] o de todos). */
    fun requeueExpiredUnconfirmed(peerId: String? = null) = ejecutar(
        "UPDATE messages SET state = 'pending' WHERE direction = 'outgoing' AND state = 'sent_unconfirmed' " +
            "AND next_retry_at <= ? AND (? IS NULL OR peer_id = ?)",
        ahora(), peerId, peerId,
    )

    /** Las filas pendientes con sobre a las que ya toca salir, de [peerId] o de todos. */
    fun dueForRetry(peerId: String? = null): List<DueMessage> = filas(
        "SELECT * FROM messages WHERE direction = 'outgoing' AND state = 'pending' AND length(ciphertext_blob) > 0 " +
            "AND (next_retry_at IS NULL OR next_retry_at <= ?) AND (? IS NULL OR peer_id = ?) ORDER BY created_at, rowid",
        ahora(), peerId, peerId,
    ) { DueMessage(it.str("id"), it.str("peer_id"), it.str("msg_type"), it.ent("attempt_count"), it.dbl("created_at")) }

    /** Los ids de lo que aún no ha confirmado el contacto; con [todo], también lo fallido. */
    fun pendingOutgoingIds(peerId: String, todo: Boolean = false): List<String> = filas(
        "SELECT id FROM messages WHERE peer_id = ? AND direction = 'outgoing' AND length(ciphertext_blob) > 0 " +
            "AND state IN ('pending', 'sent_unconfirmed'${if (todo) ", 'failed'" else ""})",
        peerId,
    ) { it.str(0) }

    /** Programa una fila para el próximo tick. */
    fun scheduleNow(id: String) = mensajePon("next_retry_at", id, null)

    /** Programa para ya todo lo pendiente del contacto. */
    fun adelantarPendientes(peerId: String) = ejecutar(
        "UPDATE messages SET next_retry_at = NULL WHERE peer_id = ? AND direction = 'outgoing' AND state = 'pending'", peerId,
    )

    /** El sobre guardado de una fila, o null si no lleva. */
    fun blobOf(id: String): ByteArray? =
        leerBlob("SELECT ciphertext_blob FROM messages WHERE id = ? AND length(ciphertext_blob) > 0", id)

    /** Vacía el sobre de una fila ya confirmada. */
    fun clearBlob(id: String) = ejecutar("UPDATE messages SET ciphertext_blob = X'' WHERE id = ?", id)

    /** Borra un mensaje con sus fragmentos, su fecha de agenda y su transferencia. */
    fun deleteMessage(id: String) = locked {
        ejecutar("DELETE FROM messages WHERE id = ? OR id LIKE ?", id, "$id-%")
        ejecutar("DELETE FROM agenda WHERE msg_id = ?", id)
        ejecutar("DELETE FROM transferencias WHERE id = ?", id)
    }

    /** Borra solo la fila. */
    fun deleteMessageRow(id: String) = ejecutar("DELETE FROM messages WHERE id = ?", id)

    /** Los sobres salientes del contacto aún sin confirmar, en paquete incluidos. */
    fun salientesEnCola(peerId: String): List<SalienteEnCola> =
        salientes(peerId, "'pending', 'sent_unconfirmed', 'en_paquete'")

    /** Sustituye el sobre de una fila recifrada, que vuelve a la cola. */
    fun reemplazarSobre(id: String, sobre: ByteArray) = ejecutar(
        "UPDATE messages SET ciphertext_blob = ?, state = 'pending', next_retry_at = NULL, paquete_id = NULL WHERE id = ?", sobre, id,
    )

    /** Los mensajes que se ven en la conversación, del más viejo al más nuevo. */
    fun messagesFor(peerId: String): List<StoredMessage> =
        filas("SELECT * FROM messages WHERE peer_id = ? AND msg_type IN $VISIBLES ORDER BY created_at, rowid", peerId) { mensaje(it) }

    /** Sin leer por chat. */
    fun unreadCounts(): Map<String, Int> = porChat("direction = 'incoming' AND read = 0")

    /** Menciones sin leer por chat. */
    fun unreadMencionCounts(): Map<String, Int> = porChat("direction = 'incoming' AND read = 0 AND me_menciona = 1")

    /** Mensajes propios que aún no han salido, por chat. */
    fun pendientesPorChat(): Map<String, Int> = porChat("direction = 'outgoing' AND state IN ('pending', 'en_paquete')")

    /** Marca leída la conversación; devuelve si había algo sin leer. */
    fun markConversationRead(peerId: String): Boolean = locked {
        val habia = existe("SELECT 1 FROM messages WHERE peer_id = ? AND read = 0", peerId)
        if (habia) ejecutar("UPDATE messages SET read = 1 WHERE peer_id = ? AND read = 0", peerId)
        habia
    }

    /** Las reacciones del chat, de la más vieja a la más nueva. */
    fun reaccionesDe(chatId: String): List<ReaccionGuardada> = filas(
        "SELECT * FROM messages WHERE peer_id = ? AND msg_type IN ('reaccion', 'group_reaccion') ORDER BY created_at, rowid", chatId,
    ) { reaccion(it) }

    /** Fija o suelta un mensaje. */
    fun setMensajeFijado(id: String, fijado: Boolean) = mensajePon("fijado", id, fijado)

    /** Marca o desmarca un mensaje como pendiente. */
    fun setMensajePendiente(id: String, pendiente: Boolean) = mensajePon("pendiente", id, pendiente)

    /** Pone o quita (null) el recordatorio de un mensaje, en segundos Unix. */
    fun setRecordatorio(id: String, cuando: Double?) = mensajePon("recordatorio", id, cuando)

    /** Los recordatorios sueltos vencidos en [ahora]. */
    fun recordatoriosVencidos(ahora: Double): List<RecordatorioVencido> =
        filas("SELECT id, peer_id, body FROM messages WHERE recordatorio <= ?", ahora) {
            RecordatorioVencido(it.str(0), it.str(1), it.str(2))
        }

    /** Todos los recordatorios puestos: (id, instante). */
    fun recordatoriosPuestos(): List<Pair<String, Double>> =
        filas("SELECT id, recordatorio FROM messages WHERE recordatorio IS NOT NULL") { it.str(0) to it.real(1) }

    /** Fija la hora de salida de un programado, en segundos Unix. */
    fun setProgramado(id: String, cuando: Double) = mensajePon("programado", id, cuando)

    /** Los programados a los que ya les toca salir. */
    fun programadosVencidos(ahora: Double): List<StoredMessage> =
        filas("SELECT * FROM messages WHERE state = 'programado' AND programado <= ? ORDER BY programado", ahora) { mensaje(it) }

    /** Cambia el cuerpo de una nota propia. */
    fun setCuerpoDeNota(id: String, cuerpo: String) = mensajePon("body", id, cuerpo)

    /** Aplica una edición: cuerpo, menciones y si me nombran. */
    fun setEditado(id: String, cuerpo: String, menciones: String? = null, meMenciona: Boolean = false) = ejecutar(
        "UPDATE messages SET body = ?, menciones = ?, me_menciona = ?, editado = 1 WHERE id = ?", cuerpo, menciones, meMenciona, id,
    )

    /** Deja el mensaje como lápida (borrado para todos), sin texto ni pie. */
    fun marcarBorradoRemoto(id: String, porOtro: Boolean) = ejecutar(
        "UPDATE messages SET borrado_remoto = ?, body = '', pie = NULL WHERE id = ?", if (porOtro) 2 else 1, id,
    )

    /** Estado de lectura única: 0 no, 1 sin ver, 2 vista. */
    fun setUnaVez(id: String, valor: Int) = mensajePon("una_vez", id, valor)

    /** Los adjuntos del contacto que tienen fecha de agenda. */
    fun adjuntosConAgenda(peerId: String): Set<String> = filas(
        "SELECT id FROM messages WHERE peer_id = ? AND msg_type = 'attachment' AND id IN (SELECT msg_id FROM agenda)", peerId,
    ) { it.str(0) }.toSet()

    /** Los ids de los adjuntos del contacto; con [conReels], también los de sus historias. */
    fun attachmentIds(peerId: String, conReels: Boolean = false): List<String> = filas(
        "SELECT id FROM messages WHERE peer_id = ? AND msg_type IN ('attachment'${if (conReels) ", 'reel'" else ""})", peerId,
    ) { it.str(0) }

    /** Vacía la conversación; con [conservarAgenda] se quedan los mensajes con fecha. */
    fun clearConversation(peerId: String, conservarAgenda: Boolean = false) = ejecutar(
        "DELETE FROM messages WHERE peer_id = ?" + if (conservarAgenda) " AND id NOT IN (SELECT msg_id FROM agenda)" else "", peerId,
    )

    /** El sobre entrante ya procesado con esa huella. */
    fun receivedEnvelope(digest: String): ReceivedEnvelope? =
        una("SELECT peer_id, msg_id, fragment_index FROM received_envelopes WHERE digest = ?", digest) {
            ReceivedEnvelope(it.str(0), it.str(1), it.entN(2))
        }

    /** Recuerda un sobre entrante procesado. */
    fun rememberReceivedEnvelope(digest: String, peerId: String, msgId: String, fragmentIndex: Int?) = ejecutar(
        "INSERT OR REPLACE INTO received_envelopes (digest, peer_id, msg_id, fragment_index, created_at) VALUES (?, ?, ?, ?, ?)",
        digest, peerId, msgId, fragmentIndex, ahora(),
    )

    /** Olvida los sobres recordados hace más de [edadMaxima] segundos. */
    fun pruneReceivedEnvelopes(edadMaxima: Double) =
        ejecutar("DELETE FROM received_envelopes WHERE created_at < ?", ahora() - edadMaxima)

    /** Guarda un ACK que no pudo salir. */
    fun guardarAckPendiente(peerId: String, sobre: ByteArray) =
        ejecutar("INSERT INTO acks_pendientes (peer_id, sobre, created_at) VALUES (?, ?, ?)", peerId, sobre, ahora())

    /** Saca (y borra) los ACK pendientes del contacto. */
    fun sacarAcksPendientes(peerId: String): List<ByteArray> = locked {
        acksPendientesCopia(peerId).also { ejecutar("DELETE FROM acks_pendientes WHERE peer_id = ?", peerId) }
    }

    /** Cuántos ACK pendientes hay para el contacto. */
    fun acksPendientes(peerId: String): Int = leerEntero("SELECT count(*) FROM acks_pendientes WHERE peer_id = ?", peerId)

    /** Los ACK pendientes del contacto, sin sacarlos. */
    fun acksPendientesCopia(peerId: String): List<ByteArray> =
        filas("SELECT sobre FROM acks_pendientes WHERE peer_id = ? ORDER BY id", peerId) { it.bytes(0)!! }

    /** Anota que el mensaje quedó en un Buzón. */
    fun marcarEnBuzon(id: String) = ejecutar("INSERT OR REPLACE INTO en_buzon (msg_id, created_at) VALUES (?, ?)", id, ahora())

    /** Si el mensaje quedó en un Buzón. */
    fun estaEnBuzon(id: String): Boolean = existe("SELECT 1 FROM en_buzon WHERE msg_id = ?", id)

    /** Anota que el mensaje salió por la malla de radio. */
    fun marcarPorRadio(id: String) = ejecutar("INSERT OR REPLACE INTO por_radio (msg_id, created_at) VALUES (?, ?)", id, ahora())

    /** Si el mensaje salió por la malla de radio. */
    fun estaPorRadio(id: String): Boolean = existe("SELECT 1 FROM por_radio WHERE msg_id = ?", id)

    /** Si la fila es el fragmento de una copia de historia. */
    fun esFragmentoDeReel(id: String): Boolean =
        existe("SELECT 1 FROM messages WHERE id = ? AND msg_type = 'reel_copia'", id.substringBeforeLast('-'))

    /** Si están confirmados los fragmentos del adjunto: [total] si se conoce; si no (0), todos los guardados. */
    fun allFragmentsAcked(parentId: String, total: Int): Boolean {
        val (hay, confirmados) = fragmentos(parentId)
        return if (total > 0) confirmados >= total else hay > 0 && confirmados == hay
    }

    /** Avance de un adjunto saliente: (fragmentos, confirmados); [total] manda si es mayor que 0. */
    fun fragmentProgress(id: String, total: Int): Pair<Int, Int> =
        fragmentos(id).let { (hay, confirmados) -> (if (total > 0) total else hay) to confirmados }

    /** Cuántos fragmentos del adjunto han salido ya. */
    fun fragmentSent(id: String): Int = leerEntero(
        "SELECT count(*) FROM messages WHERE msg_type = 'fragment' AND direction = 'outgoing' AND id LIKE ? " +
            "AND state IN ('sent_unconfirmed', 'acked')",
        "$id-%",
    )

    /** Fija la fecha y el próximo reintento de una fila de demostración. */
    fun debugSeedTimes(id: String, createdAt: Double, nextRetryAt: Double) =
        ejecutar("UPDATE messages SET created_at = ?, next_retry_at = ? WHERE id = ?", createdAt, nextRetryAt, id)

    /** Borra los mensajes efímeros vencidos, avisando con el id de cada uno; devuelve cuántos. */
    fun purgeEphemeral(alBorrar: (String) -> Unit): Int =
        purgar("ephemeral_ttl > 0 AND created_at + ephemeral_ttl <= ?", ahora(), alBorrar)

    /** Borra las historias caducadas en [ahoraMs], avisando con el id de cada una; devuelve cuántas. */
    fun purgeReels(ahoraMs: Long, alBorrar: (String) -> Unit): Int =
        purgar("msg_type IN ('reel', 'reel_copia') AND reel_caduca > 0 AND reel_caduca <= ?", ahoraMs, alBorrar)

    // ---- ajustes ----

    /** Un ajuste, o null si no está. */
    fun getSetting(clave: String): String? = leerTexto("SELECT value FROM settings WHERE key = ?", clave)

    /** Guarda un ajuste. */
    fun setSetting(clave: String, valor: String) =
        ejecutar("INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)", clave, valor)

    // ---- transferencias ----

    /** Una transferencia por el id de su mensaje. */
    fun transferencia(id: String): Transferencia? = una("SELECT * FROM transferencias WHERE id = ?", id) { transferencia(it) }

    /** Las transferencias activas en una dirección ("outgoing"/"incoming"), de [peerId] o de todos. */
    fun transferenciasActivas(direccion: String, peerId: String? = null): List<Transferencia> = filas(
        "SELECT * FROM transferencias WHERE estado = 'activa' AND direccion = ? AND (? IS NULL OR peer_id = ?) ORDER BY created_at",
        direccion, peerId, peerId,
    ) { transferencia(it) }

    /** Registra (o rehace) una transferencia. */
    fun crearTransferencia(
        id: String,
        peerId: String,
        direccion: String,
        origen: String?,
        nombre: String,
        pie: String?,
        ttl: Int?,
        totalBytes: Long,
        totalFrag: Int,
        trozo: Int,
        cabeceraBytes: Int,
        colaBytes: Int,
        copiaLocal: Boolean,
    ) = ejecutar(
        "INSERT OR REPLACE INTO transferencias (id, peer_id, direccion, origen, nombre, pie, ttl, total_bytes, total_frag, trozo, " +
            "cabecera_bytes, cola_bytes, copia_local, ultimo_ok, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        id, peerId, direccion, origen, nombre, pie, ttl, totalBytes, totalFrag, trozo, cabeceraBytes, colaBytes, copiaLocal,
        ahora(), ahora(),
    )

    /** Anota el próximo fragmento a cifrar. */
    fun avanzarTransferencia(id: String, siguiente: Int) =
        ejecutar("UPDATE transferencias SET siguiente = ? WHERE id = ?", siguiente, id)

    /** Reactiva una transferencia rendida. */
    fun reactivarTransferencia(id: String) =
        ejecutar("UPDATE transferencias SET estado = 'activa', ultimo_ok = ? WHERE id = ?", ahora(), id)

    /** Cambia el estado de una transferencia ("activa", "hecha", "rendida"). */
    fun setEstadoTransferencia(id: String, estado: String) = ejecutar("UPDATE transferencias SET estado = ? WHERE id = ?", estado, id)

    /** Borra una transferencia. */
    fun borrarTransferencia(id: String) = ejecutar("DELETE FROM transferencias WHERE id = ?", id)

    /** Cuenta un fragmento saliente confirmado. */
    fun confirmarFragmentoTransferencia(id: String) =
        ejecutar("UPDATE transferencias SET confirmados = confirmados + 1, ultimo_ok = ? WHERE id = ?", ahora(), id)

    /** Si el fragmento entrante ya está escrito. */
    fun fragmentoRecibido(id: String, indice: Int): Boolean {
        val mapa = leerBlob("SELECT recibidos FROM transferencias WHERE id = ?", id) ?: return false
        return indice / 8 < mapa.size && ((mapa[indice / 8].toInt() shr (indice % 8)) and 1) == 1
    }

    /** Marca un fragmento entrante como escrito y devuelve cuántos hay ya. */
    fun marcarFragmentoRecibido(id: String, indice: Int, total: Int): Int = locked {
        val mapa = (leerBlob("SELECT recibidos FROM transferencias WHERE id = ?", id) ?: ByteArray(0)).copyOf((total + 7) / 8)
        mapa[indice / 8] = (mapa[indice / 8].toInt() or (1 shl (indice % 8))).toByte()
        ejecutar("UPDATE transferencias SET recibidos = ?, ultimo_ok = ? WHERE id = ?", mapa, ahora(), id)
        mapa.sumOf { Integer.bitCount(it.toInt() and 0xff) }
    }

    /** Fragmentos entrantes guardados en filas por la versión anterior: índice → tamaño. */
    fun incomingFragmentSizes(peerId: String, msgId: String): Map<Int, Int> =
        filas("SELECT fragment_index, length(ciphertext_blob) FROM messages WHERE $FRAGMENTO_VIEJO", peerId, "$msgId-%") {
            it.entero(0) to it.entero(1)
        }.toMap()

    /** Un fragmento entrante guardado en fila por la versión anterior. */
    fun incomingFragment(peerId: String, msgId: String, indice: Int): ByteArray? =
        leerBlob("SELECT ciphertext_blob FROM messages WHERE $FRAGMENTO_VIEJO AND fragment_index = ?", peerId, "$msgId-%", indice)

    /** Borra los fragmentos entrantes guardados en filas. */
    fun deleteFragments(peerId: String, msgId: String) = ejecutar("DELETE FROM messages WHERE $FRAGMENTO_VIEJO", peerId, "$msgId-%")

    // ---- paquetes ----

    /** Los sobres del contacto que puede llevar un paquete nuevo. */
    fun sobresParaPaquete(peerId: String): List<SalienteEnCola> = salientes(peerId, "'pending', 'sent_unconfirmed'")

    /** Registra un paquete y congela sus sobres (y los mensajes de los que salen) para Tor. */
    fun crearPaquete(id: String, peerId: String, epoca: Int, bytes: Long, ids: List<String>) = locked {
        ejecutar("INSERT INTO paquetes (id, peer_id, epoca, n_sobres, bytes, created_at) VALUES (?, ?, ?, ?, ?, ?)",
            id, peerId, epoca, ids.size, bytes, ahora())
        ids.forEach { ejecutar("UPDATE messages SET state = 'en_paquete', paquete_id = ? WHERE id = ?", id, it) }
        ejecutar(
            "UPDATE messages SET state = 'en_paquete', paquete_id = ? WHERE state = 'pending' AND length(ciphertext_blob) = 0 " +
                "AND id IN (SELECT substr(id, 1, 32) FROM messages WHERE paquete_id = ? AND msg_type = 'fragment' " +
                "UNION SELECT group_parent FROM messages WHERE paquete_id = ?)",
            id, id, id,
        )
    }

    /** Un paquete por su id. */
    fun paquete(id: String): PaqueteGuardado? = una("SELECT * FROM paquetes WHERE id = ?", id) { paquete(it) }

    /** Los paquetes del contacto, el más nuevo primero. */
    fun paquetesDe(peerId: String): List<PaqueteGuardado> =
        filas("SELECT * FROM paquetes WHERE peer_id = ? ORDER BY created_at DESC", peerId) { paquete(it) }

    /** Los paquetes aún en camino. */
    fun paquetesActivos(): List<PaqueteGuardado> = filas("SELECT * FROM paquetes WHERE estado = 'activo'") { paquete(it) }

    /** Los sobres del paquete que aún esperan su ACK. */
    fun filasEnPaquete(id: String): List<String> = filas(
        "SELECT id FROM messages WHERE paquete_id = ? AND state != 'acked' AND length(ciphertext_blob) > 0", id,
    ) { it.str(0) }

    /** Cambia el estado de un paquete ("activo", "entregado", "caducado", "anulado"). */
    fun setEstadoPaquete(id: String, estado: String) = ejecutar("UPDATE paquetes SET estado = ? WHERE id = ?", estado, id)

    /** Devuelve a la cola los sobres aún congelados del paquete. */
    fun descongelarPaquete(id: String) = descongelar(id, "> 0")

    /** Devuelve a pendiente los mensajes congelados con el paquete. */
    fun descongelarPadresDePaquete(id: String) = descongelar(id, "= 0")

    // ---- grupos ----

    /** Un grupo por su id. */
    fun group(groupId: String): StoredGroup? = una("SELECT * FROM groups WHERE group_id = ?", groupId) { grupo(it) }

    /** Todos los grupos. */
    fun listGroups(): List<StoredGroup> = filas("SELECT * FROM groups ORDER BY created_at") { grupo(it) }

    /** Crea un grupo con su lista firmada. */
    fun createGroup(
        groupId: String,
        nombre: String,
        adminPeerId: String,
        adminIdentidad: PublicIdentity,
        soyAdmin: Boolean,
        estado: String,
        listaVersion: Int,
        listaFirmada: ByteArray?,
    ) = ejecutar(
        "INSERT INTO groups (group_id, nombre, admin_peer_id, admin_ed25519, admin_identidad, soy_admin, estado, lista_version, " +
            "lista_firmada, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        groupId, nombre, adminPeerId, adminIdentidad.ed25519Public, adminIdentidad.bytes, soyAdmin, estado, listaVersion,
        listaFirmada, ahora(),
    )

    /** Borra el grupo con sus miembros, mensajes, copias, encuestas y peticiones. */
    fun deleteGroup(groupId: String) = locked {
        ejecutar("DELETE FROM messages WHERE group_parent IN (SELECT id FROM messages WHERE peer_id = ?)", groupId)
        ejecutar("DELETE FROM votos WHERE encuesta_id IN (SELECT id FROM encuestas WHERE group_id = ?)", groupId)
        ejecutar("DELETE FROM messages WHERE peer_id = ?", groupId)
        for (t in listOf("encuestas", "group_peticiones", "group_members", "groups")) ejecutar("DELETE FROM $t WHERE group_id = ?", groupId)
    }

    /** Cambia el estado del grupo ("invitado", "activo", "salido"). */
    fun setGroupEstado(groupId: String, estado: String) = grupoPon("estado", groupId, estado)

    /** Cambia el formato del grupo (3 = grande). */
    fun setGroupFormato(groupId: String, formato: Int) = grupoPon("formato", groupId, formato)

    /** Guarda una lista firmada nueva, con su versión y nombre. */
    fun saveGroupLista(groupId: String, version: Int, nombre: String, lista: ByteArray) = ejecutar(
        "UPDATE groups SET lista_version = ?, nombre = ?, lista_firmada = ? WHERE group_id = ?", version, nombre, lista, groupId,
    )

    /** Guarda los roles firmados. */
    fun saveGroupRoles(groupId: String, version: Int, firmados: ByteArray) =
        ejecutar("UPDATE groups SET roles_version = ?, roles_firmados = ? WHERE group_id = ?", version, firmados, groupId)

    /** Guarda los permisos firmados. */
    fun saveGroupPermisos(groupId: String, version: Int, flags: Int, firmados: ByteArray) = ejecutar(
        "UPDATE groups SET permisos_version = ?, permisos_flags = ?, permisos_firmados = ? WHERE group_id = ?",
        version, flags, firmados, groupId,
    )

    /** Guarda la foto del grupo y su versión. */
    fun setGroupFoto(groupId: String, foto: ByteArray?, version: Long) =
        ejecutar("UPDATE groups SET foto = ?, foto_version = ? WHERE group_id = ?", foto, version, groupId)

    /** Pone o quita (null) el nombre local del grupo. */
    fun setGroupNombreLocal(groupId: String, nombre: String?) = grupoPon("nombre_local", groupId, nombre)

    /** Pone o quita (null) el temporizador de mensajes efímeros del grupo. */
    fun setGroupEphemeralTtl(groupId: String, segundos: Int?) = grupoPon("ephemeral_ttl", groupId, segundos)

    /** El temporizador de mensajes efímeros del grupo. */
    fun getGroupEphemeralTtl(groupId: String): Int? = leerEnteroN("SELECT ephemeral_ttl FROM groups WHERE group_id = ?", groupId)

    /** Anota cuándo se pidió el estado del grupo al admin. */
    fun setGroupSolicitado(groupId: String, cuando: Double) = grupoPon("solicitado", groupId, cuando)

    /** Anota mi último mensaje del grupo. */
    fun setGroupUltimoPropio(groupId: String, msgId: String) = grupoPon("ultimo_propio", groupId, msgId)

    /** Suma bytes al coste medido del grupo. */
    fun sumarBytesGrupo(groupId: String, bytes: Int) =
        ejecutar("UPDATE groups SET bytes_enviados = bytes_enviados + ? WHERE group_id = ?", bytes, groupId)

    /** Los miembros del grupo. */
    fun groupMembers(groupId: String): List<StoredGroupMember> =
        filas("SELECT * FROM group_members WHERE group_id = ? ORDER BY added_at, rowid", groupId) { miembro(it) }

    /** Añade un miembro o cambia su estado (y su onion, si se da). */
    fun upsertGroupMember(groupId: String, peerId: String, onion: String?, estado: String) = ejecutar(
        "INSERT INTO group_members (group_id, peer_id, onion, estado, added_at) VALUES (?, ?, ?, ?, ?) " +
            "ON CONFLICT(group_id, peer_id) DO UPDATE SET onion = coalesce(excluded.onion, onion), estado = excluded.estado",
        groupId, peerId, onion, estado, ahora(),
    )

    /** Deja como miembros exactamente [miembros]; los que siguen conservan rol y marcas. */
    fun replaceGroupMembers(groupId: String, miembros: List<StoredGroupMember>) = locked {
        val quedan = miembros.map { it.peerId }.toSet()
        groupMembers(groupId).filter { it.peerId !in quedan }.forEach { deleteGroupMember(groupId, it.peerId) }
        miembros.forEach { upsertGroupMember(groupId, it.peerId, it.onion, it.estado) }
    }

    /** Quita un miembro del grupo. */
    fun deleteGroupMember(groupId: String, peerId: String) =
        ejecutar("DELETE FROM group_members WHERE group_id = ? AND peer_id = ?", groupId, peerId)

    /** Cambia el estado de un miembro. */
    fun setMemberEstado(groupId: String, peerId: String, estado: String) = miembroPon("estado", groupId, peerId, estado)

    /** Cambia el rol de un miembro (1 = solo lectura). */
    fun setMemberRol(groupId: String, peerId: String, rol: Int) = miembroPon("rol", groupId, peerId, rol)

    /** El rol de un miembro; 0 si no lo es. */
    fun memberRol(groupId: String, peerId: String): Int =
        leerEntero("SELECT rol FROM group_members WHERE group_id = ? AND peer_id = ?", groupId, peerId)

    /** Nombra o retira a un moderador. */
    fun setMemberModerador(groupId: String, peerId: String, moderador: Boolean) = miembroPon("moderador", groupId, peerId, moderador)

    /** Si el miembro es moderador. */
    fun isModerador(groupId: String, peerId: String): Boolean =
        existe("SELECT 1 FROM group_members WHERE group_id = ? AND peer_id = ? AND moderador = 1", groupId, peerId)

    /** Anota quién presentó al miembro (null = nadie). */
    fun setMemberPresentador(groupId: String, peerId: String, presentador: String?) =
        miembroPon("presentador", groupId, peerId, presentador)

    /** Anota que se presentó al miembro ahora. */
    fun setMemberPresentado(groupId: String, peerId: String) = ejecutar(
        "UPDATE group_members SET presentado = 1, presentado_en = ? WHERE group_id = ? AND peer_id = ?", ahora(), groupId, peerId,
    )

    /** Quita la marca de presentado del miembro. */
    fun resetMemberPresentado(groupId: String, peerId: String) = ejecutar(
        "UPDATE group_members SET presentado = 0, presentado_en = NULL WHERE group_id = ? AND peer_id = ?", groupId, peerId,
    )

    /** El último mensaje visto de la cadena del miembro. */
    fun memberUltimoVisto(groupId: String, peerId: String): String? =
        leerTexto("SELECT ultimo_visto FROM group_members WHERE group_id = ? AND peer_id = ?", groupId, peerId)

    /** Anota el último mensaje visto de la cadena del miembro. */
    fun setMemberUltimoVisto(groupId: String, peerId: String, msgId: String) = miembroPon("ultimo_visto", groupId, peerId, msgId)

    /** Si [peerId] es miembro activo del grupo. */
    fun isActiveMember(groupId: String, peerId: String): Boolean =
        existe("SELECT 1 FROM group_members WHERE group_id = ? AND peer_id = ? AND estado = 'activo'", groupId, peerId)

    /** Los grupos activos de cada miembro activo: peerId → groupIds. */
    fun gruposActivosPorMiembro(): Map<String, List<String>> = filas(
        "SELECT m.peer_id, m.group_id FROM group_members m JOIN groups g ON g.group_id = m.group_id " +
            "WHERE m.estado = 'activo' AND g.estado = 'activo'",
    ) { it.str(0) to it.str(1) }.groupBy({ it.first }, { it.second })

    /** La copia del mensaje de grupo para [peerId]. */
    fun groupCopyFor(parentId: String, peerId: String): String? = leerTexto(
        "SELECT id FROM messages WHERE group_parent = ? AND peer_id = ? AND msg_type = 'group_copy'", parentId, peerId,
    )

    /** Entrega de un mensaje de grupo: (copias confirmadas, copias). */
    fun groupCopyProgress(parentId: String): Pair<Int, Int> = una(
        "SELECT entregadas, (SELECT count(*) FROM messages WHERE group_parent = ? AND msg_type = 'group_copy') FROM messages WHERE id = ?",
        parentId, parentId,
    ) { it.entero(0) to it.entero(1) } ?: (0 to 0)

    /** El mensaje del que sale una copia (o el grupo de un control). */
    fun groupParentOf(id: String): String? = leerTexto("SELECT group_parent FROM messages WHERE id = ?", id)

    /** Cuenta en el mensaje padre una copia confirmada. */
    fun confirmarCopiaGrupo(copiaId: String, parentId: String) = ejecutar(
        "UPDATE messages SET entregadas = entregadas + 1 WHERE id = ? " +
            "AND EXISTS (SELECT 1 FROM messages WHERE id = ? AND group_parent = ?)",
        parentId, copiaId, parentId,
    )

    /** Si no queda copia sin confirmar del mensaje de grupo. */
    fun allGroupCopiesAcked(parentId: String): Boolean =
        !existe("SELECT 1 FROM messages WHERE group_parent = ? AND msg_type = 'group_copy' AND state != 'acked'", parentId)

    /** Borra las copias sin confirmar de los mensajes del grupo para [peerId]; devuelve sus padres. */
    fun deleteGroupCopiesForPeer(groupId: String, peerId: String): List<String> = locked {
        val donde = "peer_id = ? AND msg_type = 'group_copy' AND state != 'acked' " +
            "AND group_parent IN (SELECT id FROM messages WHERE peer_id = ?)"
        filas("SELECT DISTINCT group_parent FROM messages WHERE $donde", peerId, groupId) { it.str(0) }
            .also { ejecutar("DELETE FROM messages WHERE $donde", peerId, groupId) }
    }

    /** Las copias de grupo para [peerId] que esperaban a tener sesión (estado "sin_sesion"). */
    fun deferredCopiesFor(peerId: String): List<CopiaDiferida> = filas(
        "SELECT c.id, p.peer_id, p.id, p.body, p.reply_to, p.menciones, p.anterior_autor, p.ephemeral_ttl FROM messages c " +
            "JOIN messages p ON p.id = c.group_parent WHERE c.peer_id = ? AND c.msg_type = 'group_copy' AND c.state = 'sin_sesion' " +
            "ORDER BY c.created_at",
        peerId,
    ) { CopiaDiferida(it.str(0), it.str(1), it.str(2), it.str(3), it.texto(4), it.texto(5), it.texto(6), it.entN(7)) }

    /** Guarda un mensaje de grupo huérfano; false si el grupo ya tiene el tope. */
    fun insertGroupOrphan(id: String, groupId: String, remitente: String, cuerpo: ByteArray): Boolean = locked {
        if (leerEntero("SELECT count(*) FROM messages WHERE peer_id = ? AND msg_type = 'group_huerfano'", groupId) >= MAX_HUERFANOS) {
            false
        } else {
            ejecutar(
                "INSERT OR IGNORE INTO messages (id, peer_id, direction, ciphertext_blob, bucket_size, msg_type, state, remitente, " +
                    "created_at) VALUES (?, ?, 'incoming', ?, '', 'group_huerfano', 'acked', ?, ?)",
                id, groupId, cuerpo, remitente, ahora(),
            )
            true
        }
    }

    /** Los huérfanos del grupo, por orden de llegada. */
    fun groupOrphans(groupId: String): List<HuerfanoGrupo> = filas(
        "SELECT id, remitente, ciphertext_blob FROM messages WHERE peer_id = ? AND msg_type = 'group_huerfano' ORDER BY created_at",
        groupId,
    ) { HuerfanoGrupo(it.str(0), it.str(1), it.bytes(2) ?: ByteArray(0)) }

    /** Convierte un huérfano en mensaje del grupo. */
    fun promoteOrphan(
        id: String,
        texto: String,
        replyTo: String?,
        ephemeralTtl: Int?,
        menciones: String?,
        meMenciona: Boolean,
        anteriorAutor: String?,
        hueco: Boolean,
    ) = ejecutar(
        "UPDATE messages SET msg_type = 'group_text', body = ?, reply_to = ?, ephemeral_ttl = ?, menciones = ?, me_menciona = ?, " +
            "anterior_autor = ?, hueco = ?, ciphertext_blob = X'', read = 0 WHERE id = ? AND msg_type = 'group_huerfano'",
        texto, replyTo, ephemeralTtl, menciones, meMenciona, anteriorAutor, hueco, id,
    )

    /** Llegó [msgId]: el mensaje que lo tenía por anterior ya no tiene hueco. */
    fun cerrarHueco(msgId: String) = ejecutar("UPDATE messages SET hueco = 0 WHERE anterior_autor = ?", msgId)

    /** Cuántos mensajes del grupo tienen hueco. */
    fun huecosDe(groupId: String): Int = leerEntero("SELECT count(*) FROM messages WHERE peer_id = ? AND hueco = 1", groupId)

    /** El mensaje de [autor] que sigue a [msgId] en su cadena. */
    fun siguienteEnCadena(groupId: String, autor: String, msgId: String): String? = leerTexto(
        "SELECT id FROM messages WHERE peer_id = ? AND remitente = ? AND anterior_autor = ? LIMIT 1", groupId, autor, msgId,
    )

    /** Las peticiones de las últimas 24 h: peerId → tipo. */
    fun peticiones(groupId: String): Map<String, Int> = filas(
        "SELECT peer_id, tipo FROM group_peticiones WHERE group_id = ? AND created_at > ?", groupId, ahora() - 86_400.0,
    ) { it.str(0) to it.entero(1) }.toMap()

    /** Anota una petición al admin sobre [peerId]. */
    fun insertPeticion(groupId: String, peerId: String, tipo: Int) = ejecutar(
        "INSERT OR REPLACE INTO group_peticiones (group_id, peer_id, tipo, created_at) VALUES (?, ?, ?, ?)", groupId, peerId, tipo, ahora(),
    )

    /** Borra las peticiones del grupo. */
    fun clearPeticiones(groupId: String) = ejecutar("DELETE FROM group_peticiones WHERE group_id = ?", groupId)

    /** Guarda una encuesta; [autor] nulo = la emití yo. */
    fun insertEncuesta(id: String, groupId: String, opciones: List<String>, multiple: Boolean, autor: String? = null) = ejecutar(
        "INSERT OR IGNORE INTO encuestas (id, group_id, opciones, multiple, autor, created_at) VALUES (?, ?, ?, ?, ?, ?)",
        id, groupId, opciones.joinToString(SEP_OPCIONES), multiple, autor, ahora(),
    )

    /** El grupo de una encuesta. */
    fun encuestaGrupo(id: String): String? = leerTexto("SELECT group_id FROM encuestas WHERE id = ?", id)

    /** El autor de una encuesta (null = yo) y si está cerrada. */
    fun encuestaAutor(id: String): Pair<String?, Boolean>? =
        una("SELECT autor, cerrada FROM encuestas WHERE id = ?", id) { it.texto(0) to (it.entero(1) != 0) }

    /** Las encuestas del grupo, por id. */
    fun encuestasDe(groupId: String): Map<String, EncuestaGuardada> = filas("SELECT * FROM encuestas WHERE group_id = ?", groupId) {
        EncuestaGuardada(it.str("id"), it.str("group_id"), it.str("opciones").split(SEP_OPCIONES), it.bool("multiple"),
            it.bool("cerrada"), it.txt("autor"))
    }.associateBy { it.id }

    /** Los votos vigentes en las encuestas del grupo. */
    fun votosDe(groupId: String): List<VotoGuardado> = filas(
        "SELECT encuesta_id, peer_id, indices FROM votos WHERE encuesta_id IN (SELECT id FROM encuestas WHERE group_id = ?)", groupId,
    ) { VotoGuardado(it.str(0), it.str(1), it.str(2).split(',').filter { s -> s.isNotEmpty() }.map { s -> s.toInt() }) }

    /** Guarda el voto de [peerId], que sustituye al anterior. */
    fun guardarVoto(encuestaId: String, peerId: String, indices: List<Int>) = ejecutar(
        "INSERT OR REPLACE INTO votos (encuesta_id, peer_id, indices, created_at) VALUES (?, ?, ?, ?)",
        encuestaId, peerId, indices.joinToString(","), ahora(),
    )

    /** Cierra una encuesta. */
    fun cerrarEncuesta(id: String) = ejecutar("UPDATE encuestas SET cerrada = 1 WHERE id = ?", id)

    // ---- historias ----

    /** Los clips de historia aún vivos en [ahoraMs]. */
    fun reelsVivos(ahoraMs: Long): List<ReelGuardado> =
        filas("SELECT * FROM messages WHERE msg_type = 'reel' AND reel_caduca > ? ORDER BY created_at, rowid", ahoraMs) {
            ReelGuardado(it.str("id"), it.str("peer_id"), it.str("direction") == "outgoing", it.str("reel_id"), it.ent("reel_indice"),
                it.larg("reel_publicado"), it.larg("reel_caduca"), it.str("body"), it.txt("pie"), it.bool("reel_visto"),
                it.dbl("created_at"))
        }

    /** Las copias enviadas de un clip propio, una por destinatario. */
    fun copiasDeReel(clipId: String): List<StoredMessage> =
        filas("SELECT * FROM messages WHERE msg_type = 'reel_copia' AND group_parent = ?", clipId) { mensaje(it) }

    /** El clip del que sale una copia. */
    fun reelDeCopia(copiaId: String): String? =
        leerTexto("SELECT group_parent FROM messages WHERE id = ? AND msg_type = 'reel_copia'", copiaId)

    /** Marca un clip como visto. */
    fun setReelVisto(id: String) = mensajePon("reel_visto", id, true)

    /** Borra un clip con sus copias y lo que de ellas aún no salió. */
    fun deleteReel(clipId: String) = locked {
        ejecutar("DELETE FROM messages WHERE msg_type = 'fragment' AND state != 'acked' AND substr(id, 1, 32) IN ($COPIAS)", clipId)
        ejecutar("DELETE FROM messages WHERE id = ? OR id IN ($COPIAS)", clipId, clipId)
    }

    /** Las reacciones de los contactos a sus copias de un clip propio. */
    fun reaccionesAReel(clipId: String): List<ReaccionGuardada> = filas(
        "SELECT * FROM messages WHERE direction = 'incoming' AND msg_type = 'reaccion' AND body != '' AND reply_to IN ($COPIAS) " +
            "ORDER BY created_at",
        clipId,
    ) { reaccion(it) }

    /** Cuántas respuestas de texto recibió un clip propio. */
    fun respuestasAReel(clipId: String): Int = leerEntero(
        "SELECT count(*) FROM messages WHERE direction = 'incoming' AND msg_type = 'text' AND reply_to IN ($COPIAS)", clipId,
    )

    // ---- canales propios ----

    /** Registra un canal propio. */
    fun crearCanalPropio(canalId: String, nombre: String, descripcion: String) = ejecutar(
        "INSERT INTO canales_propios (canal_id, nombre, descripcion, created_at) VALUES (?, ?, ?, ?)", canalId, nombre, descripcion, ahora(),
    )

    /** Los canales propios. */
    fun listCanalesPropios(): List<CanalPropio> = filas("SELECT * FROM canales_propios ORDER BY created_at") {
        CanalPropio(it.str("canal_id"), it.str("nombre"), it.str("descripcion"), it.txt("onion"), it.ent("seq_actual"),
            it.ent("sondeos"), it.larg("bytes_servidos"), it.bin("foto"), it.ent("foto_seq"), it.ent("etapa"), it.ent("etapa_seq"),
            it.ent("corte_seq"), it.dbl("created_at"))
    }

    /** Cambia nombre y descripción de un canal propio. */
    fun renombrarCanalPropio(canalId: String, nombre: String, descripcion: String) =
        ejecutar("UPDATE canales_propios SET nombre = ?, descripcion = ? WHERE canal_id = ?", nombre, descripcion, canalId)

    /** Borra un canal propio y sus publicaciones. */
    fun borrarCanalPropio(canalId: String) = locked {
        ejecutar("DELETE FROM publicaciones WHERE canal_id = ?", canalId)
        ejecutar("DELETE FROM canales_propios WHERE canal_id = ?", canalId)
    }

    /** Anota el onion desde el que se sirve el canal. */
    fun setCanalOnion(canalId: String, onion: String) = ejecutar("UPDATE canales_propios SET onion = ? WHERE canal_id = ?", onion, canalId)

    /** Guarda la foto del canal propio y el seq de su post. */
    fun setCanalPropioFoto(canalId: String, foto: ByteArray?, seq: Int) =
        ejecutar("UPDATE canales_propios SET foto = ?, foto_seq = ? WHERE canal_id = ?", foto, seq, canalId)

    /** Pasa el canal a la [etapa] que empieza en [etapaSeq], con la historia servida desde [corteSeq]. */
    fun setEtapaCanal(canalId: String, etapa: Int, etapaSeq: Int, corteSeq: Int) = ejecutar(
        "UPDATE canales_propios SET etapa = ?, etapa_seq = ?, corte_seq = ? WHERE canal_id = ?", etapa, etapaSeq, corteSeq, canalId,
    )

    /** Guarda un post firmado del canal propio ([fecha] en segundos) y avanza su seq. */
    fun appendPublicacion(
        canalId: String,
        seq: Int,
        fecha: Long,
        hash: ByteArray,
        hashAnterior: ByteArray,
        cuerpo: ByteArray,
        firma: ByteArray,
        etapa: Int = 0,
        firmaPq: ByteArray = ByteArray(0),
    ) = locked {
        ejecutar(
            "INSERT OR REPLACE INTO publicaciones (canal_id, seq, fecha, hash, hash_anterior, cuerpo, firma, etapa, firma_pq) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
            canalId, seq, fecha.toDouble(), hash, hashAnterior, cuerpo, firma, etapa, firmaPq,
        )
        ejecutar("UPDATE canales_propios SET seq_actual = max(seq_actual, ?) WHERE canal_id = ?", seq + 1, canalId)
    }

    /** El último post del canal: (seq, hash). */
    fun ultimaPublicacion(canalId: String): Pair<Int, ByteArray>? =
        una("SELECT seq, hash FROM publicaciones WHERE canal_id = ? ORDER BY seq DESC LIMIT 1", canalId) { it.entero(0) to it.bytes(1)!! }

    /** Hasta [limite] posts desde el seq [desde]. */
    fun publicacionesDesde(canalId: String, desde: Int, limite: Int): List<Publicacion> =
        filas("SELECT * FROM publicaciones WHERE canal_id = ? AND seq >= ? ORDER BY seq LIMIT ?", canalId, desde, limite) {
            Publicacion(it.ent("seq"), it.dbl("fecha"), it.bin("hash")!!, it.bin("hash_anterior")!!, it.bin("cuerpo")!!,
                it.bin("firma")!!, it.ent("etapa"), it.bin("firma_pq") ?: ByteArray(0))
        }

    /** Borra los posts anteriores a [desde]. */
    fun recortarPublicaciones(canalId: String, desde: Int) =
        ejecutar("DELETE FROM publicaciones WHERE canal_id = ? AND seq < ?", canalId, desde)

    /** Cuenta un sondeo servido y sus bytes. */
    fun registrarSondeoServido(canalId: String, bytes: Int) = ejecutar(
        "UPDATE canales_propios SET sondeos = sondeos + 1, bytes_servidos = bytes_servidos + ? WHERE canal_id = ?", bytes, canalId,
    )

    // ---- suscripciones ----

    /** Registra una suscripción. */
    fun crearSuscripcion(canalId: String, nombre: String, onion: String, canalHash: ByteArray, claveLectura: ByteArray, desdeSeq: Int = 0) =
        ejecutar(
            "INSERT OR REPLACE INTO suscripciones (canal_id, nombre, onion, canal_hash, clave_lectura, desde_seq, created_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?)",
            canalId, nombre, onion, canalHash, claveLectura, desdeSeq, ahora(),
        )

    /** Una suscripción por su canal. */
    fun suscripcion(canalId: String): Suscripcion? = una("SELECT * FROM suscripciones WHERE canal_id = ?", canalId) { suscripcion(it) }

    /** Todas las suscripciones. */
    fun listSuscripciones(): List<Suscripcion> = filas("SELECT * FROM suscripciones ORDER BY created_at") { suscripcion(it) }

    /** Guarda las claves de firma aprendidas del canal. */
    fun setSuscripcionIdentidad(canalId: String, ed25519: ByteArray, mlDsa: ByteArray) =
        ejecutar("UPDATE suscripciones SET ed25519 = ?, mldsa = ? WHERE canal_id = ?", ed25519, mlDsa, canalId)

    /** Marca si la clave de lectura ya no abre el canal. */
    fun setSuscripcionCaducada(canalId: String, caducada: Boolean) = suscripcionPon("caducada", canalId, caducada)

    /** Guarda la foto del canal y el seq de su post. */
    fun setSuscripcionFoto(canalId: String, foto: ByteArray?, seq: Int) =
        ejecutar("UPDATE suscripciones SET foto = ?, foto_seq = ? WHERE canal_id = ?", foto, seq, canalId)

    /** Pone o quita (null) el nombre local del canal. */
    fun setSuscripcionNombreLocal(canalId: String, nombre: String?) = suscripcionPon("nombre_local", canalId, nombre)

    /** Activa o no el sondeo en segundo plano. */
    fun setSuscripcionSondeoFondo(canalId: String, activo: Boolean) = suscripcionPon("sondeo_fondo", canalId, activo)

    /** Pone o quita (null) el temporizador de lecturas efímeras. */
    fun setSuscripcionEphemeralTtl(canalId: String, segundos: Int?) = suscripcionPon("ephemeral_ttl", canalId, segundos)

    /** Avanza el cursor al último post importado y adopta el nombre y la descripción firmados, si llegan. */
    fun avanzarSuscripcion(canalId: String, ultimoSeq: Int, ultimoHash: ByteArray, nombre: String?, descripcion: String?) = ejecutar(
        "UPDATE suscripciones SET ultimo_seq = ?, ultimo_hash = ?, nombre = coalesce(?, nombre), " +
            "descripcion = coalesce(?, descripcion) WHERE canal_id = ?",
        ultimoSeq, ultimoHash, nombre, descripcion, canalId,
    )

    /** Anota la etapa a la que llegó la suscripción; la clave vuelve a valer. */
    fun avanzarEtapaSuscripcion(canalId: String, etapa: Int) =
        ejecutar("UPDATE suscripciones SET etapas = ?, caducada = 0 WHERE canal_id = ?", etapa, canalId)

    /** Vuelve el cursor al principio. */
    fun resetSuscripcionCursor(canalId: String) =
        ejecutar("UPDATE suscripciones SET ultimo_seq = -1, ultimo_hash = NULL WHERE canal_id = ?", canalId)

    /** Cuenta los bytes de una respuesta recibida y anota que el canal respondió. */
    fun registrarSondeoRecibido(canalId: String, bytes: Int) = ejecutar(
        "UPDATE suscripciones SET bytes_recibidos = bytes_recibidos + ?, ultimo_ok = ? WHERE canal_id = ?", bytes, ahora(), canalId,
    )

    /** Guarda un post leído ([fecha] en segundos). */
    fun insertarLectura(canalId: String, seq: Int, fecha: Double, cuerpo: ByteArray, hash: ByteArray) = ejecutar(
        "INSERT OR IGNORE INTO lecturas (canal_id, seq, fecha, cuerpo, hash, llegada) VALUES (?, ?, ?, ?, ?, ?)",
        canalId, seq, fecha, cuerpo, hash, ahora(),
    )

    /** Los posts leídos del canal. */
    fun lecturas(canalId: String): List<Lectura> = filas("SELECT * FROM lecturas WHERE canal_id = ? ORDER BY seq", canalId) {
        Lectura(it.ent("seq"), it.dbl("fecha"), it.bin("cuerpo")!!, it.bin("hash")!!, it.dbl("llegada"))
    }

    /** Borra un post leído. */
    fun borrarLectura(canalId: String, seq: Int) = ejecutar("DELETE FROM lecturas WHERE canal_id = ? AND seq = ?", canalId, seq)

    /** Borra los posts leídos del canal. */
    fun vaciarLecturas(canalId: String) = ejecutar("DELETE FROM lecturas WHERE canal_id = ?", canalId)

    /** Marca leído el canal; devuelve si había algo sin leer. */
    fun marcarCanalLeido(canalId: String): Boolean = locked {
        val ultimo = leerEntero("SELECT coalesce(max(seq), 0) FROM lecturas WHERE canal_id = ?", canalId)
        val habia = existe("SELECT 1 FROM suscripciones WHERE canal_id = ? AND leido_hasta < ?", canalId, ultimo)
        if (habia) suscripcionPon("leido_hasta", canalId, ultimo)
        habia
    }

    /** Posts sin leer por canal. */
    fun sinLeerPorCanal(): Map<String, Int> = filas(
        "SELECT l.canal_id, count(*) FROM lecturas l JOIN suscripciones s ON s.canal_id = l.canal_id " +
            "WHERE l.seq > s.leido_hasta GROUP BY l.canal_id",
    ) { it.str(0) to it.entero(1) }.toMap()

    /** Borra las lecturas efímeras vencidas; devuelve cuántas. */
    fun purgarLecturasEfimeras(): Int = locked {
        val donde = "EXISTS (SELECT 1 FROM suscripciones s WHERE s.canal_id = lecturas.canal_id AND s.ephemeral_ttl > 0 " +
            "AND lecturas.llegada + s.ephemeral_ttl <= ?)"
        val limite = ahora()
        leerEntero("SELECT count(*) FROM lecturas WHERE $donde", limite).also { ejecutar("DELETE FROM lecturas WHERE $donde", limite) }
    }

    /** Borra la suscripción y sus lecturas. */
    fun borrarSuscripcion(canalId: String) = locked {
        ejecutar("DELETE FROM lecturas WHERE canal_id = ?", canalId)
        ejecutar("DELETE FROM suscripciones WHERE canal_id = ?", canalId)
    }

    /** Pasa a [nuevo] lo local de los chats de [viejo] (pestañas y estado). */
    fun reasignarChatId(viejo: String, nuevo: String) = locked {
        ejecutar("UPDATE chats_estado SET chat_id = ? WHERE chat_id = ?", nuevo, viejo)
        ejecutar("UPDATE pestana_chats SET chat_id = ? WHERE chat_id = ?", nuevo, viejo)
    }

    // ---- paso de la 1.x ----

    /** Los contactos vigentes con clave X25519, a los que despedirse antes de archivar. */
    fun contactosParaDespedida(): List<ContactoDespedida> = filas(
        "SELECT peer_id, onion_address, identity_x25519 FROM contacts WHERE caducado = 0 AND identity_x25519 IS NOT NULL",
    ) { ContactoDespedida(it.str(0), it.texto(1), it.bytes(2)!!) }

    /** Archiva lo de la 1.x: contactos y grupos caducados, suscripciones de la versión anterior. */
    fun archivarTodoDe1x() = locked {
        ejecutar("UPDATE contacts SET caducado = 1")
        ejecutar("UPDATE groups SET caducado = 1")
        ejecutar("UPDATE suscripciones SET version_anterior = 1")
    }

    // ---- agenda ----

    /** Las filas de agenda de las notas de [peerId]. */
    fun agendaDe(peerId: String): List<AgendaFila> =
        filas("SELECT $COLUMNAS_AGENDA FROM agenda WHERE msg_id IN (SELECT id FROM messages WHERE peer_id = ?)", peerId) { agendaFila(it) }

    /** La fila de agenda de una nota. */
    fun agenda(msgId: String): AgendaFila? = una("SELECT $COLUMNAS_AGENDA FROM agenda WHERE msg_id = ?", msgId) { agendaFila(it) }

    /** Guarda (o sustituye) una fila de agenda. */
    fun guardarAgenda(f: AgendaFila) = ejecutar(
        "INSERT OR REPLACE INTO agenda ($COLUMNAS_AGENDA) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        f.msgId, f.tipo, f.diaEntero, f.cuandoLocal, f.zona, f.duracionMin, f.regla, f.excepciones, f.avisos, f.proximo, f.avisado,
        f.pospuesto, f.hecha, f.hechaHasta, f.etiqueta,
    )

    /** Quita la fecha de una nota. */
    fun borrarAgenda(msgId: String) = ejecutar("DELETE FROM agenda WHERE msg_id = ?", msgId)

    /** Las filas cuyo aviso (o aplazamiento) vence en [ahora]. */
    fun agendaVencida(ahora: Double): List<AgendaFila> =
        filas("SELECT $COLUMNAS_AGENDA FROM agenda WHERE coalesce(pospuesto, proximo) <= ?", ahora) { agendaFila(it) }

    /** Borra las filas de agenda cuya nota ya no existe. */
    fun limpiarAgendaHuerfana() = ejecutar("DELETE FROM agenda WHERE msg_id NOT IN (SELECT id FROM messages)")

    // ---- Buzón ----

    /** El permiso explícito del contacto para dejar en mi Buzón, o null si no hay. */
    fun buzonPermitido(peerId: String): Boolean? =
        una("SELECT permitido FROM buzon_contactos WHERE peer_id = ?", peerId) { it.entero(0) != 0 }

    /** Concede o quita el permiso; el contacto recibe alias con [nuevoAlias] si no tenía. */
    fun setBuzonPermitido(peerId: String, permitido: Boolean, nuevoAlias: () -> ByteArray) = locked {
        aliasBuzon(peerId, nuevoAlias)
        ejecutar("UPDATE buzon_contactos SET permitido = ? WHERE peer_id = ?", permitido, peerId)
    }

    /** El alias con que mi Buzón conoce al contacto; si no tiene, se le da [nuevo]. */
    fun aliasBuzon(peerId: String, nuevo: () -> ByteArray): ByteArray = locked {
        leerBlob("SELECT alias FROM buzon_contactos WHERE peer_id = ?", peerId)
            ?: nuevo().also { ejecutar("INSERT INTO buzon_contactos (peer_id, alias) VALUES (?, ?)", peerId, it) }
    }

    /** Olvida alias y permisos del Buzón. */
    fun olvidarBuzonContactos() = ejecutar("DELETE FROM buzon_contactos")

    /** En el Buzón: los contactos que reconoce, (alias, inicia, claves). */
    fun buzonObjetivos(): List<Triple<ByteArray, Boolean, ByteArray>> =
        filas("SELECT alias, inicia, claves FROM buzon_objetivos") { Triple(it.bytes(0)!!, it.entero(1) != 0, it.bytes(2)!!) }

    /** En el Buzón: sustituye los contactos que reconoce. */
    fun setBuzonObjetivos(objetivos: List<Triple<ByteArray, Boolean, ByteArray>>) = locked {
        ejecutar("DELETE FROM buzon_objetivos")
        objetivos.forEach { (alias, inicia, claves) ->
            ejecutar("INSERT OR REPLACE INTO buzon_objetivos (alias, inicia, claves) VALUES (?, ?, ?)", alias, inicia, claves)
        }
    }

    /** En el Buzón: (sobres, bytes) guardados en un sentido ("entrante"/"saliente"). */
    fun tamanoBuzon(sentido: String): Pair<Int, Long> =
        una("SELECT count(*), coalesce(sum(length(sobre)), 0) FROM buzon_sobres WHERE sentido = ?", sentido) {
            it.entero(0) to it.largo(1)
        } ?: (0 to 0L)

    /** En el Buzón: borra el sobre más viejo de un sentido. */
    fun borrarSobreBuzonMasViejo(sentido: String) = ejecutar(
        "DELETE FROM buzon_sobres WHERE rowid = (SELECT rowid FROM buzon_sobres WHERE sentido = ? ORDER BY created_at, rowid LIMIT 1)",
        sentido,
    )

    /** En el Buzón: guarda un sobre por su huella. */
    fun guardarSobreBuzon(huella: ByteArray, alias: ByteArray, sentido: String, sobre: ByteArray) = ejecutar(
        "INSERT OR REPLACE INTO buzon_sobres (huella, alias, sentido, sobre, created_at) VALUES (?, ?, ?, ?, ?)",
        huella, alias, sentido, sobre, ahora(),
    )

    /** En el Buzón: los sobres de un sentido (solo los de [alias], si se da): (huella, alias, sobre). */
    fun sobresBuzon(sentido: String, alias: ByteArray? = null): List<Triple<ByteArray, ByteArray, ByteArray>> = filas(
        "SELECT huella, alias, sobre FROM buzon_sobres WHERE sentido = ? AND (? IS NULL OR alias = ?) ORDER BY created_at, rowid",
        sentido, alias, alias,
    ) { Triple(it.bytes(0)!!, it.bytes(1)!!, it.bytes(2)!!) }

    /** En el Buzón: borra un sobre. */
    fun borrarSobreBuzon(huella: ByteArray, sentido: String) =
        ejecutar("DELETE FROM buzon_sobres WHERE huella = ? AND sentido = ?", huella, sentido)

    /** En el Buzón: borra todos los sobres de un sentido. */
    fun borrarSobresBuzon(sentido: String) = ejecutar("DELETE FROM buzon_sobres WHERE sentido = ?", sentido)

    // ---- la base ----

    /** Cambia la clave de la base; después solo abre con [nueva]. */
    fun changePassphrase(nueva: CharArray) = bloqueado(cerrojo) { almacen.cambiarPassphrase(nueva) }

    /** Cierra la base. */
    fun close() = bloqueado(cerrojo) { almacen.cerrar() }

    // ---- por dentro ----

    private fun ahora(): Double = ahoraMs() / 1000.0

    private fun ejecutar(sql: String, vararg args: Any?) = bloqueado(cerrojo) { almacen.ejecutar(sql, arrayOf(*args)) }

    private fun <T> filas(sql: String, vararg args: Any?, fila: (Filas) -> T): List<T> = bloqueado(cerrojo) {
        almacen.consultar(sql, arrayOf(*args)).use { f -> buildList { while (f.siguiente()) add(fila(f)) } }
    }

    private fun <T> una(sql: String, vararg args: Any?, fila: (Filas) -> T): T? = filas(sql, *args, fila = fila).firstOrNull()

    private fun existe(sql: String, vararg args: Any?): Boolean = una(sql, *args) { true } ?: false

    private fun leerEntero(sql: String, vararg args: Any?): Int = una(sql, *args) { it.entero(0) } ?: 0

    private fun leerEnteroN(sql: String, vararg args: Any?): Int? = una(sql, *args) { it.entN(0) }

    private fun leerTexto(sql: String, vararg args: Any?): String? = una(sql, *args) { it.texto(0) }

    private fun leerBlob(sql: String, vararg args: Any?): ByteArray? = una(sql, *args) { it.bytes(0) }

    private fun contactoPon(columna: String, peerId: String, valor: Any?) =
        ejecutar("UPDATE contacts SET $columna = ? WHERE peer_id = ?", valor, peerId)

    private fun mensajePon(columna: String, id: String, valor: Any?) = ejecutar("UPDATE messages SET $columna = ? WHERE id = ?", valor, id)

    private fun grupoPon(columna: String, groupId: String, valor: Any?) =
        ejecutar("UPDATE groups SET $columna = ? WHERE group_id = ?", valor, groupId)

    private fun miembroPon(columna: String, groupId: String, peerId: String, valor: Any?) =
        ejecutar("UPDATE group_members SET $columna = ? WHERE group_id = ? AND peer_id = ?", valor, groupId, peerId)

    private fun suscripcionPon(columna: String, canalId: String, valor: Any?) =
        ejecutar("UPDATE suscripciones SET $columna = ? WHERE canal_id = ?", valor, canalId)

    private fun porChat(donde: String): Map<String, Int> =
        filas("SELECT peer_id, count(*) FROM messages WHERE $donde AND msg_type IN $VISIBLES GROUP BY peer_id") {
            it.str(0) to it.entero(1)
        }.toMap()

    private fun salientes(peerId: String, estados: String): List<SalienteEnCola> = filas(
        "SELECT * FROM messages WHERE peer_id = ? AND direction = 'outgoing' AND length(ciphertext_blob) > 0 " +
            "AND state IN ($estados) ORDER BY created_at, rowid",
        peerId,
    ) {
        SalienteEnCola(it.str("id"), it.str("peer_id"), it.str("msg_type"), it.str("body"), it.txt("reply_to"),
            it.entN("fragment_index"), it.txt("group_parent"), it.txt("paquete_id"), it.str("state"), it.bin("ciphertext_blob")!!)
    }

    /** (fragmentos salientes guardados, confirmados) del adjunto [id]. */
    private fun fragmentos(id: String): Pair<Int, Int> = una(
        "SELECT count(*), coalesce(sum(state = 'acked'), 0) FROM messages WHERE msg_type = 'fragment' AND direction = 'outgoing' AND id LIKE ?",
        "$id-%",
    ) { it.entero(0) to it.entero(1) } ?: (0 to 0)

    /** Borra las filas de [donde] y luego avisa de cada id, ya sin el cerrojo. */
    private fun purgar(donde: String, valor: Any, alBorrar: (String) -> Unit): Int {
        val ids = locked { filas("SELECT id FROM messages WHERE $donde", valor) { it.str(0) }.onEach { deleteMessageRow(it) } }
        ids.forEach(alBorrar)
        return ids.size
    }

    private fun descongelar(paqueteId: String, conSobre: String) = ejecutar(
        "UPDATE messages SET state = 'pending', paquete_id = NULL WHERE paquete_id = ? AND state = 'en_paquete' " +
            "AND length(ciphertext_blob) $conSobre",
        paqueteId,
    )

    private fun columnas(tabla: String): List<Pair<String, Boolean>> =
        filas("PRAGMA table_info($tabla)") { it.str(1) to (it.entero(3) != 0) }

    private fun añadirColumnas(tabla: String) {
        val hay = columnas(tabla).map { it.first }.toSet()
        ADDED_COLUMNS.filter { it.first == tabla && it.second !in hay }
            .forEach { (t, columna, tipo) -> ejecutar("ALTER TABLE $t ADD COLUMN $columna $tipo") }
    }

    /** Rehace [tabla] con su definición actual y copia lo que tenía (rebuildTable). */
    private fun reconstruir(tabla: String, sentencias: List<String>) {
        ejecutar("ALTER TABLE $tabla RENAME TO ${tabla}_1x")
        ejecutar(sentencias.first { "EXISTS $tabla (" in it })
        añadirColumnas(tabla)
        val viejas = columnas("${tabla}_1x").map { it.first }.toSet()
        val comunes = columnas(tabla).map { it.first }.filter { it in viejas }.joinToString()
        ejecutar("INSERT INTO $tabla ($comunes) SELECT $comunes FROM ${tabla}_1x")
        ejecutar("DROP TABLE ${tabla}_1x")
    }

    private fun Filas.str(i: Int): String = texto(i) ?: ""
    private fun Filas.entN(i: Int): Int? = if (esNulo(i)) null else entero(i)
    private fun Filas.dblN(i: Int): Double? = if (esNulo(i)) null else real(i)
    private fun Filas.txt(c: String): String? = texto(columna(c))
    private fun Filas.str(c: String): String = texto(columna(c)) ?: ""
    private fun Filas.bin(c: String): ByteArray? = bytes(columna(c))
    private fun Filas.ent(c: String): Int = entero(columna(c))
    private fun Filas.entN(c: String): Int? = entN(columna(c))
    private fun Filas.larg(c: String): Long = largo(columna(c))
    private fun Filas.dbl(c: String): Double = real(columna(c))
    private fun Filas.dblN(c: String): Double? = dblN(columna(c))
    private fun Filas.bool(c: String): Boolean = entero(columna(c)) != 0

    private fun identidad(ed: ByteArray?, mlDsa: ByteArray?, x: ByteArray?): PublicIdentity? =
        if (ed != null && mlDsa != null && x != null) PublicIdentity(ed, mlDsa, x) else null

    private fun contacto(f: Filas) = StoredContact(
        peerId = f.str("peer_id"), displayName = f.str("display_name"), address = f.txt("onion_address"),
        identidad = identidad(f.bin("identity_ed25519"), f.bin("identity_mldsa"), f.bin("identity_x25519")),
        verified = f.bool("verified"), ephemeralTtl = f.entN("ephemeral_ttl"), viaGroupId = f.txt("via_group_id"),
        foto = f.bin("foto"), fotoVersion = f.larg("foto_version"), soportaPerfil = f.bool("soporta_perfil"),
        perfilEnviado = f.larg("perfil_enviado"), bloqueado = f.bool("bloqueado"),
        soportaUnaVez = f.bool("soporta_una_vez"), soportaGb = f.bool("soporta_gb"),
        soportaReels = f.bool("soporta_reels"), reelsExcluido = f.bool("reels_excluido"),
        reelsOcultos = f.bool("reels_ocultos"), soportaGrande = f.bool("soporta_grande"),
        nombreVisible = f.txt("nombre_visible"), fallosSesion = f.ent("fallos_sesion"), peerBundle = f.txt("peer_bundle"),
        caducado = f.bool("caducado"), pendienteInviteId = f.txt("pendiente_invite_id"),
        pendienteHash = f.bin("pendiente_hash"), pendienteRechazada = f.bool("pendiente_rechazada"),
    )

    private fun invitacion(f: Filas) = StoredInvitation(
        f.str("invite_id"), f.str("label"), f.dbl("created_at"), f.txt("used_by"), f.dblN("used_at"), f.ent("use_count"),
        f.bool("revoked"), f.txt("group_id"),
    )

    private fun mensaje(f: Filas) = StoredMessage(
        id = f.str("id"), peerId = f.str("peer_id"), outgoing = f.str("direction") == "outgoing",
        msgType = f.str("msg_type"), body = f.str("body"), state = f.str("state"), replyTo = f.txt("reply_to"),
        attemptCount = f.ent("attempt_count"), createdAt = f.dbl("created_at"), ephemeralTtl = f.entN("ephemeral_ttl"),
        remitente = f.txt("remitente"), groupParent = f.txt("group_parent"), pie = f.txt("pie"), fijado = f.bool("fijado"),
        pendiente = f.bool("pendiente"), recordatorio = f.dblN("recordatorio"), programado = f.dblN("programado"),
        editado = f.bool("editado"), borradoRemoto = f.bool("borrado_remoto"),
        borradoPorOtro = f.ent("borrado_remoto") == 2, unaVez = f.ent("una_vez"), menciones = f.txt("menciones"),
        meMenciona = f.bool("me_menciona"), cabeceraBytes = f.ent("cabecera_bytes"), colaBytes = f.ent("cola_bytes"),
        anteriorAutor = f.txt("anterior_autor"), hueco = f.bool("hueco"), reelId = f.txt("reel_id"),
        reelIndice = f.ent("reel_indice"), reelPublicado = f.larg("reel_publicado"), reelCaduca = f.larg("reel_caduca"),
    )

    private fun reaccion(f: Filas) =
        ReaccionGuardada(f.str("reply_to"), f.str("body"), f.str("direction") == "outgoing", f.txt("remitente"), f.str("peer_id"))

    private fun transferencia(f: Filas) = Transferencia(
        f.str("id"), f.str("peer_id"), f.str("direccion"), f.txt("origen"), f.str("nombre"), f.txt("pie"), f.entN("ttl"),
        f.larg("total_bytes"), f.ent("total_frag"), f.ent("trozo"), f.larg("cabecera_bytes"), f.larg("cola_bytes"), f.ent("siguiente"),
        f.ent("confirmados"), f.bin("recibidos"), f.dbl("ultimo_ok"), f.bool("copia_local"), f.str("estado"), f.dbl("created_at"),
    )

    private fun paquete(f: Filas) = PaqueteGuardado(
        f.str("id"), f.str("peer_id"), f.ent("epoca"), f.ent("n_sobres"), f.larg("bytes"), f.str("estado"), f.dbl("created_at"),
    )

    private fun grupo(f: Filas) = StoredGroup(
        groupId = f.str("group_id"), nombre = f.str("nombre"), nombreLocal = f.txt("nombre_local"),
        adminPeerId = f.str("admin_peer_id"),
        adminIdentidad = f.bin("admin_identidad")?.takeIf { it.size == PublicIdentity.BYTES }?.let { PublicIdentity.fromBytes(it) },
        listaVersion = f.ent("lista_version"), listaFirmada = f.bin("lista_firmada"), soyAdmin = f.bool("soy_admin"),
        estado = f.str("estado"), ephemeralTtl = f.entN("ephemeral_ttl"), bytesEnviados = f.larg("bytes_enviados"),
        foto = f.bin("foto"), fotoVersion = f.larg("foto_version"), rolesVersion = f.ent("roles_version"),
        rolesFirmados = f.bin("roles_firmados"), permisosVersion = f.ent("permisos_version"),
        permisosFlags = f.ent("permisos_flags"), permisosFirmados = f.bin("permisos_firmados"),
        solicitado = f.dblN("solicitado"), caducado = f.bool("caducado"), formato = f.ent("formato"),
        ultimoPropio = f.txt("ultimo_propio"), createdAt = f.dbl("created_at"),
    )

    private fun miembro(f: Filas) = StoredGroupMember(
        f.str("peer_id"), f.txt("onion"), f.str("estado"), f.bool("presentado"), f.ent("rol"), f.bool("moderador"),
        f.txt("presentador"), f.dblN("presentado_en"), f.txt("ultimo_visto"),
    )

    private fun suscripcion(f: Filas): Suscripcion {
        val ed = f.bin("ed25519")
        val mlDsa = f.bin("mldsa")
        return Suscripcion(
            canalId = f.str("canal_id"), nombre = f.str("nombre"), nombreLocal = f.txt("nombre_local"),
            descripcion = f.str("descripcion"), onion = f.str("onion"),
            identidad = if (ed != null && mlDsa != null) Canal.IdentidadCanal(ed, mlDsa) else null,
            canalHash = f.bin("canal_hash") ?: ByteArray(0), versionAnterior = f.bool("version_anterior"),
            claveLectura = f.bin("clave_lectura") ?: ByteArray(0), ultimoSeq = f.ent("ultimo_seq"),
            ultimoHash = f.bin("ultimo_hash"), sondeoFondo = f.bool("sondeo_fondo"),
            ephemeralTtl = f.entN("ephemeral_ttl"), leidoHasta = f.ent("leido_hasta"),
            bytesRecibidos = f.larg("bytes_recibidos"), ultimoOk = f.dblN("ultimo_ok"), foto = f.bin("foto"),
            fotoSeq = f.ent("foto_seq"), etapas = f.ent("etapas"), desdeSeq = f.ent("desde_seq"),
            caducada = f.bool("caducada"), createdAt = f.dbl("created_at"),
        )
    }

    private fun agendaFila(f: Filas) = AgendaFila(
        f.str(0), f.entero(1), f.entero(2) != 0, f.texto(3), f.texto(4), f.entN(5), f.texto(6), f.texto(7), f.texto(8) ?: "0",
        f.dblN(9), f.dblN(10), f.dblN(11), f.dblN(12), f.texto(13), f.entero(14),
    )
}
