/*
 * Holds one attachment's display state and formats its byte size for display.
 */
package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.comun.formatearDecimales

data class AttachmentUi(
    val id: String,
    val name: String,
    val sizeBytes: Long,
    val progreso: Pair<Int, Int>? = null,
    val salidas: Int = 0,
    val pie: String = "",
    val unaVez: Boolean = false,
    val vista: Boolean = false,
    val enCurso: Boolean = false,
    val rendida: Boolean = false,
) {
    fun humanSize(): String = when {
        // Uses binary units with one decimal, so 1572864 bytes becomes 1.5 MB.
        sizeBytes >= 1024L * 1024 -> "${
            formatearDecimales(
                sizeBytes / (1024.0 * 1024),
                1
            )
        } MB"

        // Kilobytes get no decimals, and sizes below 1024 show the raw byte count.
        sizeBytes >= 1024 -> "${formatearDecimales(sizeBytes / 1024.0, 0)} KB"
        else -> "$sizeBytes B"
    }
}
