package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.bloqueado
import es.cynovex.p2pmsg.comun.escribirBytes
import es.cynovex.p2pmsg.comun.leerBytes
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import java.io.File

/**
 * Almacena el blob de identidad sellado por `Sellado`.
 *
 * Separacion de responsabilidades:
 * - Sellado: sella/abre con Keystore.
 * - ContentVault (opcional): envuelve el contenedor con una clave derivada
 *   del PIN.
 * - IdentityStore: delega en ambos.
 */
internal class IdentityStore(
    dir: File,
    private val sellado: Sellado,
    private val fileName: String = "identity.bin",
    private val keyAlias: String = "privchat_identity_master_v1",
    /** Clave de cifrado derivada del PIN; null mientras el PIN no esta activo. */
    private val contentKey: ByteArray? = null,
) {
    private val file = File(dir, fileName)
    private val lock = Cerrojo()

    @Volatile private var cached: IdentityKeyPair? = null

    fun exists(): Boolean = file.exists()

    /**
     * True si lo que hay guardado es una identidad de 1.x y hay que migrarla.
     * Se mira a lo bruto: leer, abrir el envoltorio y mirar la cabecera del
     * blob.
     */
    @Throws(IdentityUnavailableException::class)
    fun esDeVersionAnterior(): Boolean {
        if (!file.exists()) return false
        return try {
            // IdentityUnavailableException from the read propagates; only a 1.x blob yields true.
            readFromDisk()
            false
        } catch (_: IdentidadDeVersionAnterior) {
            true
        }
    }

    /** Borra la identidad, en memoria y en disco, de forma irrecuperable. */
    fun borrar() {
        bloqueado(lock) {
            // Cleared under the same lock as loading, so no concurrent load caches the identity
            // being wiped.
            cached = null
            SecureDelete.wipe(file)
        }
    }

    /** Carga la identidad existente o crea y persiste una nueva. */
    @Throws(IdentidadDeVersionAnterior::class, IdentityUnavailableException::class)
    fun loadOrCreate(): IdentityKeyPair {
        // Double-checked: cached is volatile, so the fast path skips the lock, and the value is
        // checked again inside it.
        cached?.let { return it }
        return bloqueado(lock) {
            cached?.let { return@bloqueado it }
            // A new identity is cached only after write returns; if writing throws, nothing is
            // cached.
            val loaded = readFromDisk() ?: IdentityKeyPair.generate().also(::write)
            loaded.also { cached = it }
        }
    }

    /** Carga la identidad existente o null si no existe. */
    @Throws(IdentidadDeVersionAnterior::class, IdentityUnavailableException::class)
    fun loadOrNull(): IdentityKeyPair? {
        cached?.let { return it }
        return bloqueado(lock) {
            cached?.let { return@bloqueado it }
            readFromDisk()?.also { cached = it }
        }
    }

    /** Regenera la identidad (rotacion). */
    fun regenerate(): IdentityKeyPair = bloqueado(lock) {
        val fresh = IdentityKeyPair.generate()
        write(fresh)
        // The cache is replaced only after the new identity is on disk.
        cached = fresh
        fresh
    }

    @Throws(IdentidadDeVersionAnterior::class, IdentityUnavailableException::class)
    private fun readFromDisk(): IdentityKeyPair? {
        if (!file.exists()) return null
        val sealed = try {
            file.leerBytes()
        } catch (e: Exception) {
            throw IdentityUnavailableException("No se pudo leer ${file.name}", e)
        }
        return try {
            // Undoes write in reverse order: the ContentVault layer is removed first, then Sellado
            // opens the inner blob.
            val opened = sellado.abrir(keyAlias, ContentVault.unwrap(contentKey, sealed))
            IdentityCodec.decode(opened)
        } catch (e: IdentidadDeVersionAnterior) {
            // Se propaga tal cual: lo que toca es migrar, no borrar.
            throw e
        } catch (e: VaultUnavailableException) {
            throw IdentityUnavailableException(
                "Hay una identidad guardada pero la clave del Keystore ya no puede " +
                    "abrirla",
                e,
            )
        } catch (e: CorruptIdentityException) {
            throw IdentityUnavailableException("La identidad guardada esta corrupta", e)
        }
    }

    /**
     * Escribe primero a un `.tmp` y luego lo renombra sobre el fichero final.
     */
    private fun write(identity: IdentityKeyPair) {
        val sellada = sellado.sellar(keyAlias, IdentityCodec.encode(identity))
        val sealed = ContentVault.wrap(contentKey, sellada)
        // The temporary file sits in the same directory, so the rename does not cross directories.
        val tmp = File(file.parentFile, "$fileName.tmp")
        tmp.escribirBytes(sealed)
        // renameTo reports failure by returning false; the fallback overwrites the final file
        // directly, then removes the temporary one.
        if (!tmp.renameTo(file)) {
            // Si el rename falla, se escribe directamente sobre el fichero.
            file.escribirBytes(sealed)
            tmp.delete()
        }
    }
}
