package es.cynovex.privchat.escritorio

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage

/** Leer y pintar códigos QR, con ZXing. */
object Qr {
    private val pistas = mapOf(DecodeHintType.TRY_HARDER to true)

    /** El texto del QR que haya en la imagen, o null si no se lee ninguno. */
    fun leer(imagen: BufferedImage): String? {
        val ancho = imagen.width
        val alto = imagen.height
        val argb = imagen.getRGB(0, 0, ancho, alto, null, 0, ancho)
        val luma = ByteArray(ancho * alto)
        for (i in argb.indices) {
            // A fully transparent pixel reads as white, the background behind a code with none.
            val p = if (argb[i] ushr 24 == 0) 0xFFFFFF else argb[i]
            // La misma fórmula que Cuadro.luminancia.
            luma[i] = ((77 * (p shr 16 and 0xFF) + 150 * (p shr 8 and 0xFF) + 29 * (p and 0xFF)) shr 8).toByte()
        }
        return leer(luma, ancho, alto)
    }

    /** El texto del QR en un plano de luminancia de [ancho]×[alto], o null. */
    fun leer(luma: ByteArray, ancho: Int, alto: Int): String? = try {
        val mapa = BinaryBitmap(HybridBinarizer(FuenteLuminancia(luma, ancho, alto)))
        QRCodeReader().decode(mapa, pistas).text
    } catch (e: Exception) {
        null
    }

    /** Un QR de [texto] en blanco y negro de [lado]×[lado] px, o null si no cabe. */
    fun pintar(texto: String, lado: Int): BufferedImage? = try {
        val m = QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, lado, lado, mapOf(EncodeHintType.MARGIN to 2))
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until m.height) for (x in 0 until m.width) {
            img.setRGB(x, y, if (m.get(x, y)) 0x000000 else 0xFFFFFF)
        }
        img
    } catch (e: Exception) {
        null
    }
}
