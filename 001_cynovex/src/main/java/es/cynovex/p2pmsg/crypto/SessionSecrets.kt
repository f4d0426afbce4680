package es.cynovex.p2pmsg.crypto

/**
 * Salida de la sesión criptográfica:
 *   - [rootKey]                semilla de la cadena raíz del Double Ratchet.
 *   - [headerKeyIniciador]     HK de las cabeceras del iniciador.
 *   - [headerKeyReceptor]      HK de las cabeceras del receptor.
 *   - [sobreIniciador]/[sobreReceptor]  Raíces de la cadena del Sealed Sender; opcionales.
 */
data class SessionSecrets(
    val rootKey: ByteArray,
    val headerKeyIniciador: ByteArray,
    val headerKeyReceptor: ByteArray,
    val sobreIniciador: ByteArray? = null,
    val sobreReceptor: ByteArray? = null,
)
