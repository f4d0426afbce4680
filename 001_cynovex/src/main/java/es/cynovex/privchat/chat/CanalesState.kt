/*
 * Snapshot of owned and subscribed channels that Canales publishes through its state flow.
 */
package es.cynovex.privchat.chat

data class CanalesState(
    val propios: List<CanalPropioUi> = emptyList(),
    val suscritos: List<SuscripcionUi> = emptyList(),
) {
    /**
     * Linear lookup by id that returns null when the id is absent.
     */
    fun propio(canalId: String): CanalPropioUi? = propios.firstOrNull { it.canalId == canalId }
    fun suscrito(canalId: String): SuscripcionUi? = suscritos.firstOrNull { it.canalId == canalId }
}
