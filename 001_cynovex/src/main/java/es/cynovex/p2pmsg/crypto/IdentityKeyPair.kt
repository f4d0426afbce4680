package es.cynovex.p2pmsg.crypto

import es.cynovex.p2pmsg.comun.igualesTiempoConstante

/**
 * Par de identidad HÍBRIDO de este nodo, del que se deriva su PeerId:
 *
 *  - Ed25519 + ML-DSA-65: firma (código clásico y post-cuántico). Un
 *    adversario debe romper AMBOS para falsificar.
 *  - X25519: intercambio de clave.
 *
 * ML-DSA-65 se opera SIEMPRE a través de su semilla (FIPS 204), por lo que el
 * material privado persiste de forma portátil; ver [MlDsaNativo].
 */
class IdentityKeyPair private constructor(
    /** Clave pública Ed25519, 32 bytes raw. */
    val ed25519Public: ByteArray,
    val ed25519PrivateJca: ClavePrivadaEd25519,
    val ed25519PublicJca: ClavePublicaEd25519,
    val mlDsaPublic: ByteArray,
    /** Semilla ML-DSA-65 (32 bytes): su clave privada portátil. */
    val mlDsaSemilla: ByteArray,
    /** Par de clave DH X25519. */
    val x25519: CryptoPrimitives.X25519KeyPair,
) {
    /** Representación pública, calculada una vez. */
    private val publica: PublicIdentity by lazy {
        // The public bundle is built from the three raw public keys (Ed25519, ML-DSA, X25519). It
        // is computed lazily, on first use, and then reused.
        PublicIdentity(ed25519Public, mlDsaPublic, x25519.publicKey)
    }

    /**
     * Delegates to the cached bundle, so repeated reads do not rebuild it.
     */
    val peerId: String get() = publica.peerId

    /** Fragmento SOLO público, para publicar sin arriesgar los secretos. */
    fun publicBundle(): PublicIdentity = publica

    /** Firma HÍBRIDA de un mensaje. */
    fun sign(data: ByteArray): ByteArray = FirmaHibrida.firmar(ed25519PrivateJca, mlDsaSemilla, data)

    /**
     * The constructor is private, so instances come only from generate or restore.
     */
    companion object {
        /** Par de identidad nuevo con aleatoriedad del sistema. */
        fun generate(): IdentityKeyPair {
            val ed = CryptoPrimitives.generateEd25519()
            // Only the ML-DSA seed is kept as private material. The public key can always be
            // rebuilt from it.
            val pq = MlDsa.generar()
            return IdentityKeyPair(
                ed25519Public = ed.publicKeyRaw,
                ed25519PrivateJca = ed.jcaPrivate,
                ed25519PublicJca = ed.jcaPublic,
                mlDsaPublic = pq.publica,
                mlDsaSemilla = pq.semilla,
                x25519 = CryptoPrimitives.generateX25519(),
            )
        }

        /**
         * Rehidrata un par desde los materiales persistidos. Comprueba la
         * longitud de cada componente y que la pública ML-DSA sea la de su
         * semilla: una identidad cargada debe comportarse exactamente igual
         * que la que se generó.
         */
        fun restore(
            ed25519PublicRaw: ByteArray,
            ed25519PublicX509: ByteArray,
            ed25519PrivatePkcs8: ByteArray,
            x25519PublicRaw: ByteArray,
            x25519PrivatePkcs8: ByteArray,
            mlDsaPublic: ByteArray,
            mlDsaSemilla: ByteArray,
        ): IdentityKeyPair {
            // Lengths are checked before any key is parsed. A truncated or mixed-up file then
            // fails with a message that names the component.
            require(ed25519PublicRaw.size == 32) {
                "Clave publica Ed25519 raw debe ser de 32 bytes"
            }
            require(x25519PublicRaw.size == 32) {
                "Clave publica X25519 raw debe ser de 32 bytes"
            }
            // ML-DSA-65 needs a 1952-byte public key and a 32-byte seed.
            require(mlDsaPublic.size == MlDsa.PUBLIC_KEY_BYTES) {
                "Clave publica ML-DSA de ${mlDsaPublic.size} bytes"
            }
            require(mlDsaSemilla.size == MlDsa.SEED_BYTES) {
                "Semilla ML-DSA de ${mlDsaSemilla.size} bytes"
            }
            // Coherencia de la identidad persistida: la pública guardada DEBE
            // ser la de su semilla. Re-deriva la pública desde la semilla para
            // compararla con el valor guardado y atrapar datos corruptos o
            // manipulados. La comparación es en tiempo CONSTANTE.
            require(
                igualesTiempoConstante(
                    MlDsa.publicaDe(mlDsaSemilla), mlDsaPublic,
                )
            ) {
                "La clave publica ML-DSA guardada no es la de su semilla"
            }
            // Reached only after every check has passed. The private keys arrive PKCS#8-encoded
            // and the Ed25519 public key X.509-encoded, next to the raw 32-byte public keys.
            return IdentityKeyPair(
                ed25519Public = ed25519PublicRaw,
                ed25519PrivateJca = CryptoPrimitives.ed25519PrivateFromPkcs8(ed25519PrivatePkcs8),
                ed25519PublicJca = CryptoPrimitives.ed25519PublicFromX509(ed25519PublicX509),
                mlDsaPublic = mlDsaPublic,
                mlDsaSemilla = mlDsaSemilla,
                x25519 = CryptoPrimitives.X25519KeyPair(
                    publicKey = x25519PublicRaw,
                    privateKeyRaw = x25519PrivatePkcs8,
                    jcaPrivate = CryptoPrimitives.x25519PrivateFromPkcs8(x25519PrivatePkcs8),
                ),
            )
        }
    }
}
