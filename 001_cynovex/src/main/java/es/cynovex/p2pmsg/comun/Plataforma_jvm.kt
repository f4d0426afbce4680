/*
 * JVM helpers for SHA-256 hashing, wall-clock milliseconds, stderr output and fixed-decimal
 * formatting.
 */
package es.cynovex.p2pmsg.comun

import java.security.MessageDigest

typealias ExcepcionDeSeguridad = SecurityException

fun sha256(datos: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(datos)

fun ahoraMs(): Long = System.currentTimeMillis()

fun escribirEnConsolaDeErrores(linea: String) {
    System.err.println(linea)
}

/**
 * Uses the default locale, so the decimal separator may be a comma.
 */
fun formatearDecimales(valor: Double, decimales: Int): String =
    String.format("%." + decimales + "f", valor)
