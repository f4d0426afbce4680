/*
 * Derives a 32-byte key from a passphrase with Argon2id and uses it to seal and open blobs with
 * AEAD, binding each blob to its alias as associated data. crear writes sello.bin with magic,
 * version, a random salt, the three Argon2id parameters and an encrypted fixed plaintext. abrir
 * reads those fields in the same order, rederives the key and decrypts that plaintext to tell a
 * wrong passphrase apart. Instances come only from these two functions, so an instance always
 * holds a derived key.
 */
package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.escribirBytes
import es.cynovex.p2pmsg.comun.leerBytes
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import java.io.File

/**
 * Sellado con una clave que sale de una frase estirada con Argon2id. Cada blob
 * lleva el alias por AAD.
 */
class SelladoPassphrase private constructor(
    private val clave: ByteArray,
    /** Memoria con la que se estira la frase. */
    val memoriaKib: Int,
) : Sellado {

    override fun sellar(alias: String, claro: ByteArray): ByteArray =
        CryptoPrimitives.aeadEncrypt(clave, aad(alias), claro)

    /**
     * Decryption fails when the alias differs from the one used by sellar, because the alias is
     * part of the associated data.
     */
    override fun abrir(alias: String, sellado: ByteArray): ByteArray =
        try {
            CryptoPrimitives.aeadDecrypt(clave, aad(alias), sellado)
        } catch (e: Exception) {
            // Every decryption failure is reported the same way, whether the cause is a wrong key,
            // a wrong alias or damaged bytes.
            throw VaultUnavailableException(
                "El blob '$alias' no se abre con esta passphrase", e
            )
        }

    /**
     * Blobs are not stored here, so this answers true for any alias.
     */
    override fun existe(alias: String): Boolean = true

    /**
     * Sobre un único blob no hay nada que "olvidar": para eso está [destruirTodo],
     * que borra el fichero del sello entero.
     */
    override fun destruir(alias: String) = Unit

    class PassphraseIncorrecta :
        Exception("La frase no es la que sello estos datos")

    class SelloAusente : Exception("No hay sello.bin: esto no esta inicializado")

    companion object {
        const val FICHERO = "sello.bin"

        /** Parámetros de Argon2id por defecto (servidor). */
        const val MEMORIA_KIB_SERVIDOR = 256 * 1024
        /**
         * Only crear enforces this floor. abrir uses whatever memory value is stored in the file.
         */
        const val MEMORIA_KIB_MINIMA = 32 * 1024
        const val ITERACIONES = 3
        const val PARALELISMO = 2

        /** Parámetros de Argon2id para escritorio. */
        const val MEMORIA_KIB_ESCRITORIO = 128 * 1024
        const val ITERACIONES_ESCRITORIO = 4
        const val MINIMO_CARACTERES = 20

        fun existe(dir: File): Boolean = File(dir, FICHERO).exists()

        fun crear(
            dir: File,
            passphrase: CharArray,
            memoriaKib: Int = MEMORIA_KIB_SERVIDOR,
            iteraciones: Int = ITERACIONES,
            paralelismo: Int = PARALELISMO,
            minimoCaracteres: Int = MINIMO_CARACTERES,
        ): SelladoPassphrase {
            val fichero = File(dir, FICHERO)
            // Overwriting would store a new salt, giving a new key that could no longer open blobs
            // sealed before.
            require(!fichero.exists()) { "Ya hay un sello en $dir" }
            require(passphrase.size >= minimoCaracteres) {
                "La frase tiene que tener al menos $minimoCaracteres caracteres"
            }
            // 32 * 1024 KiB is the 32 MiB named in the message.
            require(memoriaKib >= MEMORIA_KIB_MINIMA) { "Argon2id necesita al menos 32 MiB" }
            dir.mkdirs()

            val salt = CryptoPrimitives.randomBytes(SALT)
            val clave = argon2id(passphrase, salt, memoriaKib, iteraciones, paralelismo)
            val verificador = CryptoPrimitives.aeadEncrypt(
                clave, aad("verificador"), VERIFICADOR_CLARO,
            )
            // The 12 covers the three 4-byte integers, so the fixed header is 4 + 1 + 16 + 12 = 33
            // bytes, followed by the verifier.
            val buf = EscritorBytes(
                MAGIA.size + 1 + SALT + 12 + verificador.size,
            )
                .put(MAGIA)
                .put(VERSION)
                .put(salt)
                .putInt(memoriaKib)
                .putInt(iteraciones)
                .putInt(paralelismo)
                .put(verificador)

            // Se escribe en un temporal y se renombra; si el renombrado falla, se escribe directo.
            val tmp = File(dir, "$FICHERO.tmp")
            escribirBytes(tmp, buf.array())
            // If the rename fails, the same bytes are written straight to sello.bin and the
            // temporary file is removed.
            if (!tmp.renameTo(fichero)) {
                escribirBytes(fichero, buf.array())
                tmp.delete()
            }
            return SelladoPassphrase(clave, memoriaKib)
        }

        fun abrir(dir: File, passphrase: CharArray): SelladoPassphrase {
            val fichero = File(dir, FICHERO)
            if (!fichero.exists()) throw SelloAusente()
            val buf = LectorBytes(leerBytes(fichero))
            val magia = ByteArray(MAGIA.size).also { buf.get(it) }
            require(magia.contentEquals(MAGIA)) { "sello.bin no es un sello de PrivChat" }
            require(buf.get() == VERSION) { "Version de sello no soportada" }
            val salt = ByteArray(SALT).also { buf.get(it) }
            // These three integers must be read in the order crear wrote them, or the key
            // derivation gets the wrong parameters.
            val memoriaKib = buf.getInt()
            val iteraciones = buf.getInt()
            val paralelismo = buf.getInt()
            // No length is stored for the verifier; it takes every byte after the header.
            val verificador = ByteArray(buf.remaining()).also { buf.get(it) }

            val clave = argon2id(passphrase, salt, memoriaKib, iteraciones, paralelismo)
            // A decryption exception counts as a mismatch, so a wrong passphrase always ends in
            // PassphraseIncorrecta.
            val ok = try {
                CryptoPrimitives.aeadDecrypt(clave, aad("verificador"), verificador)
                    .contentEquals(VERIFICADOR_CLARO)
            } catch (e: Exception) {
                false
            }
            if (!ok) throw PassphraseIncorrecta()
            return SelladoPassphrase(clave, memoriaKib)
        }

        /** Borra de forma segura el sello y su temporal. */
        fun destruirTodo(dir: File) {
            SecureDelete.wipe(File(dir, FICHERO))
            SecureDelete.wipe(File(dir, "$FICHERO.tmp"))
        }

        /**
         * The fixed prefix ties every tag to this seal format, so bytes sealed elsewhere with
         * another prefix will not open here.
         */
        private fun aad(alias: String) = "privchat-bot-sello-v1|$alias".encodeToByteArray()

        private fun argon2id(
            passphrase: CharArray,
            salt: ByteArray,
            memoriaKib: Int,
            iteraciones: Int = ITERACIONES,
            paralelismo: Int = PARALELISMO,
        ): ByteArray = CryptoPrimitives.argon2id(
            passphrase, salt, memoriaKib, iteraciones, paralelismo, 32,
        )

        /**
         * abrir compares against these bytes to reject files that are not seals.
         */
        private val MAGIA = "PCSP".encodeToByteArray()
        private const val VERSION: Byte = 1
        private const val SALT = 16

        private val VERIFICADOR_CLARO =
            "privchat-bot-sello-ok-v1........".encodeToByteArray()
    }
}
