/*
 * SUSTITUTO de la librería nativa de Tor (`libprivchat_arti`: arti embebido, por JNI).
 *
 * Implementa las funciones externas de es.cynovex.p2pmsg.transport.ArtiNative sin red Tor, solo
 * dentro de esta máquina:
 *  - cada nodo (un nativeStart) escucha en un puerto TCP de 127.0.0.1 y publica cada .onion que
 *    sirve (el del perfil y los de sus canales) como un fichero `<onion>` con el texto
 *    `<onion> <puerto>` en una carpeta compartida: `-Dprivchat.arti.dir`, si no la variable
 *    PRIVCHAT_ARTI_DIR, si no `<java.io.tmpdir>/privchat-arti`. Así dos procesos del programa,
 *    cada uno con su perfil, se encuentran; un .onion sin fichero o sin nodo vivo no se alcanza;
 *  - los .onion tienen la forma v3 (56 caracteres base32 + ".onion") y salen de un SHA-256 de la
 *    semilla: la misma semilla, el mismo nombre;
 *  - nativeTorHttpPost solo llega a los hosts que una asignación lleva a un servidor de esta
 *    máquina: `-Dprivchat.arti.hosts` o PRIVCHAT_ARTI_HOSTS = `host=127.0.0.1:puerto[,host=...]`.
 *    Se habla HTTP llano aunque se pida TLS. Sin asignación no hay respuesta (null).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

/* Tamaño máximo de un sobre o de una respuesta entre nodos. */
#define MAXIMO (64u << 20)

/* ---------------------------------------------------------------- SHA-256 */

typedef struct { uint32_t h[8]; uint8_t buf[64]; uint64_t len; size_t n; } sha256;

static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha_bloque(sha256 *s, const uint8_t *p) {
    uint32_t w[64], v[8], t1, t2;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t)p[4 * i] << 24 | (uint32_t)p[4 * i + 1] << 16 | (uint32_t)p[4 * i + 2] << 8 | p[4 * i + 3];
    for (; i < 64; i++)
        w[i] = w[i - 16] + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3)) + w[i - 7] +
               (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10));
    memcpy(v, s->h, sizeof v);
    for (i = 0; i < 64; i++) {
        t1 = v[7] + (ROR(v[4], 6) ^ ROR(v[4], 11) ^ ROR(v[4], 25)) + ((v[4] & v[5]) ^ (~v[4] & v[6])) + K[i] + w[i];
        t2 = (ROR(v[0], 2) ^ ROR(v[0], 13) ^ ROR(v[0], 22)) + ((v[0] & v[1]) ^ (v[0] & v[2]) ^ (v[1] & v[2]));
        memmove(v + 1, v, 7 * sizeof v[0]);
        v[4] += t1;
        v[0] = t1 + t2;
    }
    for (i = 0; i < 8; i++) s->h[i] += v[i];
}

static void sha_inicio(sha256 *s) {
    static const uint32_t h0[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a,
                                   0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    memcpy(s->h, h0, sizeof h0);
    s->len = 0;
    s->n = 0;
}

static void sha_mas(sha256 *s, const void *datos, size_t n) {
    const uint8_t *p = datos;
    s->len += n;
    while (n--) {
        s->buf[s->n++] = *p++;
        if (s->n == 64) { sha_bloque(s, s->buf); s->n = 0; }
    }
}

static void sha_fin(sha256 *s, uint8_t out[32]) {
    uint64_t bits = s->len * 8;
    uint8_t b = 0x80;
    int i;
    sha_mas(s, &b, 1);
    b = 0;
    while (s->n != 56) sha_mas(s, &b, 1);
    for (i = 7; i >= 0; i--) { b = (uint8_t)(bits >> (8 * i)); sha_mas(s, &b, 1); }
    for (i = 0; i < 32; i++) out[i] = (uint8_t)(s->h[i / 4] >> (24 - 8 * (i % 4)));
}

/* ----------------------------------------------------------------- .onion */

/* Nombre v3 de la semilla: base32(clave(32) | suma(2) | versión 3); la clave es SHA-256(semilla). */
static void onion_de(const uint8_t *semilla, size_t n, char out[64]) {
    static const char abc[] = "abcdefghijklmnopqrstuvwxyz234567";
    uint8_t bruto[35], suma[32];
    sha256 s;
    int i, j;
    sha_inicio(&s); sha_mas(&s, semilla, n); sha_fin(&s, bruto);
    bruto[34] = 3;
    sha_inicio(&s); sha_mas(&s, ".onion checksum", 15); sha_mas(&s, bruto, 32); sha_mas(&s, bruto + 34, 1);
    sha_fin(&s, suma);
    bruto[32] = suma[0];
    bruto[33] = suma[1];
    for (i = 0; i < 56; i++) {
        int v = 0;
        for (j = 0; j < 5; j++) { int bit = 5 * i + j; v = v << 1 | ((bruto[bit / 8] >> (7 - bit % 8)) & 1); }
        out[i] = abc[v];
    }
    strcpy(out + 56, ".onion");
}

/* Solo minúsculas y 2-7 antes de ".onion": el nombre sirve también de nombre de fichero. */
static int onion_valido(const char *o) {
    size_t n = strlen(o), i;
    if (n < 7 || n > 62 || strcmp(o + n - 6, ".onion") != 0) return 0;
    for (i = 0; i < n - 6; i++)
        if (!((o[i] >= 'a' && o[i] <= 'z') || (o[i] >= '2' && o[i] <= '7'))) return 0;
    return 1;
}

/* ------------------------------------------------------------------- nodo */

typedef struct canal { char onion[64]; struct canal *sig; } canal;

typedef struct nodo {
    JavaVM *vm;
    jobject cb; /* referencia global al ArtiCallback */
    jmethodID onStatus, onMessage, onChannelRequest, onInvitationRequest;
    char onion[64];
    char dir[1024];
    int puentes, fd, puerto, parando;
    int usos; /* conexiones entrantes y llamadas en curso; nativeStop espera a que acaben */
    pthread_t hilo;
    pthread_mutex_t mutex;
    pthread_cond_t cond;
    canal *canales;
    struct nodo *sig;
} nodo;

/* Nodos vivos: un handle solo vale mientras su nodo está en esta lista. */
static pthread_mutex_t vivos_mutex = PTHREAD_MUTEX_INITIALIZER;
static nodo *vivos;

static void usar(nodo *nd, int d) {
    pthread_mutex_lock(&nd->mutex);
    if ((nd->usos += d) == 0) pthread_cond_broadcast(&nd->cond);
    pthread_mutex_unlock(&nd->mutex);
}

/* El nodo del handle con un uso más (se devuelve con usar(nd, -1)), o NULL si ya paró. */
static nodo *tomar(jlong h) {
    nodo *nd;
    pthread_mutex_lock(&vivos_mutex);
    for (nd = vivos; nd != NULL && (jlong)(intptr_t)nd != h; nd = nd->sig) {}
    if (nd != NULL) usar(nd, 1);
    pthread_mutex_unlock(&vivos_mutex);
    return nd;
}

static int escribir(int fd, const void *p, size_t n) {
    const uint8_t *b = p;
    while (n > 0) {
        ssize_t k = send(fd, b, n, MSG_NOSIGNAL);
        if (k < 0 && errno == EINTR) continue;
        if (k <= 0) return 0;
        b += k; n -= (size_t)k;
    }
    return 1;
}

static int leer(int fd, void *p, size_t n) {
    uint8_t *b = p;
    while (n > 0) {
        ssize_t k = recv(fd, b, n, 0);
        if (k < 0 && errno == EINTR) continue;
        if (k <= 0) return 0;
        b += k; n -= (size_t)k;
    }
    return 1;
}

static void poner32(uint8_t *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }
static uint32_t tomar32(const uint8_t *p) { return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3]; }

static void plazo(int fd, int segundos) {
    struct timeval t = {segundos, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &t, sizeof t);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &t, sizeof t);
}

/* Conecta con ip:puerto (ip en orden de red); -1 si nadie escucha. */
static int conectar(uint32_t ip, int puerto, int segundos) {
    struct sockaddr_in a;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_port = htons((uint16_t)puerto);
    a.sin_addr.s_addr = ip;
    plazo(fd, segundos);
    if (connect(fd, (struct sockaddr *)&a, sizeof a) < 0) { close(fd); return -1; }
    return fd;
}

/* Ajuste: la propiedad del sistema Java, si no la variable de entorno, si no "". */
static void ajuste(JNIEnv *env, const char *propiedad, const char *variable, char *out, size_t cap) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID m = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, m, (*env)->NewStringUTF(env, propiedad));
    const char *e = getenv(variable);
    out[0] = 0;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); v = NULL; }
    if (v != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, v, NULL);
        snprintf(out, cap, "%s", c);
        (*env)->ReleaseStringUTFChars(env, v, c);
    }
    if (out[0] == 0 && e != NULL) snprintf(out, cap, "%s", e);
}

/* Publica [onion] en la carpeta compartida con el puerto del nodo. */
static void publicar(nodo *nd, const char *onion) {
    char ruta[1200], tmp[1300];
    FILE *f;
    snprintf(ruta, sizeof ruta, "%s/%s", nd->dir, onion);
    snprintf(tmp, sizeof tmp, "%s.%d.%d.tmp", ruta, (int)getpid(), nd->puerto);
    if ((f = fopen(tmp, "w")) == NULL) return;
    fprintf(f, "%s %d\n", onion, nd->puerto);
    fclose(f);
    rename(tmp, ruta);
}

/* Puerto publicado para [onion] en [dir], o -1. */
static int puerto_de(const char *dir, const char *onion) {
    char ruta[1200], leido[64];
    int puerto = -1;
    FILE *f;
    snprintf(ruta, sizeof ruta, "%s/%s", dir, onion);
    if ((f = fopen(ruta, "r")) == NULL) return -1;
    if (fscanf(f, "%63s %d", leido, &puerto) != 2 || strcmp(leido, onion) != 0) puerto = -1;
    fclose(f);
    return puerto;
}

/* Retira [onion] de la carpeta si aún apunta a este nodo. */
static void retirar(nodo *nd, const char *onion) {
    char ruta[1200];
    if (puerto_de(nd->dir, onion) != nd->puerto) return;
    snprintf(ruta, sizeof ruta, "%s/%s", nd->dir, onion);
    unlink(ruta);
}

static int sirve_canal(nodo *nd, const char *onion) {
    canal *c;
    int si = 0;
    pthread_mutex_lock(&nd->mutex);
    for (c = nd->canales; c != NULL && !si; c = c->sig) si = strcmp(c->onion, onion) == 0;
    pthread_mutex_unlock(&nd->mutex);
    return si;
}

static void estado(JNIEnv *env, nodo *nd, const char *texto) {
    (*env)->CallVoidMethod(env, nd->cb, nd->onStatus, (*env)->NewStringUTF(env, texto));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

/*
 * Petición entre nodos: tipo ('M' sobre, 'F' consulta), largo del onion (1 byte), onion,
 * largo de los datos (4 bytes) y datos. Respuesta a 'M': 1 si se entregó. Respuesta a 'F':
 * 0, o 1 + largo (4 bytes) + datos.
 */
static void atender_en(JNIEnv *env, nodo *nd, int fd) {
    uint8_t cab[2], l4[4], uno = 1, cero = 0, *datos;
    char onion[256];
    uint32_t n;
    int principal;
    jbyteArray pedido, resp = NULL;
    if (!leer(fd, cab, 2) || !leer(fd, onion, cab[1]) || !leer(fd, l4, 4)) return;
    onion[cab[1]] = 0;
    if ((n = tomar32(l4)) > MAXIMO || (datos = malloc(n ? n : 1)) == NULL) return;
    if (!leer(fd, datos, n)) { free(datos); return; }
    pedido = (*env)->NewByteArray(env, (jsize)n);
    if (pedido != NULL) (*env)->SetByteArrayRegion(env, pedido, 0, (jsize)n, (const jbyte *)datos);
    free(datos);
    if (pedido == NULL) { (*env)->ExceptionClear(env); return; }
    principal = strcmp(onion, nd->onion) == 0;
    if (cab[0] == 'M') {
        // Los sobres solo van al .onion del perfil.
        if (principal) (*env)->CallVoidMethod(env, nd->cb, nd->onMessage, pedido);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); principal = 0; }
        escribir(fd, principal ? &uno : &cero, 1);
        return;
    }
    if (cab[0] != 'F') return;
    if (principal)
        resp = (jbyteArray)(*env)->CallObjectMethod(env, nd->cb, nd->onInvitationRequest, pedido);
    else if (sirve_canal(nd, onion))
        resp = (jbyteArray)(*env)->CallObjectMethod(env, nd->cb, nd->onChannelRequest,
                                                    (*env)->NewStringUTF(env, onion), pedido);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); resp = NULL; }
    if (resp == NULL) { escribir(fd, &cero, 1); return; }
    n = (uint32_t)(*env)->GetArrayLength(env, resp);
    if ((datos = malloc(5 + (size_t)n)) == NULL) return;
    datos[0] = 1;
    poner32(datos + 1, n);
    (*env)->GetByteArrayRegion(env, resp, 0, (jsize)n, (jbyte *)(datos + 5));
    escribir(fd, datos, 5 + (size_t)n);
    free(datos);
}

typedef struct { nodo *nd; int fd; } conexion;

/* Hilo de una conexión entrante: se engancha a la JVM y llama al ArtiCallback del nodo. */
static void *atender(void *arg) {
    conexion *c = arg;
    nodo *nd = c->nd;
    JNIEnv *env;
    if ((*nd->vm)->AttachCurrentThreadAsDaemon(nd->vm, (void **)&env, NULL) == JNI_OK) {
        atender_en(env, nd, c->fd);
        (*nd->vm)->DetachCurrentThread(nd->vm);
    }
    close(c->fd);
    free(c);
    usar(nd, -1);
    return NULL;
}

/* Hilo de escucha del nodo: una conexión, un hilo. Termina cuando nativeStop cierra el puerto. */
static void *escuchar(void *arg) {
    nodo *nd = arg;
    pthread_attr_t at;
    pthread_attr_init(&at);
    pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
    for (;;) {
        pthread_t t;
        conexion *c;
        int fd = accept(nd->fd, NULL, NULL);
        if (fd < 0) {
            if (__atomic_load_n(&nd->parando, __ATOMIC_SEQ_CST)) break;
            if (errno != EINTR && errno != ECONNABORTED) usleep(100000);
            continue;
        }
        plazo(fd, 30);
        if ((c = malloc(sizeof *c)) == NULL) { close(fd); continue; }
        c->nd = nd;
        c->fd = fd;
        usar(nd, 1);
        if (pthread_create(&t, &at, atender, c) != 0) {
            close(fd);
            free(c);
            usar(nd, -1);
        }
    }
    pthread_attr_destroy(&at);
    return NULL;
}

/* Envía una petición al nodo que sirve [onion]; devuelve el socket para leer la respuesta, o -1. */
static int pedir(JNIEnv *env, nodo *nd, char tipo, jstring jonion, jbyteArray jdatos) {
    uint8_t cab[2 + 62 + 4];
    const char *onion;
    size_t lo;
    jsize n;
    jbyte *datos;
    int puerto = -1, fd = -1, ok;
    if (nd == NULL || jonion == NULL || jdatos == NULL) return -1;
    onion = (*env)->GetStringUTFChars(env, jonion, NULL);
    if (onion_valido(onion)) puerto = puerto_de(nd->dir, onion);
    lo = strlen(onion);
    if (puerto > 0) {
        cab[0] = (uint8_t)tipo;
        cab[1] = (uint8_t)lo;
        memcpy(cab + 2, onion, lo);
    }
    (*env)->ReleaseStringUTFChars(env, jonion, onion);
    if (puerto <= 0 || (fd = conectar(htonl(INADDR_LOOPBACK), puerto, 60)) < 0) return -1;
    n = (*env)->GetArrayLength(env, jdatos);
    poner32(cab + 2 + lo, (uint32_t)n);
    datos = (*env)->GetByteArrayElements(env, jdatos, NULL);
    ok = escribir(fd, cab, 6 + lo) && escribir(fd, datos, (size_t)n);
    (*env)->ReleaseByteArrayElements(env, jdatos, datos, JNI_ABORT);
    if (!ok) { close(fd); return -1; }
    return fd;
}

static void mkdir_p(char *ruta) {
    char *p;
    for (p = ruta + 1; *p; p++)
        if (*p == '/') { *p = 0; mkdir(ruta, 0700); *p = '/'; }
    mkdir(ruta, 0700);
}

/* ------------------------------------------------------------------- JNI */

#define JNI(nombre) JNICALL Java_es_cynovex_p2pmsg_transport_ArtiNative_##nombre

JNIEXPORT jlong JNI(nativeStart)(JNIEnv *env, jobject self, jstring stateDir, jstring cacheDir,
                                 jbyteArray hsSeed, jstring logFilter, jstring bridges,
                                 jstring ptBinary, jobject callback) {
    nodo *nd;
    jclass k;
    jbyte *semilla;
    struct sockaddr_in a;
    socklen_t la = sizeof a;
    (void)self; (void)stateDir; (void)cacheDir; (void)logFilter; (void)ptBinary;
    if (hsSeed == NULL || callback == NULL || (nd = calloc(1, sizeof *nd)) == NULL) return 0;
    (*env)->GetJavaVM(env, &nd->vm);
    k = (*env)->GetObjectClass(env, callback);
    nd->onStatus = (*env)->GetMethodID(env, k, "onStatus", "(Ljava/lang/String;)V");
    nd->onMessage = (*env)->GetMethodID(env, k, "onMessage", "([B)V");
    nd->onChannelRequest = (*env)->GetMethodID(env, k, "onChannelRequest", "(Ljava/lang/String;[B)[B");
    nd->onInvitationRequest = (*env)->GetMethodID(env, k, "onInvitationRequest", "([B)[B");
    if ((*env)->ExceptionCheck(env)) { free(nd); return 0; }
    semilla = (*env)->GetByteArrayElements(env, hsSeed, NULL);
    onion_de((const uint8_t *)semilla, (size_t)(*env)->GetArrayLength(env, hsSeed), nd->onion);
    (*env)->ReleaseByteArrayElements(env, hsSeed, semilla, JNI_ABORT);
    if (bridges != NULL) {
        // Cada línea no vacía de `bridges` es un puente.
        const char *b = (*env)->GetStringUTFChars(env, bridges, NULL), *p;
        int vacia = 1;
        for (p = b;; p++) {
            if (*p == '\n' || *p == 0) { nd->puentes += !vacia; vacia = 1; if (*p == 0) break; }
            else if (*p != ' ' && *p != '\t' && *p != '\r') vacia = 0;
        }
        (*env)->ReleaseStringUTFChars(env, bridges, b);
    }
    ajuste(env, "privchat.arti.dir", "PRIVCHAT_ARTI_DIR", nd->dir, sizeof nd->dir);
    if (nd->dir[0] == 0) {
        ajuste(env, "java.io.tmpdir", "TMPDIR", nd->dir, sizeof nd->dir - 16);
        if (nd->dir[0] == 0) strcpy(nd->dir, "/tmp");
        strcat(nd->dir, "/privchat-arti");
    }
    mkdir_p(nd->dir);
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    nd->fd = socket(AF_INET, SOCK_STREAM, 0);
    if (nd->fd < 0 || bind(nd->fd, (struct sockaddr *)&a, sizeof a) < 0 || listen(nd->fd, 64) < 0 ||
        getsockname(nd->fd, (struct sockaddr *)&a, &la) < 0) {
        if (nd->fd >= 0) close(nd->fd);
        free(nd);
        return 0;
    }
    nd->puerto = ntohs(a.sin_port);
    pthread_mutex_init(&nd->mutex, NULL);
    pthread_cond_init(&nd->cond, NULL);
    nd->cb = (*env)->NewGlobalRef(env, callback);
    estado(env, nd, "bootstrapping 0%");
    if (pthread_create(&nd->hilo, NULL, escuchar, nd) != 0) {
        close(nd->fd);
        (*env)->DeleteGlobalRef(env, nd->cb);
        free(nd);
        return 0;
    }
    publicar(nd, nd->onion);
    pthread_mutex_lock(&vivos_mutex);
    nd->sig = vivos;
    vivos = nd;
    pthread_mutex_unlock(&vivos_mutex);
    estado(env, nd, "ready 100%");
    return (jlong)(intptr_t)nd;
}

JNIEXPORT jint JNI(nativeBridgesInUse)(JNIEnv *env, jobject self, jlong h) {
    nodo *nd = tomar(h);
    int n = nd ? nd->puentes : 0;
    (void)env; (void)self;
    if (nd) usar(nd, -1);
    return n;
}

JNIEXPORT jstring JNI(nativeOnionAddress)(JNIEnv *env, jobject self, jlong h) {
    nodo *nd = tomar(h);
    jstring s = nd ? (*env)->NewStringUTF(env, nd->onion) : NULL;
    (void)self;
    if (nd) usar(nd, -1);
    return s;
}

JNIEXPORT jstring JNI(nativeTorHttpPost)(JNIEnv *env, jobject self, jlong h, jstring jhost, jint port,
                                         jboolean useTls, jstring jpath, jstring jtipo, jstring jcuerpo) {
    char mapa[4096], *tok, *resto = NULL, *buf = NULL, *cuerpo;
    const char *host, *path, *tipo, *datos;
    uint32_t ip = 0;
    int puerto = 0, fd, ok;
    size_t len = 0, cap = 0;
    ssize_t k;
    jstring res = NULL;
    nodo *nd = tomar(h);
    (void)self; (void)port; (void)useTls;
    if (nd) usar(nd, -1);
    if (nd == NULL || jhost == NULL || jpath == NULL || jtipo == NULL || jcuerpo == NULL) return NULL;
    ajuste(env, "privchat.arti.hosts", "PRIVCHAT_ARTI_HOSTS", mapa, sizeof mapa);
    host = (*env)->GetStringUTFChars(env, jhost, NULL);
    // Entradas `host=ip:puerto` separadas por comas o espacios; solo valen ips de loopback.
    for (tok = strtok_r(mapa, ", \t\n;", &resto); tok != NULL; tok = strtok_r(NULL, ", \t\n;", &resto)) {
        char *igual = strchr(tok, '='), *dos;
        struct in_addr dir;
        if (igual == NULL || (dos = strrchr(igual, ':')) == NULL) continue;
        *igual = 0;
        *dos = 0;
        if (strcasecmp(tok, host) == 0 && inet_pton(AF_INET, igual + 1, &dir) == 1 &&
            (ntohl(dir.s_addr) >> 24) == 127) {
            ip = dir.s_addr;
            puerto = atoi(dos + 1);
            break;
        }
    }
    if (puerto <= 0 || (fd = conectar(ip, puerto, 30)) < 0) {
        (*env)->ReleaseStringUTFChars(env, jhost, host);
        return NULL;
    }
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    tipo = (*env)->GetStringUTFChars(env, jtipo, NULL);
    datos = (*env)->GetStringUTFChars(env, jcuerpo, NULL);
    snprintf(mapa, sizeof mapa,
             "POST %s HTTP/1.0\r\nHost: %s\r\nContent-Type: %s\r\nContent-Length: %zu\r\n"
             "Connection: close\r\n\r\n", path, host, tipo, strlen(datos));
    ok = escribir(fd, mapa, strlen(mapa)) && escribir(fd, datos, strlen(datos));
    (*env)->ReleaseStringUTFChars(env, jcuerpo, datos);
    (*env)->ReleaseStringUTFChars(env, jtipo, tipo);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    // Se lee hasta que el servidor cierra; solo un 200 da cuerpo.
    while (ok) {
        if (len + 4096 + 1 > cap) {
            char *otro = cap > MAXIMO ? NULL : realloc(buf, cap = cap * 2 + 8192);
            if (otro == NULL) { ok = 0; break; }
            buf = otro;
        }
        if ((k = recv(fd, buf + len, cap - len - 1, 0)) < 0 && errno == EINTR) continue;
        if (k < 0) ok = 0;
        if (k <= 0) break;
        len += (size_t)k;
    }
    close(fd);
    if (ok && buf != NULL) {
        buf[len] = 0;
        cuerpo = strstr(buf, "\r\n\r\n");
        if (cuerpo != NULL && strncmp(buf, "HTTP/1.", 7) == 0 && strchr(buf, ' ') != NULL &&
            atoi(strchr(buf, ' ') + 1) == 200)
            res = (*env)->NewStringUTF(env, cuerpo + 4);
    }
    free(buf);
    return res;
}

JNIEXPORT jboolean JNI(nativeSend)(JNIEnv *env, jobject self, jlong h, jstring address, jbyteArray data) {
    uint8_t ok = 0;
    nodo *nd = tomar(h);
    int fd = pedir(env, nd, 'M', address, data);
    (void)self;
    if (nd) usar(nd, -1);
    if (fd < 0) return JNI_FALSE;
    if (!leer(fd, &ok, 1)) ok = 0;
    close(fd);
    return ok == 1 ? JNI_TRUE : JNI_FALSE;
}

/* Sirve un canal más en el nodo y lo publica; devuelve su .onion. */
static jstring anadir_canal(JNIEnv *env, nodo *nd, jbyteArray seed) {
    canal *c;
    jbyte *s;
    char onion[64];
    s = (*env)->GetByteArrayElements(env, seed, NULL);
    onion_de((const uint8_t *)s, (size_t)(*env)->GetArrayLength(env, seed), onion);
    (*env)->ReleaseByteArrayElements(env, seed, s, JNI_ABORT);
    if (!sirve_canal(nd, onion)) {
        if ((c = malloc(sizeof *c)) == NULL) return NULL;
        strcpy(c->onion, onion);
        pthread_mutex_lock(&nd->mutex);
        c->sig = nd->canales;
        nd->canales = c;
        pthread_mutex_unlock(&nd->mutex);
    }
    publicar(nd, onion);
    return (*env)->NewStringUTF(env, onion);
}

JNIEXPORT jstring JNI(nativeAddChannelService)(JNIEnv *env, jobject self, jlong h, jbyteArray seed) {
    nodo *nd = tomar(h);
    jstring res = NULL;
    (void)self;
    if (nd == NULL) return NULL;
    if (seed != NULL) res = anadir_canal(env, nd, seed);
    usar(nd, -1);
    return res;
}

/* Deja de servir el canal de [jonion]; false si no se servía. */
static jboolean quitar_canal(JNIEnv *env, nodo *nd, jstring jonion) {
    canal **p, *quitado = NULL;
    const char *onion;
    onion = (*env)->GetStringUTFChars(env, jonion, NULL);
    pthread_mutex_lock(&nd->mutex);
    for (p = &nd->canales; *p != NULL; p = &(*p)->sig)
        if (strcmp((*p)->onion, onion) == 0) { quitado = *p; *p = quitado->sig; break; }
    pthread_mutex_unlock(&nd->mutex);
    (*env)->ReleaseStringUTFChars(env, jonion, onion);
    if (quitado == NULL) return JNI_FALSE;
    retirar(nd, quitado->onion);
    free(quitado);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNI(nativeRemoveChannelService)(JNIEnv *env, jobject self, jlong h, jstring jonion) {
    nodo *nd = tomar(h);
    jboolean res = JNI_FALSE;
    (void)self;
    if (nd == NULL) return JNI_FALSE;
    if (jonion != NULL) res = quitar_canal(env, nd, jonion);
    usar(nd, -1);
    return res;
}

JNIEXPORT jbyteArray JNI(nativeChannelFetch)(JNIEnv *env, jobject self, jlong h, jstring onion, jbyteArray request) {
    uint8_t hay = 0, l4[4], *datos = NULL;
    uint32_t n = 0;
    jbyteArray res = NULL;
    nodo *nd = tomar(h);
    int fd = pedir(env, nd, 'F', onion, request);
    (void)self;
    if (nd) usar(nd, -1);
    if (fd < 0) return NULL;
    if (leer(fd, &hay, 1) && hay == 1 && leer(fd, l4, 4) && (n = tomar32(l4)) <= MAXIMO &&
        (datos = malloc(n ? n : 1)) != NULL && leer(fd, datos, n)) {
        res = (*env)->NewByteArray(env, (jsize)n);
        if (res != NULL) (*env)->SetByteArrayRegion(env, res, 0, (jsize)n, (const jbyte *)datos);
    }
    free(datos);
    close(fd);
    return res;
}

JNIEXPORT void JNI(nativeStop)(JNIEnv *env, jobject self, jlong h) {
    nodo *nd, **p;
    canal *c;
    (void)self;
    pthread_mutex_lock(&vivos_mutex);
    for (p = &vivos; *p != NULL && (jlong)(intptr_t)*p != h; p = &(*p)->sig) {}
    if ((nd = *p) != NULL) *p = nd->sig;
    pthread_mutex_unlock(&vivos_mutex);
    if (nd == NULL) return;
    __atomic_store_n(&nd->parando, 1, __ATOMIC_SEQ_CST);
    shutdown(nd->fd, SHUT_RDWR);
    pthread_join(nd->hilo, NULL);
    close(nd->fd);
    retirar(nd, nd->onion);
    // Las conexiones y llamadas en curso terminan antes de soltar el callback.
    pthread_mutex_lock(&nd->mutex);
    while ((c = nd->canales) != NULL) { nd->canales = c->sig; retirar(nd, c->onion); free(c); }
    while (nd->usos > 0) pthread_cond_wait(&nd->cond, &nd->mutex);
    pthread_mutex_unlock(&nd->mutex);
    (*env)->DeleteGlobalRef(env, nd->cb);
    pthread_mutex_destroy(&nd->mutex);
    pthread_cond_destroy(&nd->cond);
    free(nd);
}
