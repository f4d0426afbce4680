package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.aHex
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.protocol.Envelope
import es.cynovex.p2pmsg.protocol.PROTOCOL_VERSION_1X
import es.cynovex.p2pmsg.protocol.Packet
import es.cynovex.p2pmsg.protocol.TextPayload
import es.cynovex.p2pmsg.protocol.conversationAad
import es.cynovex.p2pmsg.protocol.encryptPacket
import es.cynovex.p2pmsg.storage.RatchetStateCodec
import es.cynovex.p2pmsg.storage.SecureStorage

private const val TAG = "Migracion2"

/**
 * Migración de los datos de la 1.x a la 2.0. Por cada contacto se manda una
 * despedida cifrada con su sesión actual, y todo lo de la 1.x se archiva.
 */
object Migracion2 {

    private const val AJUSTE_FECHA = "migracion2.fecha"
    private const val AJUSTE_DESPEDIDAS = "migracion2.despedidas"
    private const val AJUSTE_CANALES = "migracion2.canales"

    /** Resultado de la migración: despedidas encoladas y canales recreados. */
    data class Resultado(val despedidas: Int, val canalesRecreados: List<Pair<String, String>>)

    /**
     * Migra los datos de `storage` a la 2.0. `peerIdViejo` es la identidad 1.x que
     * cierra; `textoDespedida` la nota que ve cada contacto.
     *
     * Encola las despedidas, archiva todo lo de la 1.x, recrea los canales y guarda
     * la fecha y los recuentos en los ajustes.
     */
    fun migrar(
        storage: SecureStorage,
        canales: Canales,
        peerIdViejo: String,
        textoDespedida: String,
    ): Resultado {
        /**
         * Farewells are built first, while the 1.x sessions can still be loaded. Archiving comes
         * after.
         */
        val despedidas = despedirse(storage, peerIdViejo, textoDespedida)
        storage.archivarTodoDe1x()
        val recreados = canales.recrearCanalesDe1x()
        /**
         * Milliseconds to whole seconds, for example 12_345 ms gives 12.
         */
        val fecha = ahoraMs() / 1000
        /**
         * The date is written only after archiving and recreating channels, so hecha() stays false
         * if a run stops earlier.
         */
        storage.setSetting(AJUSTE_FECHA, fecha.toString())
        storage.setSetting(AJUSTE_DESPEDIDAS, despedidas.toString())
        storage.setSetting(AJUSTE_CANALES, recreados.size.toString())
        Registro.i(TAG, "Migrado a 2.0: $despedidas despedidas, ${recreados.size} canales recreados")
        return Resultado(despedidas, recreados)
    }

    /** Encola, por cada contacto con dirección, clave de 32 bytes y cadena de envío,
     *  la despedida cifrada con esa sesión. Devuelve cuántas se encolaron. */
    private fun despedirse(storage: SecureStorage, peerIdViejo: String, texto: String): Int {
        val conversaciones = storage.contactosParaDespedida()
        var n = 0
        for (conv in conversaciones) {
            // A contact with no saved session gets no farewell.
            val json = storage.loadRatchetStateJson(conv.peerId) ?: continue
            val address = conv.address
            // Contacts with no address or with an X25519 key that isn't 32 bytes get no farewell
            // and are not counted.
            if (address.isNullOrEmpty() || conv.identityX25519.size != 32) continue
            try {
                val ratchet = RatchetStateCodec.decode(json)
                // Without a sending chain, this session can't encrypt, so the contact is skipped.
                ratchet.chainKeySend ?: continue
                val packet = Packet.newMessage(TextPayload.encodeDespedida1x(texto))
                val sessionBytes = encryptPacket(
                    ratchet, packet, conversationAad(peerIdViejo, conv.peerId),
                    PROTOCOL_VERSION_1X,
                )
                val sobre = Envelope.seal(
                    conv.identityX25519, peerIdViejo, null, sessionBytes,
                    Envelope.VERSION_1X,
                )
                // Stores the ratchet state as encryptPacket left it, so later sends continue from
                // that state.
                storage.saveRatchetState(conv.peerId, RatchetStateCodec.encode(ratchet))
                storage.enqueueMessage(
                    aHex(packet.msgId), conv.peerId, "outgoing",
                    sobre, packet.bucket, texto, "despedida_2_0",
                )
                n++
            } catch (e: Exception) {
                // One failed contact doesn't stop the loop and isn't counted. Only the first 8
                // characters of the peer id are logged.
                Registro.w(TAG, "Sin despedida para ${conv.peerId.take(8)}", e)
            }
        }
        return n
    }

    /** true si esta instalación ya migró. */
    fun hecha(storage: SecureStorage): Boolean = storage.getSetting(AJUSTE_FECHA) != null

    /** Momento de la migración en segundos Unix, o null si no se ha hecho. */
    fun fecha(storage: SecureStorage): Long? = storage.getSetting(AJUSTE_FECHA)?.toLongOrNull()

    /** Despedidas enviadas en la migración. */
    fun despedidas(storage: SecureStorage): Int = storage.getSetting(AJUSTE_DESPEDIDAS)?.toIntOrNull() ?: 0

    /** Canales recreados bajo la 2.0 en la migración. */
    fun canalesRecreados(storage: SecureStorage): Int = storage.getSetting(AJUSTE_CANALES)?.toIntOrNull() ?: 0

    private fun idAleatorio(): String = aHex(CryptoPrimitives.randomBytes(16))

}
