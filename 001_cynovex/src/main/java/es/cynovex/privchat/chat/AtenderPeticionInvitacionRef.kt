/*
 * Wraps a ChatEngine as a bytes-to-bytes function that hands each invitation request to
 * atenderPeticionInvitacion.
 */
package es.cynovex.privchat.chat

internal class AtenderPeticionInvitacionRef(
    private val engine: ChatEngine,
) : (ByteArray) -> ByteArray? {

    override fun invoke(datos: ByteArray): ByteArray? =
        engine.atenderPeticionInvitacion(datos)
}
