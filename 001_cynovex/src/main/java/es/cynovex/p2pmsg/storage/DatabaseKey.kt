package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.escribirBytes
import es.cynovex.p2pmsg.comun.getParentFile
import es.cynovex.p2pmsg.comun.igualesTiempoConstante
import es.cynovex.p2pmsg.comun.leerBytes
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import java.io.File

/**
 * Custodia la clave de la base de datos cifrada.
 *
 * La clave NO se guarda nunca en claro: se deriva a partir de un secreto de dispositivo
 * que a su vez se conserva sellado por el [Sellado]. De aquí salen dos claves distintas (HKDF):
 * la contraseña de la base de datos y la del contenido, para no reutilizar una misma clave en dos
 * usos.
 *
 * Si hay PIN, además se mezcla con Argon2id (las dos claves pasan por él). Si no hay PIN
 * las claves dependen sólo del secreto de dispositivo.
 */
class DatabaseKey(private val dir: File, private val sellado: Sellado) {

    /**
     * Claves de la sesión.
     *
     * [databasePassphrase] es la contraseña de la base de datos en hexadecimal y [contentKey] la
     * clave del contenido. Con PIN, cada una se deriva estirando el PIN con Argon2id por separado.
     */
    data class Keys(
        val databasePassphrase: CharArray,
        val contentKey: ByteArray,
    )

    /**
     * Material persistido (ya descifrado). Las claves derivadas se calculan al vuelo.
     *
     * [deviceSecret] es el secreto maestro del que, junto al [salt] y, si lo hay, el PIN estirado
     * con Argon2id, se derivan las claves.
     */
    private data class Material(
        val version: Byte,
        val mode: Byte,
        val deviceSecret: ByteArray,
        val salt: ByteArray,
        val memoryKib: Int,
        val iterations: Int,
        val parallelism: Int,
        // --- Versión 2+: PIN de pánico. Sal y verificador. ---
        val panicSalt: ByteArray? = null,
        val panicVerifier: ByteArray? = null,
    )

    /**
     * ¿Hay un PIN real definido? True solo si el material está en modo PIN.
     * Sin archivo (nueva instalación) = sin PIN real.
     */
    fun pinEnabled(): Boolean {
        val file = file()
        /**
         * read can rewrite the file when it migrates a legacy blob.
         */
        if (!file.exists()) return false
        return read(file).mode == MODE_PIN
    }

    /**
     * Material sin PIN y de versión anterior a [VERSION]: devuelve el secreto de dispositivo en
     * hexadecimal. Null en modo PIN o si el material ya está en la versión actual. Quien llama
     * debe limpiar el CharArray tras usarlo.
     */
    fun passphraseCruda(): CharArray? {
        val f = file()
        if (!f.exists()) return null
        val material = read(f)
        if (material.mode == MODE_PIN) return null
        if (material.version >= VERSION) return null
        // A 32-byte secret gives 64 hex characters. The wipe only touches this read's copy; the
        // file is untouched.
        val copia = aHex(material.deviceSecret)
        borrar(material.deviceSecret)
        return copia
    }

    /**
     * Reescribe el material con la versión actual [VERSION].
     */
    fun commitDerivada() {
        val f = file()
        if (!f.exists()) return
        val actual = read(f)
        if (actual.version >= VERSION) return
        // Only the version changes; afterwards passphraseCruda returns null for this material.
        write(f, actual.copy(version = VERSION))
    }

    /**
     * Carga (o crea sin PIN y persiste) el material y devuelve las dos claves de la sesión.
     */
    @Throws(PinRequiredException::class)
    fun derive(pin: String? = null): Keys {
        val file = file()
        // A new install gets no-PIN material persisted before deriving, so later calls reuse the
        // same device secret.
        val material = if (file.exists()) read(file) else newMaterial(MODE_KEYSTORE_ONLY).also { write(file, it) }
        // En modo PIN, el PIN es obligatorio.
        if (material.mode == MODE_PIN && (pin == null || pin.isEmpty())) throw PinRequiredException()
        return keys(material, pin)
    }

    /**
     * Deriva la contraseña de la base de datos y la clave de contenido. El PIN (si lo hay) se estira
     * con Argon2id para cada una de las dos claves. Sin PIN sólo se usa el secreto de dispositivo.
     */
    private fun keys(material: Material, pin: String?): Keys {
        // Both derivations read deviceSecret, so it may be wiped only after both have run.
        val databasePassphrase = passphrase(material, pin)
        val contentKey = contentKey(material, pin)
        // Borrado explícito: el secreto de dispositivo ya se conserva sellado por el Sellado.
        borrar(material.deviceSecret)
        return Keys(databasePassphrase, contentKey)
    }

    private fun contentKey(material: Material, pin: String?): ByteArray {
        val withPin = material.mode == MODE_PIN
        val ikm = if (withPin) {
            if (pin == null) throw PinRequiredException()
            argon2id(pin, material.salt, material.memoryKib, material.iterations, material.parallelism) +
                material.deviceSecret
        } else material.deviceSecret
        // The content key uses material.salt in both modes, so it changes whenever the stored salt
        // changes.
        val contentKey = CryptoPrimitives.hkdf(ikm, material.salt, CONTENT_INFO.toByteArray(), SECRET_SIZE)
        // ikm is a fresh concatenated array only in PIN mode. Without a PIN it is deviceSecret
        // itself, which keys wipes after both derivations.
        if (withPin) borrar(ikm)
        return contentKey
    }

    /**
     * Paso 1 del re-sellado con PIN: estira el PIN con una sal nueva y deriva las claves sin
     * persistir nada. Devuelve las claves derivadas y la sal usada; [commitPin] guarda el cambio.
     */
    fun prepareWithPin(pin: String): Pair<Keys, ByteArray> {
        if (pin.isEmpty()) throw IllegalArgumentException("El PIN no puede estar vacío")
        val current = read(file())
        val newSalt = CryptoPrimitives.randomBytes(SALT_SIZE)
        // copy is shallow, so deviceSecret is shared with current and gets wiped by keys; current
        // is not used afterwards. Nothing is written: the returned salt must reach commitPin
        // unchanged, or the stored salt will not reproduce these keys.
        val material = current.copy(
            mode = MODE_PIN,
            salt = newSalt,
            memoryKib = ARGON_MEMORY_KIB,
            iterations = ARGON_ITERATIONS,
            parallelism = ARGON_PARALLELISM,
        )
        return keys(material, pin) to newSalt
    }

    /**
     * Paso 2: persiste el modo PIN con la sal del paso 1 y promueve la versión a [VERSION].
     */
    fun commitPin(salt: ByteArray) {
        val f = file()
        val current = read(f)
        // deviceSecret and the panic fields carry over from the file, so a matching salt
        // reproduces the keys from prepareWithPin.
        write(f, current.copy(version = VERSION,
            mode = MODE_PIN,
            salt = salt,
            memoryKib = ARGON_MEMORY_KIB,
            iterations = ARGON_ITERATIONS,
            parallelism = ARGON_PARALLELISM,
        ))
    }

    /**
     * Deriva **sólo la contraseña de la base de datos** con un PIN dado, sin calcular la clave de
     * contenido. Devuelve null si el material no está en modo PIN.
     */
    fun derivePassphrase(pin: String): CharArray? {
        val material = read(file())
        if (material.mode != MODE_PIN) return null
        return passphrase(material, pin)
    }

    // --- PIN de pánico ---

    /** ¿Hay un PIN de pánico configurado? */
    fun hasPanicPin(): Boolean {
        val m = read(file())
        return m.panicSalt != null && m.panicVerifier != null
    }

    /**
     * Fija (o cambia) el PIN de pánico. Guarda el verificador Argon2id en el material sin tocar
     * el PIN real, [salt] ni [version].
     */
    fun setPanicPin(panicPin: String) {
        require(panicPin.isNotEmpty()) { "El PIN de pánico no puede estar vacío" }
        val f = file()
        val current = read(f)
        val panicSalt = CryptoPrimitives.randomBytes(SALT_SIZE)
        // A fresh salt each time, so setting the same panic PIN again stores a different verifier.
        // The real PIN's salt and parameters stay as they were.
        val verifier = argon2id(panicPin, panicSalt, ARGON_MEMORY_KIB, ARGON_ITERATIONS, ARGON_PARALLELISM)
        write(f, current.copy(panicSalt = panicSalt, panicVerifier = verifier))
    }

    /** Retira el PIN de pánico (sin tocar el PIN real). */
    fun clearPanicPin() {
        val f = file()
        write(f, read(f).copy(panicSalt = null, panicVerifier = null))
    }

    /**
     * ¿Es [pin] el PIN de pánico? Estira el candidato con la panicSalt (con los parámetros de
     * Argon2id del material) y lo compara con el verificador en tiempo constante. Sin
     * panicSalt o panicVerifier → false.
     */
    fun isPanicPin(pin: String): Boolean {
        // An empty PIN is rejected before any file read or Argon2id work.
        if (pin.isEmpty()) return false
        val m = read(file())
        val ps = m.panicSalt ?: return false
        val pv = m.panicVerifier ?: return false
        val candidato = argon2id(pin, ps, m.memoryKib, m.iterations, m.parallelism)
        return igualesTiempoConstante(candidato, pv)
    }

    /**
     * Deriva las claves **sin PIN** (material en `MODE_KEYSTORE_ONLY`) sin persistir nada;
     * [commitNoPin] guarda el cambio.
     */
    fun prepareWithoutPin(): Keys {
        val current = read(file())
        // The stored salt is kept, so these keys equal the ones derive gives after commitNoPin;
        // nothing is written here.
        return keys(current.copy(mode = MODE_KEYSTORE_ONLY), pin = null)
    }

    /**
     * Paso 2 del modo **sin PIN** (espejo de [commitPin]): retira el PIN del material y promueve
     * la versión a [VERSION].
     */
    fun commitNoPin() {
        val f = file()
        write(f, read(f).copy(version = VERSION, mode = MODE_KEYSTORE_ONLY))
    }

    private fun passphrase(material: Material, pin: String?): CharArray {
        val key = if (material.mode == MODE_PIN) {
            if (pin == null) throw PinRequiredException()
            val stretched = argon2id(pin, material.salt, material.memoryKib, material.iterations, material.parallelism)
            val ikm = stretched + material.deviceSecret
            val key = CryptoPrimitives.hkdf(ikm, material.salt, HKDF_INFO.toByteArray(), SECRET_SIZE)
            borrar(stretched)
            borrar(ikm)
            key
        } else {
            // Without a PIN the salt is an empty array, not material.salt, so this passphrase
            // depends only on the device secret and stays the same when the stored salt is
            // replaced.
            CryptoPrimitives.hkdf(material.deviceSecret, ByteArray(0), HKDF_INFO_NOPIN.toByteArray(), SECRET_SIZE)
        }
        val hex = aHex(key)
        borrar(key)
        return hex
    }

    /**
     * Codifica [key] en hexadecimal (minúsculas), como CharArray para poder borrarlo tras usarlo.
     */
    private fun aHex(key: ByteArray): CharArray {
        val dig = "0123456789abcdef"
        val out = CharArray(key.size * 2)
        for (i in key.indices) {
            val v = key[i].toInt() and 0xff
            // Example: byte -91 masks to 165 = 0xa5, giving 'a' then '5'; byte 0x0f gives '0' then
            // 'f'.
            out[2 * i] = dig[v ushr 4]
            out[2 * i + 1] = dig[v and 0x0f]
        }
        return out
    }

    private fun borrar(bytes: ByteArray) = bytes.fill(0)

    private fun argon2id(pin: String, salt: ByteArray, memoryKib: Int, iterations: Int, parallelism: Int): ByteArray =
        CryptoPrimitives.argon2id(pin.toCharArray(), salt, memoryKib, iterations, parallelism, SECRET_SIZE)

    private fun file(): File = File(dir, FILE_NAME)

    /** Clave de la dirección: HKDF del secreto de dispositivo, no del PIN. */
    fun claveDireccion(): ByteArray = CryptoPrimitives.hkdf(
        read(file()).deviceSecret, ByteArray(0), ONION_INFO.toByteArray(), SECRET_SIZE)

    /** Clave de los avisos de la hora: HKDF del secreto de dispositivo, no del PIN. */
    fun claveAvisos(): ByteArray = CryptoPrimitives.hkdf(
        read(file()).deviceSecret, ByteArray(0), AVISOS_INFO.toByteArray(), SECRET_SIZE)

    /**
     * Exporta el material de clave ya abierto por el [Sellado]. Sale sin el PIN.
     */
    fun exportarMaterial(): ByteArray {
        val f = file()
        require(f.exists()) { "No hay material de clave que exportar" }
        // The result is the unsealed material, device secret included.
        return sellado.abrir(KEY_ALIAS, f.leerBytes())
    }

    /** Sella el material recibido bajo [KEY_ALIAS] y lo guarda; falla si ya hay material. */
    fun importarMaterial(material: ByteArray) {
        val f = file()
        // Existing material is never overwritten. The bytes are sealed as given and only parsed on
        // the next read.
        require(!f.exists()) { "Ya hay material de clave en este dispositivo" }
        f.escribirBytes(sellado.sellar(KEY_ALIAS, material))
    }

    private fun newMaterial(mode: Byte): Material = Material(
        version = VERSION,
        mode = mode,
        deviceSecret = CryptoPrimitives.randomBytes(SECRET_SIZE),
        salt = CryptoPrimitives.randomBytes(SALT_SIZE),
        memoryKib = ARGON_MEMORY_KIB,
        iterations = ARGON_ITERATIONS,
        parallelism = ARGON_PARALLELISM,
    )

    /**
     * Lee el material descifrado. Un blob legado de [SECRET_SIZE] bytes sueltos se **migra** al
     * formato con cabecera (versión [VERSION_PANICO], sin PIN) conservando el secreto de
     * dispositivo, y se reescribe.
     *
     * Si no, se parsea la cabecera ([MAGIC], versión 1, [VERSION_PANICO] o [VERSION]). Desde
     * [VERSION_PANICO] el material puede incluir el bloque opcional del PIN de pánico (sal +
     * verificador); sin él, [Material.panicSalt] y [Material.panicVerifier] quedan nulos.
     */
    private fun read(file: File): Material {
        val raw = sellado.abrir(KEY_ALIAS, file.leerBytes())
        // A plain 32-byte sealed blob cannot be a headered one, whose minimum is 67 bytes (4
        // magic, 1 version, 1 mode, 32 secret, 16 salt, 12 for three ints, 1 flag), so the size
        // alone marks the legacy form.
        if (raw.size == SECRET_SIZE) {
            val migrated = Material(
                version = VERSION_PANICO,
                mode = MODE_KEYSTORE_ONLY, // el blob legado sólo guardaba el secreto de dispositivo, sin sal
                deviceSecret = raw,
                salt = CryptoPrimitives.randomBytes(SALT_SIZE),
                memoryKib = ARGON_MEMORY_KIB,
                iterations = ARGON_ITERATIONS,
                parallelism = ARGON_PARALLELISM,
            )
            // The migration is written at once, so any caller of read, even pinEnabled, can
            // rewrite the file. The random salt chosen here stays fixed from then on.
            write(file, migrated)
            return migrated
        }
        val buffer = LectorBytes(raw)
        val magic = ByteArray(MAGIC.size).also { buffer.get(it) }
        require(magic.contentEquals(MAGIC)) { "Cabecera desconocida en $FILE_NAME" }
        val version = buffer.get()
        // The mode byte is not checked here; derive treats any value other than MODE_PIN as no
        // PIN.
        require(version == VERSION_LEGADO_SQLCIPHER || version == VERSION_PANICO || version == VERSION) {
            "Versión de material de clave no soportada: $version"
        }
        val mode = buffer.get()
        val deviceSecret = ByteArray(SECRET_SIZE).also { buffer.get(it) }
        val salt = ByteArray(SALT_SIZE).also { buffer.get(it) }
        val memoryKib = buffer.getInt()
        val iterations = buffer.getInt()
        val parallelism = buffer.getInt()
        // V2+: bloque de PIN de pánico opcional tras los parámetros de Argon2id.
        var panicSalt: ByteArray? = null
        var panicVerifier: ByteArray? = null
        // Version 1 material never reads the panic block, even if bytes remain. A flag other than
        // 1 counts as no panic PIN.
        if (version >= VERSION_PANICO && buffer.hasRemaining()) {
            if (buffer.get() == 1.toByte()) {
                panicSalt = ByteArray(SALT_SIZE).also { buffer.get(it) }
                panicVerifier = ByteArray(SECRET_SIZE).also { buffer.get(it) }
            }
        }
        return Material(version, mode, deviceSecret, salt, memoryKib, iterations, parallelism, panicSalt, panicVerifier)
    }

    /**
     * Persiste el material sellado con el [Sellado]. Tras los parámetros de Argon2id va un flag:
     * `1` seguido de la sal y el verificador del PIN de pánico si lo hay, o `0` si no.
     */
    private fun write(file: File, material: Material) {
        val withPanic = material.panicSalt != null && material.panicVerifier != null
        val panicFieldsLength = if (withPanic) 1 + SALT_SIZE + SECRET_SIZE else 1
        // 4 + 1 + 1 + 32 + 16 + 12 = 66 bytes, plus 1 for the flag alone or 49 with the panic
        // block (flag, 16-byte salt, 32-byte verifier): 67 or 115 in total. The order of the puts
        // must match read.
        val buffer = EscritorBytes(MAGIC.size + 1 + 1 + SECRET_SIZE + SALT_SIZE + 12 + panicFieldsLength)
        buffer.put(MAGIC)
        buffer.put(material.version)
        buffer.put(material.mode)
        buffer.put(material.deviceSecret)
        buffer.put(material.salt)
        buffer.putInt(material.memoryKib)
        buffer.putInt(material.iterations)
        buffer.putInt(material.parallelism)
        if (withPanic) {
            buffer.put(1)
            buffer.put(material.panicSalt!!)
            buffer.put(material.panicVerifier!!)
        } else buffer.put(0)
        val sealed = sellado.sellar(KEY_ALIAS, buffer.array())
        // Escritura a un temporal y rename, para que un corte no deje el material a medias.
        // Si el rename falla, se escribe directamente sobre el destino.
        val temp = File(file.getParentFile(), "$FILE_NAME.tmp")
        temp.escribirBytes(sealed)
        // If the rename fails the target is written in place, without the atomic swap, and the
        // temporary file is removed.
        if (!temp.renameTo(file)) {
            file.escribirBytes(sealed)
            temp.delete()
        }
    }

    companion object {
        /**
         * Changing KEY_ALIAS, FILE_NAME or MAGIC leaves existing material unreadable.
         */
        private const val KEY_ALIAS = "privchat_db_master_v1"
        private const val FILE_NAME = "db_key.bin"
        private const val SECRET_SIZE = 32 // 256 bits
        private const val SALT_SIZE = 16
        private val MAGIC = "PCDK".encodeToByteArray()
        private const val VERSION: Byte = 3        // formato actual
        private const val VERSION_PANICO: Byte = 2 // v2: añade el PIN de pánico
        private const val VERSION_LEGADO_SQLCIPHER: Byte = 1 // v1: formato legado

        // Modos de derivación: con PIN (las claves dependen del PIN vía Argon2id) o por dispositivo
        // (sin PIN; sólo el secreto de dispositivo).
        private const val MODE_KEYSTORE_ONLY: Byte = 0
        private const val MODE_PIN: Byte = 1

        // Parámetros de Argon2id: 64 MiB, 3 pasadas, 2 hilos.
        private const val ARGON_MEMORY_KIB = 65536
        private const val ARGON_ITERATIONS = 3
        private const val ARGON_PARALLELISM = 2

        /**
         * Each info string separates one key from another derived from the same input; changing
         * one changes that key for all existing material.
         */
        private const val HKDF_INFO = "privchat-db-key-v1"           // modo PIN: la contraseña sale de Argon2id+HKDF con PIN
        private const val HKDF_INFO_NOPIN = "privchat-db-key-nopin-v1" // modo sin PIN: HKDF del secreto de dispositivo
        private const val CONTENT_INFO = "privchat-content-key-v1"

        // Clave de la dirección: derivada del secreto de dispositivo con su propio contexto HKDF,
        // independiente de la contraseña de la BD.
        private const val ONION_INFO = "privchat-onion-key-v1"

        // Clave de los avisos de la hora: también sale del secreto de dispositivo, no del PIN.
        private const val AVISOS_INFO = "privchat-aviso-hora-v1"

    }
}
