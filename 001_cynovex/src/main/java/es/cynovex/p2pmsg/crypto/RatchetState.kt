package es.cynovex.p2pmsg.crypto

/**
 * Estado del doble ratchet con cabeceras cifradas, capa post-cuántica ([EstadoPq])
 * y claves de sobre de transporte.
 *
 * Las cabeceras van cifradas con dos claves que rotan a la vez que las DH
 * —hkSend/hkRecv cifran con la cadena actual y nhkSend/nhkRecv con la siguiente—.
 * El receptor prueba hkRecv y nhkRecv; si nhkRecv abre, el remitente ya giró.
 * Cada salto de DH también deriva la siguiente clave de sobre (vía [hkdfRootStep])
 * y pliega en la raíz lo que aporte la capa PQ.
 */
class RatchetState(
    var rootKey: ByteArray,
    var dhSelfPublic: ByteArray,
    var dhSelfPrivate: ClavePrivadaX25519,
    var dhRemotePublic: ByteArray? = null,
    var chainKeySend: ByteArray? = null,
    var chainKeyRecv: ByteArray? = null,
    /** Clave de cabecera actual de envío/recepción (se rota en cada paso de DH). */
    var hkSend: ByteArray? = null,
    var hkRecv: ByteArray? = null,
    /** Clave de cabecera de la SIGUIENTE cadena (se estrena en el próximo giro). */
    var nhkSend: ByteArray? = null,
    var nhkRecv: ByteArray? = null,
    var nSend: Int = 0,
    var nRecv: Int = 0,
    var prevChainLen: Int = 0,
    val skippedKeys: MutableList<SkippedKey> = mutableListOf(),
    /** Estado de la capa post-cuántica. */
    var pq: EstadoPq = EstadoPq(),
    /**
     * Claves de sobre actuales y siguientes de envío/recepción; como las de
     * cabecera, las siguientes se derivan en cada salto de DH (vía [hkdfRootStep]).
     */
    var sobreSend: ByteArray? = null,
    var nsobreSend: ByteArray? = null,
    var sobreRecv: ByteArray? = null,
    var nsobreRecv: ByteArray? = null,
    /** Época de recepción actual (cada paso de DH recibido). Para podar las omitidas. */
    var epocaRecv: Int = 0,
) {

    /** Clave de cifrado del sobre del siguiente mensaje a enviar. */
    fun claveDeSobreParaSellar(): ByteArray? = sobreSend

    /**
     * Claves de apertura de sobre candidatas, sin repetir: primero las vigentes
     * (actual y siguiente), después las de los mensajes omitidos.
     */
    fun clavesDeSobreParaAbrir(): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        val add: (ByteArray?) -> Unit = { k ->
            if (k != null && out.none { it.contentEquals(k) }) out.add(k)
        }
        add(sobreRecv)
        add(nsobreRecv)
        for (s in skippedKeys) add(s.sobreKey)
        return out
    }

    // --- Envío ---------------------------------------------------------------

    /**
     * Cifra un mensaje y avanza la cadena de envío. La cabecera (con `n`,
     * `prevChainLen` y `bucketId`) viaja cifrada con hkSend y ligada a `aad`;
     * el cuerpo queda ligado a `aad` y a la cabecera cifrada.
     */
    fun encrypt(plaintext: ByteArray, aad: ByteArray, bucketId: Int): ByteArray {
        val ck = chainKeySend ?: error("No hay cadena de envío activa: falta el primer DH-ratchet")
        val hk = hkSend ?: error("No hay clave de cabecera de envío: la sesión no se inicializó bien")
        val (newCk, mk) = hkdfChainStep(ck)
        chainKeySend = newCk

        val header = RatchetHeader(dhSelfPublic, nSend, prevChainLen, bucketId)
        nSend++
        val encHeader = CryptoPrimitives.aeadEncrypt(hk, aad, header.toBytes())
        val body = CryptoPrimitives.aeadEncrypt(mk, aad + encHeader, plaintext)
        return encHeader + body
    }

    // --- Recepción -----------------------------------------------------------

    /**
     * Descifra un paquete. La cabecera va cifrada con hkRecv (cadena actual), con
     * nhkRecv (toca paso de DH) o con la clave de cabecera de una omitida. Si algo
     * falla, el estado vuelve a como estaba antes de intentarlo.
     */
    fun decrypt(wireBytes: ByteArray, aad: ByteArray): DecryptedPacket {
        val instantanea = instantanea()
        return try {
            descifrar(wireBytes, aad, reflejar = false)
        } catch (e: Exception) {
            restaurar(instantanea)
            // Si hubo paso de DH y la capa PQ tiene candidato de reflejo, se
            // reintenta plegándolo en la raíz de recepción.
            if (ultimoFuePasoDh && pq.candidatoReflejo() != null) {
                try {
                    descifrar(wireBytes, aad, reflejar = true)
                } catch (e2: Exception) {
                    restaurar(instantanea)
                    throw e2
                }
            } else {
                throw e
            }
        }
    }

    private fun instantanea() = Instantanea(
        rootKey, dhSelfPublic, dhSelfPrivate, dhRemotePublic,
        chainKeySend, chainKeyRecv, hkSend, hkRecv, nhkSend, nhkRecv,
        nSend, nRecv, prevChainLen,
        skippedKeys.toList(), pq.copia(), sobreSend, nsobreSend, sobreRecv, nsobreRecv, epocaRecv,
    )

    private fun restaurar(i: Instantanea) {
        rootKey = i.rootKey
        dhSelfPublic = i.dhSelfPublic
        dhSelfPrivate = i.dhSelfPrivate
        dhRemotePublic = i.dhRemotePublic
        chainKeySend = i.chainKeySend
        chainKeyRecv = i.chainKeyRecv
        hkSend = i.hkSend
        hkRecv = i.hkRecv
        nhkSend = i.nhkSend
        nhkRecv = i.nhkRecv
        nSend = i.nSend
        nRecv = i.nRecv
        prevChainLen = i.prevChainLen
        skippedKeys.clear(); skippedKeys.addAll(i.skippedKeys)
        pq = i.pq.copia()
        sobreSend = i.sobreSend; nsobreSend = i.nsobreSend
        sobreRecv = i.sobreRecv; nsobreRecv = i.nsobreRecv
        epocaRecv = i.epocaRecv
    }

    private class Instantanea(
        val rootKey: ByteArray,
        val dhSelfPublic: ByteArray,
        val dhSelfPrivate: ClavePrivadaX25519,
        val dhRemotePublic: ByteArray?,
        val chainKeySend: ByteArray?,
        val chainKeyRecv: ByteArray?,
        val hkSend: ByteArray?,
        val hkRecv: ByteArray?,
        val nhkSend: ByteArray?,
        val nhkRecv: ByteArray?,
        val nSend: Int,
        val nRecv: Int,
        val prevChainLen: Int,
        val skippedKeys: List<SkippedKey>,
        val pq: EstadoPq,
        val sobreSend: ByteArray?,
        val nsobreSend: ByteArray?,
        val sobreRecv: ByteArray?,
        val nsobreRecv: ByteArray?,
        val epocaRecv: Int,
    )

    /** Abre la cabecera con una clave concreta; nulo si no la abre. */
    private fun abrirCabecera(key: ByteArray?, encHeader: ByteArray, aad: ByteArray): RatchetHeader? {
        if (key == null) return null
        return try {
            RatchetHeader.fromBytes(CryptoPrimitives.aeadDecrypt(key, aad, encHeader))
        } catch (e: Exception) {
            null
        }
    }

    private var ultimoFuePasoDh = false

    private fun descifrar(wireBytes: ByteArray, aad: ByteArray, reflejar: Boolean): DecryptedPacket {
        ultimoFuePasoDh = false
        // Los primeros 69 bytes son la cabecera cifrada.
        if (wireBytes.size <= ENCRYPTED_HEADER_SIZE) {
            throw IllegalArgumentException("Paquete demasiado corto para llevar cabecera")
        }
        val encHeader = wireBytes.copyOfRange(0, ENCRYPTED_HEADER_SIZE)
        val body = wireBytes.copyOfRange(ENCRYPTED_HEADER_SIZE, wireBytes.size)
        val bodyAad = aad + encHeader

        // ¿Es uno omitido ya conocido? Se prueba con cada cabecera guardada.
        for (i in skippedKeys.indices) {
            val sk = skippedKeys[i]
            val hdr = abrirCabecera(sk.headerKey, encHeader, aad) ?: continue
            if (hdr.n == sk.n) {
                skippedKeys.removeAt(i)
                return DecryptedPacket(
                    CryptoPrimitives.aeadDecrypt(sk.messageKey, bodyAad, body), hdr.bucketId,
                )
            }
        }

        // Con hkRecv: cadena actual, sin paso de DH. Con nhkRecv: toca paso.
        val hdrVigente = abrirCabecera(hkRecv, encHeader, aad)
        val pasoDh = hdrVigente == null
        val header =
            hdrVigente ?: abrirCabecera(nhkRecv, encHeader, aad)
                ?: error("La cabecera no la abre ninguna clave conocida")

        if (pasoDh) {
            ultimoFuePasoDh = true
            // Cerrar la cadena vieja: guardar sus omitidos con SU clave de cabecera (hkRecv).
            if (chainKeyRecv != null) skipRemaining(header.prevChainLen)
            dhRatchetStep(header.dhPub, reflejar)
        }

        skipRemaining(header.n)
        val ck = chainKeyRecv ?: error("Sin cadena de recepción tras el ratchet DH")
        val (newCk, mk) = hkdfChainStep(ck)
        chainKeyRecv = newCk
        nRecv++
        return DecryptedPacket(
            CryptoPrimitives.aeadDecrypt(mk, bodyAad, body), header.bucketId,
        )
    }

    // --- Internos ------------------------------------------------------------

    private fun dhRatchetStep(newRemoteDhPublic: ByteArray, reflejar: Boolean) {
        prevChainLen = nSend
        nSend = 0
        nRecv = 0

        // Rotación de cabeceras: lo "siguiente" que ya se derivó pasa a activo.
        hkSend = nhkSend
        hkRecv = nhkRecv
        // Igual con las claves de sobre.
        sobreSend = nsobreSend
        sobreRecv = nsobreRecv

        dhRemotePublic = newRemoteDhPublic

        // Rama de recepción: si se pide reflejar, se pliega en la raíz el
        // candidato de reflejo de la capa PQ.
        val dhOutRecv = CryptoPrimitives.x25519Agree(dhSelfPrivate, newRemoteDhPublic)
        val ssReflejo = if (reflejar) pq.candidatoReflejo() else null
        val firstStep = hkdfRootStep(rootKey, dhOutRecv, ssReflejo)
        rootKey = firstStep.raiz
        chainKeyRecv = firstStep.cadena
        nhkRecv = firstStep.nhk
        nsobreRecv = firstStep.nsobre
        if (ssReflejo != null) pq.reflejar()

        // Rama de envío: par DH nuevo; se pliega lo que la capa PQ tenga pendiente.
        val newDh = CryptoPrimitives.generateX25519()
        dhSelfPublic = newDh.publicKey
        dhSelfPrivate = newDh.jcaPrivate

        val dhOutSend = CryptoPrimitives.x25519Agree(dhSelfPrivate, newRemoteDhPublic)
        val secondStep = hkdfRootStep(rootKey, dhOutSend, pq.tomarParaPlegar())
        rootKey = secondStep.raiz
        chainKeySend = secondStep.cadena
        nhkSend = secondStep.nhk
        nsobreSend = secondStep.nsobre

        // Nueva época de recepción: las omitidas demasiado viejas se podan.
        epocaRecv++
        podar()
    }

    /**
     * Guarda como omitidas las claves que faltan hasta (pero sin incluir) [upToN],
     * con la clave de cabecera y el sobre VIGENTES de su cadena, y avanza la cadena
     * de recepción.
     */
    private fun skipRemaining(upToN: Int) {
        var ck = chainKeyRecv ?: return
        val hk = hkRecv ?: return
        val faltan = upToN - nRecv
        if (faltan > MAX_SKIP_DURO) {
            error("Demasiados mensajes salteados: posible ataque de DoS de CPU")
        }
        // Solo se guardan las últimas MAX_SKIP claves; las anteriores se derivan
        // para avanzar la cadena pero no se guardan.
        val guardarDesde = upToN - MAX_SKIP
        while (nRecv < upToN) {
            val (newCk, mk) = hkdfChainStep(ck)
            ck = newCk
            if (nRecv >= guardarDesde) {
                skippedKeys.add(SkippedKey(hk, nRecv, mk, sobreRecv, epocaRecv))
            }
            nRecv++
        }
        chainKeyRecv = ck
        podar()
    }

    /**
     * Purga las omitidas: caducan las que tienen más de [EPOCAS_VIVAS] épocas de
     * recepción de antigüedad y, si aun así pasan de [TOPE_CLAVES_OMITIDAS], se
     * descartan las más viejas.
     */
    private fun podar() {
        skippedKeys.removeAll { epocaRecv - it.epoca > EPOCAS_VIVAS }
        while (skippedKeys.size > TOPE_CLAVES_OMITIDAS) skippedKeys.removeAt(0)
    }

    companion object {
        private const val MAX_SKIP = 1000
        /** Techo inamovible: un paquete que cueste derivar más que esto es un ataque. */
        private const val MAX_SKIP_DURO = 1_048_576
        const val TOPE_CLAVES_OMITIDAS = 2000
        const val EPOCAS_VIVAS = 5

        /**
         * Inicializa el lado que manda primero: hace el primer paso de DH contra
         * `remoteDhPublic` y deriva la primera cadena de envío y las siguientes
         * claves de cabecera y de sobre.
         */
        fun initSender(secrets: SessionSecrets, remoteDhPublic: ByteArray): RatchetState {
            val dh = CryptoPrimitives.generateX25519()
            val dhOut = CryptoPrimitives.x25519Agree(dh.jcaPrivate, remoteDhPublic)
            val sec = hkdfRootStep(secrets.rootKey, dhOut)
            return RatchetState(
                rootKey = sec.raiz,
                dhSelfPublic = dh.publicKey,
                dhSelfPrivate = dh.jcaPrivate,
                dhRemotePublic = remoteDhPublic,
                chainKeySend = sec.cadena,
                hkSend = secrets.headerKeyIniciador,
                nhkSend = sec.nhk,
                // Clave de cabecera de la primera cadena de recepción, de los
                // secretos de sesión.
                nhkRecv = secrets.headerKeyReceptor,
                // Claves de sobre iniciales, también de los secretos de sesión.
                sobreSend = secrets.sobreIniciador,
                nsobreSend = sec.nsobre,
                nsobreRecv = secrets.sobreReceptor,
            )
        }

        /** Inicializa el lado que recibe primero: sin cadenas hasta el primer paso de DH. */
        fun initReceiver(
            secrets: SessionSecrets,
            ownDhPublic: ByteArray,
            ownDhPrivate: ClavePrivadaX25519,
        ): RatchetState {
            return RatchetState(
                rootKey = secrets.rootKey,
                dhSelfPublic = ownDhPublic,
                dhSelfPrivate = ownDhPrivate,
                // Claves de cabecera de las siguientes cadenas; se estrenan en el
                // primer paso de DH.
                nhkSend = secrets.headerKeyReceptor,
                nhkRecv = secrets.headerKeyIniciador,
                // Lo mismo para las claves de sobre.
                nsobreSend = secrets.sobreReceptor,
                nsobreRecv = secrets.sobreIniciador,
            )
        }
    }
}
