package es.cynovex.privchat.escritorio

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.borrarRecursivo
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.storage.Almacen
import es.cynovex.p2pmsg.storage.ClaveBaseDerivada
import es.cynovex.p2pmsg.storage.ContentVault
import es.cynovex.p2pmsg.storage.DatabaseKey
import es.cynovex.p2pmsg.storage.IdentityStore
import es.cynovex.p2pmsg.storage.PinRequiredException
import es.cynovex.p2pmsg.storage.PrekeyStore
import es.cynovex.p2pmsg.storage.SecureDelete
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.storage.Sellado
import es.cynovex.p2pmsg.storage.SelladoPassphrase

import java.io.File

private const val TAG = "Escritorio"

/**
 * Perfil del escritorio: cerrojo de la carpeta, claves, identidad, prekeys y la
 * base cifrada.
 */
class AlmacenEscritorio private constructor(
    val dir: File,
    private val cerrojo: Cerrojo,
    /** Sello de la llave maestra de la base (por frase o del dispositivo). */
    val sellado: Sellado,
    internal var claves: DatabaseKey.Keys,
    val identity: IdentityKeyPair,
    val prekeys: PrekeyStore,
    val storage: SecureStorage,
    /** Nombre de la carpeta de nube que sincroniza este perfil, o null si es una carpeta
     *  local. */
    val nube: String?
) : AutoCloseable {

    /** La llave que cifra la identidad y las prekeys. */
    val contentKey: ByteArray get() = claves.contentKey

    /** Clave de dirección de esta carpeta. */
    fun claveDireccion(): ByteArray = DatabaseKey(dir, sellado).claveDireccion()

    /** Si este almacén está sellado por el dispositivo y no por frase. */
    val conDispositivo: Boolean get() = sellado !is SelladoPassphrase

    internal fun material() = DatabaseKey(dir, sellado)

    /** Pone un PIN: recifra base+identidad+prekeys con la clave derivada del PIN. */
    fun ponerPin(pin: String): ByteArray {
        // Only a device-sealed profile takes a PIN; a passphrase-sealed one fails here with
        // IllegalArgumentException.
        require(conDispositivo) { "El PIN es del telefono; en un PC el almacen se abre con la frase" }
        val material = material()
        val (nuevas, salt) = material.prepareWithPin(pin)
        // Order matters. recifrar reads the old content key from claves, so claves is swapped only
        // afterwards. The salt is committed only once the data already uses the new keys.
        recifrar(nuevas)
        material.commitPin(salt)
        claves = nuevas
        return nuevas.contentKey
    }

    /** Comprueba un intento contra el PIN activo sin cambiar nada. */
    fun comprobarPin(pin: String): Boolean {
        // A null derivation counts as a wrong PIN.
        val dada = material().derivePassphrase(pin) ?: return false
        val actual = claves.databasePassphrase
        // A length mismatch alone leaves diff nonzero, so a matching prefix never passes. The loop
        // runs over every character with no early exit.
        var diff = if (dada.size == actual.size) 0 else 1
        for (i in dada.indices) {
            if (i < actual.size) diff = diff or (dada[i].code xor actual[i].code)
        }
        // Wipes the derived copy. The active passphrase in claves is left intact.
        dada.fill(' ')
        return diff == 0
    }

    /** Quita el PIN: recifra todo de vuelta con la clave del sello. */
    fun quitarPin(): ByteArray {
        val material = material()
        val nuevas = material.prepareWithoutPin()
        recifrar(nuevas)
        material.commitNoPin()
        claves = nuevas
        // Sin PIN no queda PIN de panico.
        material.clearPanicPin()
        return nuevas.contentKey
    }

    /** Recifra la base y los ficheros con [nuevas]. */
    private fun recifrar(nuevas: DatabaseKey.Keys) {
        // Taken before claves is replaced, so files are rewritten from the old key to the new one.
        // The database passphrase is changed first, then the files and directories.
        val vieja = claves.contentKey
        storage.changePassphrase(nuevas.databasePassphrase)
        listOf("identity.bin", "prekeys.bin").forEach { nombre ->
            ContentVault.rewrite(File(dir, nombre), vieja, nuevas.contentKey)
        }
        listOf("attachments", "canales").forEach { nombre ->
            ContentVault.rewriteDirectory(File(dir, nombre), vieja, nuevas.contentKey)
        }
    }

    override fun close() {
        // A failing close is ignored so the keys are still wiped and the lock still released.
        runCatching { storage.close() }
        claves.contentKey.fill(0)
        claves.databasePassphrase.fill(' ')
        // Released last, after the key material is zeroed.
        cerrojo.soltar()
    }

    /** Exclusion mutua sobre la carpeta del perfil. */
    class Cerrojo(private val real: CerrojoDeCarpeta) {
        fun soltar() = real.soltar()
    }

    companion object {
        const val BASE = "privchat.db"
        const val MATERIAL = "db_key.bin"
        const val CERROJO = "abierto.lock"

        /** Alias de la llave maestra de la base en el almacen de claves del sistema. */
        const val ALIAS_MATERIAL = "privchat_db_master_v1"

        /** Alias que el sellado del dispositivo usa para este perfil. */
        val ALIAS_DEL_DISPOSITIVO = listOf(
            ALIAS_MATERIAL,
            "privchat_identity_master_v1",
            "privchat_prekeys_master_v1"
        )

        /** ¿Ya hay un almacén aquí, con frase o sellado del dispositivo? */
        fun existe(dir: File): Boolean =
            conFrase(dir) || File(dir, MATERIAL).exists()

        /** ¿Ya hay un almacén sellado por frase? */
        fun conFrase(dir: File): Boolean = SelladoPassphrase.existe(dir)

        /** ¿La carpeta tiene PIN puesto? */
        fun pinActivo(dir: File, dispositivo: Sellado): Boolean =
            DatabaseKey(dir, dispositivo).pinEnabled()

        /** ¿Es [pin] el PIN de panico de la carpeta? */
        fun esPinDePanico(dir: File, dispositivo: Sellado, pin: String): Boolean =
            DatabaseKey(dir, dispositivo).isPanicPin(pin)

        /**
         * Estrena un perfil sellado por el dispositivo, sin PIN.
         * Destructivo solo si el perfil NO existe (si existe, ErrorDeAlmacen).
         */
        fun estrenarConDispositivo(dir: File, dispositivo: Sellado): AlmacenEscritorio {
            // Checked before creating anything, so an existing profile is never touched.
            if (existe(dir)) throw ErrorDeAlmacen.YaHayAlmacen(dir)
            dir.mkdirs()
            marcarFueraDeCopias(dir)
            return abrirDispositivo(dir, dispositivo, null, estrenando = true)
        }

        /** Abre el perfil sellado por el dispositivo. Con PIN puesto hace falta acertarlo. */
        fun abrirConDispositivo(dir: File, dispositivo: Sellado, pin: String?): AlmacenEscritorio {
            if (!existe(dir)) throw ErrorDeAlmacen.NoHayAlmacen(dir)
            return abrirDispositivo(dir, dispositivo, pin, estrenando = false)
        }

        @Throws(ErrorDeAlmacen::class)
        private fun abrirDispositivo(
            dir: File, dispositivo: Sellado, pin: String?, estrenando: Boolean
        ): AlmacenEscritorio {
            // The folder lock is held before any key is derived. A second opener gets
            // YaAbiertoEnOtraVentana. Every failure path below releases it.
            val cerrojo = tomarCerrojo(dir)
            marcarFueraDeCopias(dir)
            try {
                val material = DatabaseKey(dir, dispositivo)
                val claves = try {
                    // With a PIN set and none given, derive throws PinRequiredException, reported
                    // as HaceFaltaPin.
                    material.derive(pin)
                } catch (_: PinRequiredException) {
                    throw ErrorDeAlmacen.HaceFaltaPin()
                }
                // Must run before the database is opened with the derived passphrase.
                migrarBaseALaClaveDerivada(dir, material, claves.databasePassphrase)
                val identidad = IdentityStore(dir, dispositivo, contentKey = claves.contentKey)
                // Recorded before loadOrCreate, which may create the identity and make exists()
                // true.
                val habiaIdentidad = identidad.exists()
                val claveIdentidad = try {
                    identidad.loadOrCreate()
                } catch (e: Exception) {
                    // Si YA habia identidad y fallo abrirla con un PIN escrito, el
                    // PIN esta mal. Si no, se deja pasar el error como estaba.
                    if (!habiaIdentidad || pin.isNullOrEmpty()) throw e
                    throw ErrorDeAlmacen.PinIncorrecto()
                }
                val prekeys = PrekeyStore(dir, dispositivo, contentKey = claves.contentKey)
                    .cargar(claveIdentidad)
                val storage = try {
                    // Any failure to open the database is reported as BaseConOtraClave, without
                    // the original cause.
                    SecureStorage(abrirAlmacenCifrado(File(dir, BASE).absolutePath, claves.databasePassphrase))
                } catch (e: Exception) { throw ErrorDeAlmacen.BaseConOtraClave() }
                if (estrenando) Registro.i(TAG, "Almacen estrenado con el sellado del aparato")
                // A device-sealed profile never records a sync folder.
                return AlmacenEscritorio(dir, cerrojo, dispositivo, claves, claveIdentidad, prekeys, storage, null)
            } catch (e: ErrorDeAlmacen) {
                cerrojo.soltar(); throw e
            } catch (t: Throwable) {
                cerrojo.soltar(); throw ErrorDeAlmacen.AlmacenDanado(t)
            }
        }


        /** Crea el SELLADO POR FRASE del perfil y lo abre. Destructivo solo si no
         *  existe; si existe, ErrorDeAlmacen (nunca sobreescribe un perfil). */
        fun estrenar(dir: File, frase: CharArray): AlmacenEscritorio {
            if (existe(dir)) throw ErrorDeAlmacen.YaHayAlmacen(dir)
            // At least 20 characters, checked before any directory is created.
            if (frase.size < Frase.MINIMO_CARACTERES) {
                throw ErrorDeAlmacen.FraseCorta(Frase.MINIMO_CARACTERES)
            }
            dir.mkdirs()
            marcarFueraDeCopias(dir)
            // The lock is held only while the seal is written. It is released before abrir, which
            // takes it again.
            val cerrojo = tomarCerrojo(dir)
            try {
                SelladoPassphrase.crear(dir, frase, SelladoPassphrase.MEMORIA_KIB_ESCRITORIO, SelladoPassphrase.ITERACIONES_ESCRITORIO) // coste de derivacion de la frase
            } finally {
                cerrojo.soltar()
            }
            return abrir(dir, frase)
        }

        /** Abre el perfil sellado por FRASE. La frase es la contraseña del perfil. */
        fun abrir(dir: File, frase: CharArray): AlmacenEscritorio {
            if (!existe(dir)) throw ErrorDeAlmacen.NoHayAlmacen(dir)
            if (frase.size < Frase.MINIMO_CARACTERES) {
                throw ErrorDeAlmacen.FraseCorta(Frase.MINIMO_CARACTERES)
            }
            val cerrojo = tomarCerrojo(dir)
            marcarFueraDeCopias(dir)
            // Solo se avisa: el perfil se abre igualmente.
            val nube = nubeQueLaSincroniza(dir)
            if (nube != null) {
                Registro.w(TAG, "El perfil esta dentro de una carpeta de $nube: se sincroniza fuera de este PC")
            }
            try {
                // frase equivocada → SelladoPassphrase.PassphraseIncorrecta → FraseIncorrecta.
                val sellado = try {
                    SelladoPassphrase.abrir(dir, frase)
                } catch (_: SelladoPassphrase.PassphraseIncorrecta) {
                    throw ErrorDeAlmacen.FraseIncorrecta()
                }
                // A passphrase-sealed profile never uses a PIN.
                val claves = DatabaseKey(dir, sellado).derive(null)
                // Una sola vez, la base pasa de la frase cruda a la clave derivada.
                migrarBaseALaClaveDerivada(dir, DatabaseKey(dir, sellado), claves.databasePassphrase)
                // Unlike the device path, a failure here becomes AlmacenDanado, not PinIncorrecto.
                val identidad = IdentityStore(dir, sellado, contentKey = claves.contentKey).loadOrCreate()
                val prekeys = PrekeyStore(dir, sellado, contentKey = claves.contentKey).cargar(identidad)
                val storage = try {
                    SecureStorage(abrirAlmacenCifrado(File(dir, BASE).absolutePath, claves.databasePassphrase))
                } catch (e: Exception) { throw ErrorDeAlmacen.BaseConOtraClave() }
                return AlmacenEscritorio(dir, cerrojo, sellado, claves, identidad, prekeys, storage, nube)
            } catch (e: ErrorDeAlmacen) {
                cerrojo.soltar(); throw e
            } catch (t: Throwable) {
                cerrojo.soltar(); throw ErrorDeAlmacen.AlmacenDanado(t)
            }
        }

        /** Borra el perfil en disco: el sello por frase, los alias del dispositivo
         *  y los ficheros. */
        fun destruir(dir: File) {
            SelladoPassphrase.destruirTodo(dir)
            // Each alias is removed independently; one failure does not stop the rest. Skipped
            // when selladoDelDispositivo returns null.
            selladoDelDispositivo()?.let { d -> ALIAS_DEL_DISPOSITIVO.forEach { runCatching { d.destruir(it) } } }
            listOf("privchat.db", "db_key.bin", "identity.bin", "prekeys.bin", "tor_hsid.bin", "material.bin")
                .forEach { SecureDelete.wipe(File(dir, it)) }
            File(dir, "attachments").borrarRecursivo()
            File(dir, "canales").borrarRecursivo()
            File(dir, "tor_state").borrarRecursivo()
            File(dir, "tor_cache").borrarRecursivo()
            // The lock file goes last.
            File(dir, CERROJO).delete()
        }

        @Throws(ErrorDeAlmacen.YaAbiertoEnOtraVentana::class)
        private fun tomarCerrojo(dir: File): Cerrojo {
            // The folder must exist before the lock file can be created in it.
            dir.mkdirs()
            val real = tomarCerrojoDeCarpeta(File(dir, CERROJO))
                ?: throw ErrorDeAlmacen.YaAbiertoEnOtraVentana(dir)
            return Cerrojo(real)
        }

        /**
         * Recifra la base con la clave derivada ([derivada]) si aun hay una clave
         * cruda, y deja anotado en [material] que ya esta hecho.
         */
        private fun migrarBaseALaClaveDerivada(dir: File, material: DatabaseKey, derivada: CharArray) {
            // No raw key means the migration already ran. Nothing is committed again.
            val cruda = material.passphraseCruda() ?: return
            val base = File(dir, BASE)
            try {
                // With no database file yet, only the commit is recorded.
                if (base.isFile) {
                    Registro.i(TAG, "Recifrando la base con la clave derivada (una sola vez)")
                    // Abre la base y dice si hubo que recifrarla; se cierra aqui.
                    val (almacen, recifrada) = ClaveBaseDerivada.abrirMigrando(derivada, cruda) { clave ->
                        abrirAlmacenCifrado(base.absolutePath, clave)
                    }
                    // Closed here because the caller opens its own handle with the derived
                    // passphrase.
                    almacen.cerrar()
                    if (recifrada) Registro.i(TAG, "Base recifrada")
                }
                // Reached only if migration succeeded. After a throw the raw key stays, so the
                // next open retries.
                material.commitDerivada()
            } finally {
                // The raw key is wiped on every path, including failure.
                cruda.fill(' ')
            }
        }
    }
}
