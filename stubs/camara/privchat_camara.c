/*
 * SUSTITUTO de la librería nativa de la cámara (`libprivchat_camara`: la webcam del sistema, por
 * JNI).
 *
 * Implementa las funciones externas de es.cynovex.privchat.escritorio.CamaraNativa con una cámara
 * de mentira que filma siempre la misma imagen:
 *  - la imagen es un fichero PPM (P6) o PGM (P5) binario de 8 bits que nombra la propiedad
 *    `-Dprivchat.camara.imagen`, si no la variable PRIVCHAT_CAMARA_IMAGEN (de un PNG:
 *    `convert foto.png foto.ppm`);
 *  - sin ajuste, o si el fichero no existe, no hay ninguna cámara (lista vacía, abrir da -1); si el
 *    fichero no se entiende, abrir da -3 (sin flujo);
 *  - cada cuadro es la imagen en RGB24 (ancho*alto*3 bytes, fila a fila), el formato de Cuadro.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* Una cámara abierta: la imagen ya en RGB24. */
typedef struct { int ancho, alto; unsigned char *rgb; } camara;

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

/* La ruta de la imagen si el ajuste nombra un fichero que existe; si no, 0. */
static int imagen(JNIEnv *env, char *ruta, size_t cap) {
    struct stat st;
    ajuste(env, "privchat.camara.imagen", "PRIVCHAT_CAMARA_IMAGEN", ruta, cap);
    return ruta[0] != 0 && stat(ruta, &st) == 0 && S_ISREG(st.st_mode);
}

/* Un número de la cabecera PNM, saltando blancos y comentarios (#...). -1 si no hay. */
static int numero(FILE *f) {
    int c, n = 0, hay = 0;
    while ((c = fgetc(f)) != EOF) {
        if (c == '#') { while ((c = fgetc(f)) != EOF && c != '\n') {} continue; }
        if (c >= '0' && c <= '9') { n = n * 10 + (c - '0'); hay = 1; if (n > 20000) return -1; continue; }
        if (hay) break; /* el blanco que sigue al número se consume, como pide el formato */
        if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return -1;
    }
    return hay ? n : -1;
}

/* Lee un P6 o P5 de 8 bits a RGB24 en [cam]. 0 si va bien. */
static int leer(const char *ruta, camara *cam) {
    FILE *f = fopen(ruta, "rb");
    int tipo, ancho, alto, maximo, canales;
    size_t n, i;
    unsigned char *datos;
    if (f == NULL) return -1;
    tipo = (fgetc(f) == 'P') ? fgetc(f) : 0;
    ancho = numero(f);
    alto = numero(f);
    maximo = numero(f);
    canales = tipo == '6' ? 3 : tipo == '5' ? 1 : 0;
    if (canales == 0 || ancho <= 0 || alto <= 0 || maximo <= 0 || maximo > 255) { fclose(f); return -1; }
    n = (size_t)ancho * alto;
    datos = malloc(n * 3);
    if (datos == NULL || fread(datos, canales, n, f) != n) { free(datos); fclose(f); return -1; }
    fclose(f);
    /* Gris: cada valor a los tres canales, de atrás adelante sobre el mismo buffer. */
    if (canales == 1)
        for (i = n; i-- > 0;) datos[3 * i] = datos[3 * i + 1] = datos[3 * i + 2] = datos[i];
    /* Otro máximo que 255 se escala a 0..255. */
    if (maximo != 255)
        for (i = 0; i < n * 3; i++) datos[i] = (unsigned char)(datos[i] * 255 / maximo);
    cam->ancho = ancho;
    cam->alto = alto;
    cam->rgb = datos;
    return 0;
}

/* ------------------------------------------------------------------- JNI */

#define JNI(nombre) JNICALL Java_es_cynovex_privchat_escritorio_CamaraNativa_##nombre

/* Una línea "índice<TAB>nombre" por cámara: una sola, la 0, si hay imagen. */
JNIEXPORT jobjectArray JNI(listar)(JNIEnv *env, jobject self) {
    char ruta[1024];
    int hay = imagen(env, ruta, sizeof ruta);
    jobjectArray lista = (*env)->NewObjectArray(env, hay, (*env)->FindClass(env, "java/lang/String"), NULL);
    (void)self;
    if (hay && lista != NULL) (*env)->SetObjectArrayElement(env, lista, 0, (*env)->NewStringUTF(env, "0\tCamara de prueba"));
    return lista;
}

/* El handle (el puntero a la cámara), o -1 sin cámara, -3 si la imagen no se lee. */
JNIEXPORT jlong JNI(abrir)(JNIEnv *env, jobject self, jint indice) {
    char ruta[1024];
    camara *cam;
    (void)self;
    if (indice != 0 || !imagen(env, ruta, sizeof ruta)) return -1;
    cam = calloc(1, sizeof *cam);
    if (cam == NULL) return -2;
    if (leer(ruta, cam) != 0) { free(cam); return -3; }
    return (jlong)(intptr_t)cam;
}

JNIEXPORT jint JNI(ancho)(JNIEnv *env, jobject self, jlong h) {
    (void)env; (void)self;
    return h > 0 ? ((camara *)(intptr_t)h)->ancho : -1;
}

JNIEXPORT jint JNI(alto)(JNIEnv *env, jobject self, jlong h) {
    (void)env; (void)self;
    return h > 0 ? ((camara *)(intptr_t)h)->alto : -1;
}

/* Copia el cuadro en [destino]; devuelve los bytes escritos, -1 si no cabe. */
JNIEXPORT jint JNI(cuadro)(JNIEnv *env, jobject self, jlong h, jbyteArray destino) {
    camara *cam = (camara *)(intptr_t)h;
    jsize n;
    (void)self;
    if (h <= 0 || destino == NULL) return -1;
    n = cam->ancho * cam->alto * 3;
    if ((*env)->GetArrayLength(env, destino) < n) return -1;
    (*env)->SetByteArrayRegion(env, destino, 0, n, (const jbyte *)cam->rgb);
    return n;
}

JNIEXPORT void JNI(cerrar)(JNIEnv *env, jobject self, jlong h) {
    camara *cam = (camara *)(intptr_t)h;
    (void)env; (void)self;
    if (h <= 0) return;
    free(cam->rgb);
    free(cam);
}
