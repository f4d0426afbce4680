/*
 * Converts a RatchetState to a JSON string and back, including its list of skipped message keys
 * and a nested post-quantum sub-state split into two lanes. encode always writes the current
 * version with every binary field in standard Base64. decode accepts versions 2 through VERSION
 * and uses the version to choose how binary fields are read. Optional fields that are absent or
 * JSON null come back as null, and a few counters and flags read with defaults fall back to 0 or
 * false. Private helpers store a partially reassembled buffer as the buffer plus a list of [a, b]
 * pairs, and rebuild it from them.
 */
package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.comun.ArrayJson
import es.cynovex.p2pmsg.comun.Base64Estandar
import es.cynovex.p2pmsg.comun.ObjetoJson
import es.cynovex.p2pmsg.crypto.CarrilMio
import es.cynovex.p2pmsg.crypto.CarrilSuyo
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.Cursor
import es.cynovex.p2pmsg.crypto.EstadoPq
import es.cynovex.p2pmsg.crypto.RatchetState
import es.cynovex.p2pmsg.crypto.Reensamblado
import es.cynovex.p2pmsg.crypto.SkippedKey

/**
 * Serialización del estado del Double Ratchet a JSON.
 *
 *  - Los campos binarios se escriben en Base64 estándar; al leer, los estados v2 y v3
 *    se interpretan en hex.
 *  - La clave privada DH se guarda como PKCS#8 DER.
 *  - Los campos `null` se escriben como JSON `null`.
 */
object RatchetStateCodec {

    /**
     * The private DH key is converted to PKCS#8 before encoding so that decode can rebuild the key
     * object with x25519PrivateFromPkcs8. Every other byte field is stored as its raw bytes in
     * Base64.
     */
    fun encode(state: RatchetState): String {
        val obj = ObjetoJson()
            .put("v", VERSION)
            .put("root_key", state.rootKey.b64())
            .put("dh_self_public", state.dhSelfPublic.b64())
            .put("dh_self_private", CryptoPrimitives.x25519PrivateToPkcs8(state.dhSelfPrivate).b64())
            .put("dh_remote_public", state.dhRemotePublic?.b64())
            .put("chain_key_send", state.chainKeySend?.b64())
            .put("chain_key_recv", state.chainKeyRecv?.b64())
            .put("hk_send", state.hkSend?.b64())
            .put("hk_recv", state.hkRecv?.b64())
            .put("nhk_send", state.nhkSend?.b64())
            .put("nhk_recv", state.nhkRecv?.b64())
            .put("sobre_send", state.sobreSend?.b64())
            .put("nsobre_send", state.nsobreSend?.b64())
            .put("sobre_recv", state.sobreRecv?.b64())
            .put("nsobre_recv", state.nsobreRecv?.b64())
            .put("n_send", state.nSend)
            .put("n_recv", state.nRecv)
            .put("prev_chain_len", state.prevChainLen)
            .put("epoca_recv", state.epocaRecv)

        // Skipped keys are written in list order, and decode reads them back in the same order.
        // Each entry carries its own epoch and an optional envelope key.
        val skipped = ArrayJson()
        for (sk in state.skippedKeys) {
            skipped.put(
                ObjetoJson()
                    .put("header_key", sk.headerKey.b64())
                    .put("n", sk.n)
                    .put("message_key", sk.messageKey.b64())
                    .put("sobre_key", sk.sobreKey?.b64())
                    .put("epoca", sk.epoca),
            )
        }
        obj.put("skipped_keys", skipped)
        // The PQ sub-state is always written as an object, so decode of a state produced here
        // always takes the decodePq branch.
        obj.put("pq", encodePq(state.pq))
        return obj.toString()
    }

    /**
     * Any "v" outside 2..VERSION throws IllegalArgumentException before any other field is read.
     * For example, "v": 3 makes every field read through leer, including root_key and the skipped
     * keys, be parsed as hex, while "v": 4 parses the same fields as Base64.
     */
    fun decode(text: String): RatchetState {
        val o = ObjetoJson(text)
        val version = o.getInt("v")
        require(version in 2..VERSION) { "Version de ratchet_state no soportada: $version" }
        // v2 y v3 guardan los binarios en hex; v4 en Base64.
        val leer: (String) -> ByteArray =
            if (version >= 4) ({ s: String -> Base64Estandar.descodificar(s) }) else ({ s: String -> s.unhex() })

        // This local extension captures leer, so optional fields use the same encoding as the
        // required ones. A missing key and an explicit JSON null both yield null.
        fun ObjetoJson.decodeBytesOpt(campo: String): ByteArray? =
            if (has(campo) && !isNull(campo)) leer(getString(campo)) else null

        val skippedArr = o.getArray("skipped_keys")
        // header_key, n and message_key are required, so a missing one makes the whole decode
        // throw. epoca falls back to 0 when absent.
        val skipped = ArrayList<SkippedKey>(skippedArr.length())
        for (i in 0 until skippedArr.length()) {
            val e = skippedArr.getObjeto(i)
            skipped.add(
                SkippedKey(
                    headerKey = leer(e.getString("header_key")),
                    n = e.getInt("n"),
                    messageKey = leer(e.getString("message_key")),
                    sobreKey = e.decodeBytesOpt("sobre_key"),
                    epoca = e.optInt("epoca", 0),
                ),
            )
        }

        // Only version 3 or later with a "pq" key decodes the PQ block. A version 2 state gets a
        // default EstadoPq.
        return RatchetState(
            rootKey = leer(o.getString("root_key")),
            dhSelfPublic = leer(o.getString("dh_self_public")),
            dhSelfPrivate = CryptoPrimitives.x25519PrivateFromPkcs8(leer(o.getString("dh_self_private"))),
            dhRemotePublic = o.decodeBytesOpt("dh_remote_public"),
            chainKeySend = o.decodeBytesOpt("chain_key_send"),
            chainKeyRecv = o.decodeBytesOpt("chain_key_recv"),
            hkSend = o.decodeBytesOpt("hk_send"),
            hkRecv = o.decodeBytesOpt("hk_recv"),
            nhkSend = o.decodeBytesOpt("nhk_send"),
            nhkRecv = o.decodeBytesOpt("nhk_recv"),
            nSend = o.getInt("n_send"),
            nRecv = o.getInt("n_recv"),
            prevChainLen = o.getInt("prev_chain_len"),
            skippedKeys = skipped,
            pq = if (version >= 3 && o.has("pq")) decodePq(o.getObjeto("pq")) else EstadoPq(),
            // Campos del sobre: ausentes en estados anteriores a v4 → `null`.
            sobreSend = o.decodeBytesOpt("sobre_send"),
            nsobreSend = o.decodeBytesOpt("nsobre_send"),
            sobreRecv = o.decodeBytesOpt("sobre_recv"),
            nsobreRecv = o.decodeBytesOpt("nsobre_recv"),
            epocaRecv = o.optInt("epoca_recv", 0),
        )
    }

    // ── Estado PQ: semilla, claves, cursores y reensamblados de ambos carriles. ──

    private fun encodePq(pq: EstadoPq): ObjetoJson {
        // For the reassembly buffers ct and pk, each is split into a buffer field and a ranges
        // field. When the buffer object is null, both fields are written as JSON null.
        val mi = pq.mi
        val su = pq.su
        val jMi = ObjetoJson()
            .put("epoca", mi.epoca)
            .put("semilla", mi.semilla?.b64())
            .put("pk", mi.pk?.b64())
            .put("enviado_hasta", mi.cursor.enviadoHasta)
            .put("confirmado", mi.cursor.confirmado)
            .put("sin_avance", mi.cursor.sinAvance)
            .put("ct_buf", mi.ct?.buffer?.b64())
            .put("ct_rangos", mi.ct?.rangos())
            .put("conf_recibida", mi.confRecibida?.b64())
            .put("ss_pendiente", mi.ssPendiente?.b64())
            .put("epoca_pendiente", mi.epocaPendiente)
            .put("plegadas", mi.plegadas)
            .put("parado", mi.parado)
        val jSu = ObjetoJson()
            .put("pk_esperada", su.pkEsperada)
            .put("pk_buf", su.pk?.buffer?.b64())
            .put("pk_rangos", su.pk?.rangos())
            .put("ct_epoca", su.ctEpoca)
            .put("ct", su.ct?.b64())
            .put("conf", su.conf?.b64())
            .put("enviado_hasta", su.cursor.enviadoHasta)
            .put("confirmado", su.cursor.confirmado)
            .put("sin_avance", su.cursor.sinAvance)
            .put("ss_pendiente", su.ssPendiente?.b64())
            .put("reflejadas", su.reflejadas)
            .put("parado", su.parado)
        // The lane objects are nested under "mi" and "su", beside the two top-level PQ values.
        return ObjetoJson()
            .put("activa_desde", pq.activaDesde)
            .put("abre_sobres", pq.suAbreSobres)
            .put("mi", jMi)
            .put("su", jSu)
    }

    /**
     * Epochs, cursor counters and "parado" are required in both lanes and throw if missing. Only
     * activa_desde and abre_sobres default, to 0 and false respectively.
     */
    private fun decodePq(j: ObjetoJson): EstadoPq {
        val jMi = j.getObjeto("mi")
        val jSu = j.getObjeto("su")
        val mi = CarrilMio(
            epoca = jMi.getInt("epoca"),
            semilla = jMi.optB64OrNull("semilla"),
            pk = jMi.optB64OrNull("pk"),
            cursor = Cursor(jMi.getInt("enviado_hasta"), jMi.getInt("confirmado"), jMi.getInt("sin_avance")),
            ct = jMi.optReensamblado("ct_buf", "ct_rangos"),
            confRecibida = jMi.optB64OrNull("conf_recibida"),
            ssPendiente = jMi.optB64OrNull("ss_pendiente"),
            epocaPendiente = jMi.getInt("epoca_pendiente"),
            plegadas = jMi.getInt("plegadas"),
            parado = jMi.getBoolean("parado"),
        )
        val su = CarrilSuyo(
            pkEsperada = jSu.getInt("pk_esperada"),
            pk = jSu.optReensamblado("pk_buf", "pk_rangos"),
            ctEpoca = jSu.getInt("ct_epoca"),
            ct = jSu.optB64OrNull("ct"),
            conf = jSu.optB64OrNull("conf"),
            cursor = Cursor(jSu.getInt("enviado_hasta"), jSu.getInt("confirmado"), jSu.getInt("sin_avance")),
            ssPendiente = jSu.optB64OrNull("ss_pendiente"),
            reflejadas = jSu.getInt("reflejadas"),
            parado = jSu.getBoolean("parado"),
        )
        return EstadoPq(
            mi = mi,
            su = su,
            activaDesde = j.optLong("activa_desde", 0L),
            suAbreSobres = j.optBoolean("abre_sobres", false),
        )
    }

    /**
     * Each range pair becomes a two-element array. For example, ranges (0, 32) and (64, 96) become
     * [[0,32],[64,96]], which optReensamblado reads back as two IntArrays.
     */
    private fun Reensamblado.rangos(): ArrayJson = ArrayJson().also { arr ->
        for ((a, b) in this@rangos.rangos) arr.put(ArrayJson().put(a).put(b))
    }

    /**
     * The buffer field alone decides presence: if it is absent or null, null is returned without
     * touching the ranges field. Otherwise the ranges array must exist, or getArray fails.
     */
    private fun ObjetoJson.optReensamblado(campoBuf: String, campoRangos: String): Reensamblado? {
        val buf = optB64OrNull(campoBuf) ?: return null
        val arr = getArray(campoRangos)
        val rangos = ArrayList<IntArray>(arr.length())
        for (i in 0 until arr.length()) {
            val par = arr.getArray(i)
            rangos.add(intArrayOf(par.getInt(0), par.getInt(1)))
        }
        // The first constructor argument is taken from the stored buffer's length. For example, a
        // 1120-byte buffer yields Reensamblado(1120, buf, rangos).
        return Reensamblado(buf.size, buf, rangos)
    }

    /**
     * Unlike decodeBytesOpt inside decode, this helper always reads Base64 whatever the state
     * version.
     */
    private fun ObjetoJson.optB64OrNull(campo: String): ByteArray? =
        if (has(campo) && !isNull(campo)) Base64Estandar.descodificar(getString(campo)) else null

    /** Base64 estándar. */
    private fun ByteArray.b64(): String = Base64Estandar.codificar(this)

    /**
     * This is both the version encode writes and the upper bound decode accepts. The version >= 3
     * and >= 4 checks in decode select how states older than this value are read.
     */
    private const val VERSION = 4
}
