package es.cynovex.p2pmsg.comun

import java.security.MessageDigest

actual typealias ExcepcionDeSeguridad = SecurityException

/**
 * A new MessageDigest per call shares no state between callers.
 */
actual fun sha256(datos: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(datos)

actual fun ahoraMs(): Long = System.currentTimeMillis()

actual fun escribirEnConsolaDeErrores(linea: String) {
    System.err.println(linea)
}

actual fun formatearDecimales(valor: Double, decimales: Int): String =
    String.format("%." + decimales + "f", valor)
