/*
 * Declares a chat engine over a store, sender and attachment store, plus the closed set of
 * outcomes a verification-code check reports.
 */
package es.cynovex.privchat.chat

class ChatEngine(
    private val store: ChatStore,
    private val sender: ChatSender,
    private val attachmentStore: AttachmentStore,
) {

    /**
     * Resultado de comparar el código de verificación de un contacto.
     */
    sealed interface VerificationResult {
        data object Coincide : VerificationResult
        data class EsOtroContacto(val nombre: String) : VerificationResult
        data object EsMiPropioCodigo : VerificationResult
        data object NoCoincide : VerificationResult
        /**
         * The reason is nullable; handle its absence.
         */
        data class CodigoInvalido(val motivo: String?) : VerificationResult
    }

}
