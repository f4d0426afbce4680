package es.cynovex.privchat.escritorio

import com.google.zxing.LuminanceSource

/** Adapta un plano de luminancia a la vista de ZXing para QR. */
internal class FuenteLuminancia(
    private val luma: ByteArray,
    ancho: Int,
    alto: Int,
) : LuminanceSource(ancho, alto) {
    override fun getRow(
        y: Int,
        fila: ByteArray?,
    ): ByteArray {
        val destino = if (fila == null || fila.size < width) ByteArray(width) else fila
        // Row y starts at offset y * width in the row-major plane; the caller's buffer is reused
        // when it is wide enough.
        System.arraycopy(luma, y * width, destino, 0, width)
        return destino
    }

    override fun getMatrix(): ByteArray = luma
}
