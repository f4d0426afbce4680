package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.comun.aHex
import es.cynovex.p2pmsg.comun.formatearHoraDeMensaje
import es.cynovex.p2pmsg.comun.sha256

private const val TAG = "ChatEngine"

const val INTENTOS_SIN_ACK = 3

const val VENTANA_FRAGMENTOS = 16

const val MAX_FRAGMENTOS = 65_535

const val FALLOS_SESION_ROTA = 3

const val EPOCAS_PAQUETE = 4

private const val CARRILES_ENVIO = 4

/**
 * 5 * 60 * 1000 = 300,000 ms.
 */
private const val EVITA_COPIA_TRAS_FALLO_MS = 5 * 60 * 1_000L

private const val RELLENO_EVITA_MS = 10 * 60 * 1_000L

private const val PEDIR_V1_MS = 60 * 60 * 1_000L

/**
 * Mutable copy of the one-hour default, so internal code can change it.
 */
internal var pedirV1Ms: Long = PEDIR_V1_MS

/**
 * 512 MiB = 536,870,912 bytes.
 */
const val COPIA_LOCAL_MAX = 512L * 1024 * 1024

private const val MARGEN_DISCO = 64L * 1024 * 1024

/**
 * 48 hours = 172,800 seconds.
 */
private const val REPETIR_PRESENTACION_S = 48.0 * 3_600.0

private const val PREFIJO_VAULT = "vault:"

/**
 * 366 days = 31,622,400 seconds.
 */
const val PROGRAMADO_MAX_S = 366.0 * 86_400.0

private const val HUELLAS_MAX_EDAD_SEGUNDOS = 7.0 * 86_400.0

private const val AJUSTE_MI_FOTO = "perfil.mi_foto"

private const val AJUSTE_MI_NOMBRE = "perfil.mi_nombre"

private const val AJUSTE_MI_FOTO_VERSION = "perfil.mi_foto_version"

private const val AJUSTE_PERFIL_SOLO_VERIFICADOS = "perfil.solo_verificados"

private const val AJUSTE_REELS_SOLO_VERIFICADOS = "reels.solo_verificados"

private const val AJUSTE_REELS_SOLO_WIFI = "reels.solo_wifi"

private const val AJUSTE_REELS_FILA = "reels.fila"

private fun formatearHora(createdAt: Double): String = formatearHoraDeMensaje(createdAt)

private fun ByteArray.hex(): String = aHex()

/**
 * Reads two characters per byte. An odd trailing character is dropped, and non-hex text throws
 * NumberFormatException.
 */
private fun String.unhex(): ByteArray {
    val out = ByteArray(length / 2)
    for (i in out.indices) {
        out[i] = substring(i * 2, i * 2 + 2).toInt(16).toByte()
    }
    return out
}

private fun sha256Hex(data: ByteArray): String = sha256(data).hex()
