package es.cynovex.p2pmsg.storage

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
