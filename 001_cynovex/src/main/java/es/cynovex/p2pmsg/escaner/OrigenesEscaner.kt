package es.cynovex.p2pmsg.escaner

import es.cynovex.p2pmsg.comun.mapaConcurrente
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.privchat.chat.AbridorDocumento
import es.cynovex.privchat.chat.ChatEngine
import java.io.InputStream

/**
 * Enlace entre el escáner y el motor: los documentos grandes se leen en trozos
 * desde un origen registrado sólo mientras dura su envío.
 */
object OrigenesEscaner {
    /** El marcador que distingue este origen de los demás. */
    private const val PREFIJO = "escaner:"

    /** Compartido entre el abridor y cada envío en curso. */
    private val abiertos: MutableMap<String, DocumentoPdf> = mapaConcurrente()

    /**
     * Reúne este origen con el que ya hubiera en la aplicación, sin pisarse: cada
     * uno reconoce su marcador y el resto se pasa al siguiente.
     */
    fun envolver(siguiente: AbridorDocumento?): AbridorDocumento {
        return AbridorDocumento { origen, desde ->
            if (origen.startsWith(PREFIJO)) {
                // An unknown or already-finished origin with this prefix yields null; it is never
                // passed on to the next opener.
                val pdf = abiertos[origen]
                if (pdf == null) null else {
                    val f = pdf.abrir()
                    // A resume from byte desde reads and discards everything before it, so the
                    // cost grows with the offset.
                    saltar(f, desde)
                    f
                }
            } else {
                siguiente?.abrir(origen, desde)
            }
        }
    }

    /** Manda el documento por el camino que le toque a su tamaño. */
    fun enviar(
        engine: ChatEngine, peerId: String, nombre: String, doc: DocumentoPdf,
    ) {
        // 16_777_216 is 16 MiB. At or below it, the whole document is loaded into memory.
        if (doc.tamano <= EscanerPdf.EN_MEMORIA) {
            // Cabe en memoria: se manda como adjunto normal.
            engine.sendAttachment(peerId, nombre, doc.enMemoria())
            return
        }
        // 536_870_912 is 512 MiB, the cap for the stream path.
        if (doc.tamano > 536_870_912L) {
            // Por encima del tope del envío por trozos no se manda.
            throw IllegalArgumentException("el documento no cabe")
        }
        // Twelve random bytes give 24 hex characters after the prefix, so concurrent sends get
        // distinct keys.
        val origen = PREFIJO + CryptoPrimitives.randomBytes(12)
            .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
        // The origin must be registered before the stream starts, because the opener looks it up
        // during the send.
        abiertos[origen] = doc
        try {
            engine.sendAttachmentStream(peerId, nombre, doc.tamano, origen)
        } finally {
            // El origen sólo vale mientras dura el envío.
            abiertos.remove(origen)
        }
    }

    // Descarta los primeros n bytes leyéndolos.
    private fun saltar(f: InputStream, n: Long) {
        val buf = ByteArray(64 * 1024)
        var quedan = n
        while (quedan > 0) {
            val r = f.read(buf, 0, minOf(buf.size.toLong(), quedan).toInt())
            // If the stream ends before n bytes, the skip stops and the caller gets a stream
            // already at its end.
            if (r < 0) break
            quedan -= r
        }
    }
}
