/*
 * Keeps this device's prekey generations and per-invitation one-time X25519 keys (OTPs) in memory
 * and in one sealed file. cargar must run first: it reads the file, or creates a first generation
 * and writes it. After that, the other methods work on the lists under the lock. Each change is
 * saved by write, which seals the records under keyAlias, wraps them with contentKey and replaces
 * the file. mantenimiento adds a new generation once a week, keeps the newest four and removes
 * OTPs older than a week.
 */
package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.EscritorBytes
import es.cynovex.p2pmsg.comun.LectorBytes
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.comun.bloqueado
import es.cynovex.p2pmsg.comun.escribirBytes
import es.cynovex.p2pmsg.comun.parentFile
import es.cynovex.p2pmsg.comun.leerBytes
import es.cynovex.p2pmsg.crypto.AlmacenPrekeys
import es.cynovex.p2pmsg.crypto.ClavePrivadaX25519
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.FirmaHibrida
import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.p2pmsg.crypto.MlKem
import es.cynovex.p2pmsg.crypto.PrekeyBundle
import es.cynovex.p2pmsg.crypto.PrekeyBundle.Companion.GeneratedBundle

import java.io.File

class PrekeyStore(
    dir: File,
    private val sellado: Sellado,
    private val fileName: String = "prekeys.bin",
    private val keyAlias: String = "privchat_prekeys_master_v1",
    private val contentKey: ByteArray? = null
) : AlmacenPrekeys {

    /**
     * creada is in milliseconds and is used both for expiry and for picking the newest OTP.
     * inviteId is stored as hex through unhex, so it must be valid hex.
     */
    private class Otp(
        val creada: Long,
        val inviteId: String,
        val publica: ByteArray,
        val privada: ClavePrivadaX25519
    )

    private val file = File(dir, fileName)
    /** Protege `identity`, `gens` y `otps` frente a llamadas desde varios hilos. */
    private val lock = Cerrojo()
    /**
     * Null until cargar succeeds and again after borrar. While it is null, mantenimiento returns
     * false without doing anything.
     */
    private var identity: IdentityKeyPair? = null
    /**
     * Newest first: index 0 is the current generation that vigente returns.
     */
    private var gens: MutableList<GeneratedBundle> = mutableListOf()
    private val otps = mutableListOf<Otp>()

    fun cargar(identity: IdentityKeyPair, ahoraMs: Long = ahoraMs()): PrekeyStore = lock.bloqueado {
        // Only the first call that loads keeps its identity. Later calls keep it, even if another
        // one is passed, until borrar clears it; a call whose read throws keeps none.
        if (this.identity != null) return@bloqueado this
        // read returns false when the file is missing or its contents match neither format. In
        // both cases a fresh generation overwrites the file.
        if (!read(identity)) {
            gens = mutableListOf(PrekeyBundle.generate(identity, 0, ahoraMs))
            otps.clear()
            write()
        }
        this.identity = identity
        this
    }

    fun loadOrCreate(identity: IdentityKeyPair): GeneratedBundle =
        cargar(identity).vigente()

    /**
     * Throws if gens is empty, as it is before cargar or after borrar.
     */
    override fun vigente(): GeneratedBundle = lock.bloqueado { gens.first() }

    override fun generaciones(): List<GeneratedBundle> =
        lock.bloqueado { gens.toList() }

    override fun nuevaOtp(inviteId: String): ByteArray = lock.bloqueado {
        val deEsta = otps.filter { it.inviteId == inviteId }
        // At the cap, returns the newest OTP of this invitation without creating one. If the
        // invitation has none, it returns the newest OTP overall, which belongs to another
        // invitation. For example, with 256 OTPs in total, a new invitation gets an existing key.
        if (deEsta.size >= OTP_POR_INVITACION || otps.size >= OTP_TOTAL) {
            (deEsta.maxByOrNull { it.creada } ?: otps.maxByOrNull { it.creada })
                ?.let { return@bloqueado it.publica }
        }
        val par = CryptoPrimitives.generateX25519()
        otps += Otp(ahoraMs(), inviteId, par.publicKey, par.jcaPrivate)
        write()
        par.publicKey
    }

    override fun otpPrivada(publica: ByteArray): ClavePrivadaX25519? = lock.bloqueado {
        // Matches by byte content, so a copy of the public key also finds the entry.
        otps.firstOrNull { it.publica.contentEquals(publica) }?.privada
    }

    override fun consumirOtp(publica: ByteArray) { lock.bloqueado {
        // Writes only when something was removed, so an unknown key causes no disk write.
        if (otps.removeAll { it.publica.contentEquals(publica) }) write()
    } }

    override fun mantenimiento(ahoraMs: Long): Boolean = lock.bloqueado {
        val identity = this.identity ?: return@bloqueado false
        var cambio = false
        // Example: a generation created at time 0 rotates at 604,800,000 ms. The new one goes to
        // the front, and the oldest ones are trimmed from the end down to GENERACIONES.
        if (ahoraMs - gens.first().creada >= ROTAR_CADA_MS) {
            gens.add(0, PrekeyBundle.generate(identity, 0, ahoraMs))
            while (gens.size > GENERACIONES) gens.removeAt(gens.size - 1)
            Registro.i(TAG, "Prekeys rotadas: ${gens.size} generaciones conservadas")
            cambio = true
        }
        // Las OTP caducadas se barren.
        if (otps.removeAll { ahoraMs - it.creada >= OTP_VIVE_MS }) cambio = true
        if (cambio) write()
        cambio
    }

    /**
     * Clears memory so the next cargar goes through read again instead of returning early.
     */
    fun borrar() { lock.bloqueado {
        identity = null
        gens = mutableListOf()
        otps.clear()
        SecureDelete.wipe(file)
    } }

    private fun read(identity: IdentityKeyPair): Boolean {
        if (!file.exists()) return false
        val abierto = try {
            // This reverses write: the contentKey wrapper comes off first, then the sealed content
            // is opened.
            sellado.abrir(keyAlias, ContentVault.unwrap(contentKey, leerBytes(file)))
        } catch (e: VaultUnavailableException) {
            throw IdentityUnavailableException("Las prekeys guardadas ya no se pueden descifrar", e)
        }
        // Parse errors are turned into null so the v3 layout can be tried next.
        val v4 = runCatching { Fields.decode(MAGIC, VERSION, abierto) }.getOrNull()
        if (v4 != null) { leerV4(identity, v4); return true }
        // v3: formato de la 2.0/2.1; se convierte a una generacion y se reescribe en v4.
        val v3 = runCatching { Fields.decode(MAGIC, VERSION_3, abierto) }.getOrNull() ?: return false
        leerV3(identity, v3)
        write()
        return true
    }

    private fun leerV4(identity: IdentityKeyPair, fields: List<ByteArray>) {
        try {
            var i = 0
            // Layout: one byte with the generation count (0–255), seven fields per generation, a
            // two-byte OTP count, then four fields per OTP. For example, 2 generations and 3 OTPs
            // make 1+14+1+12 = 28 fields.
            val n = fields[i++][0].toInt() and 0xFF
            val generaciones = (0 until n).map {
                generacion(
                    identity,
                    LectorBytes(fields[i++]).long,
                    fields[i++],
                    CryptoPrimitives.x25519PrivateFromPkcs8(fields[i++]),
                    fields[i++],
                    fields[i++],
                    fields[i++],
                    fields[i++]
                )
            }
            val otpN = LectorBytes(fields[i++]).short.toInt() and 0xFFFF
            val leidas = (0 until otpN).map {
                Otp(
                    creada = LectorBytes(fields[i++]).long,
                    inviteId = fields[i++].hex(),
                    publica = fields[i++],
                    privada = CryptoPrimitives.x25519PrivateFromPkcs8(fields[i++])
                )
            }
            // The lists are replaced only after every field has parsed. A failure leaves the
            // in-memory state unchanged.
            if (generaciones.isEmpty()) {
                throw IdentityUnavailableException("El blob de prekeys no tiene ninguna generacion")
            }
            gens = generaciones.toMutableList()
            otps.clear()
            otps += leidas
        } catch (e: IdentityUnavailableException) {
            throw e
        } catch (e: Exception) {
            throw IdentityUnavailableException("No se pudieron reconstruir las prekeys guardadas", e)
        }
    }

    private fun leerV3(identity: IdentityKeyPair, fields: List<ByteArray>) {
        if (fields.size < 5) {
            throw IdentityUnavailableException("El blob de prekeys v3 tiene ${fields.size} campos")
        }
        try {
            // La clave OTP conjunta del v3 no se migra.
            val spkPub = fields[0]
            val spkPriv = CryptoPrimitives.x25519PrivateFromPkcs8(fields[1])
            val kemPub = fields[2]
            val kemPriv = fields[3]
            val firma = fields[4]
            // The generation counts as created now. This restarts the rotation clock and makes
            // caducaDia equal to what generacion derives from ahora, so verifyV3 checks the new
            // signature against the same day.
            val ahora = ahoraMs()
            val identidad = identity.publicBundle()
            val diaHoy = PrekeyBundle.diaUnix(ahora)
            val caducaDia = diaHoy + 28
            gens = mutableListOf(
                generacion(
                    identity, ahora, spkPub, spkPriv, kemPub, kemPriv, firma,
                    identity.sign(
                        PrekeyBundle.mensajeFirmadoV3(
                            identidad, spkPub, kemPub, PrekeyBundle.CAP_SOBRE_V4, caducaDia
                        )
                    )
                )
            )
            otps.clear()
            Registro.i(
                TAG,
                "Prekeys de 2.0/2.1 convertidas a una generacion; las OTP compartidas se descartan"
            )
        } catch (e: IdentityUnavailableException) {
            throw e
        } catch (e: Exception) {
            throw IdentityUnavailableException("No se pudieron reconstruir las prekeys guardadas", e)
        }
    }

    /** Reconstruye una generacion guardada comprobando tallas y firmas. */
    private fun generacion(
        identity: IdentityKeyPair,
        creada: Long,
        spkPub: ByteArray,
        spkPriv: ClavePrivadaX25519,
        kemPub: ByteArray,
        kemPriv: ByteArray,
        firma: ByteArray,
        firmaV3: ByteArray
    ): GeneratedBundle {
        // Each size is checked before the signatures are verified, so a truncated blob fails with
        // a size error.
        if (spkPub.size != 32 || kemPub.size != MlKem.PUBLIC_KEY_BYTES ||
            firma.size != FirmaHibrida.BYTES ||
            firmaV3.size != FirmaHibrida.BYTES
        ) {
            throw IdentityUnavailableException("El blob de prekeys tiene campos con talla invalida")
        }
        val caducaDia = PrekeyBundle.diaUnix(creada) + 28
        val bundle = PrekeyBundle(
            identity.publicBundle(),
            spkPub,
            emptyList(),
            kemPub,
            firma,
            PrekeyBundle.CAP_SOBRE_V4,
            caducaDia,
            firmaV3
        )
        // Both signatures must verify against this identity's public bundle. A file from another
        // identity is therefore rejected rather than loaded.
        if (!bundle.verify() || !bundle.verifyV3()) {
            throw IdentityUnavailableException("Las prekeys guardadas no son de esta identidad")
        }
        // One-time keys are not kept on the generation; they live only in otps.
        return GeneratedBundle(bundle, spkPriv, emptyMap(), kemPriv, creada)
    }

    private fun write() {
        val fields = mutableListOf<ByteArray>()
        // The field order must match leerV4 exactly.
        fields += byteArrayOf(gens.size.toByte())
        for (g in gens) {
            fields += EscritorBytes(8).putLong(g.creada).array()
            fields += g.bundle.signedPrekeyPublic
            fields += CryptoPrimitives.x25519PrivateToPkcs8(g.signedPrekeyPrivateJca)
            fields += g.bundle.kemPublic
            fields += g.kemPrivate
            fields += g.bundle.firma
            // A generation without firmaV3 makes write throw, so nothing is saved.
            val firmaV3 = requireNotNull(g.bundle.firmaV3) { "una generacion de la 2.2 lleva firma v3" }
            fields += firmaV3
        }
        require(otps.size <= 0xFFFF) { "demasiadas OTP vivas para el formato PCPK: ${otps.size}" }
        // The count is two bytes, read back in leerV4 as unsigned.
        fields += EscritorBytes(2).putShort(otps.size.toShort()).array()
        for (o in otps) {
            fields += EscritorBytes(8).putLong(o.creada).array()
            fields += o.inviteId.unhex()
            fields += o.publica
            fields += CryptoPrimitives.x25519PrivateToPkcs8(o.privada)
        }
        val sealed = ContentVault.wrap(
            contentKey,
            sellado.sellar(keyAlias, Fields.encode(MAGIC, VERSION, fields))
        )
        // The temporary file is renamed over the old one, so a failed write leaves the previous
        // file in place. If the rename fails, the file is written directly and the temporary file
        // is removed.
        val tmp = File(file.parentFile, "$fileName.tmp")
        tmp.escribirBytes(sealed)
        if (!tmp.renameTo(file)) {
            file.escribirBytes(sealed)
            tmp.delete()
        }
    }

    companion object {
        val MAGIC = "PCPK".encodeToByteArray()
        const val VERSION: Byte = 4
        const val VERSION_3: Byte = 3
        /**
         * 604,800,000 ms.
         */
        const val ROTAR_CADA_MS = 7 * 24 * 3_600_000L
        /**
         * Four means the current generation plus three previous ones.
         */
        const val GENERACIONES = 4
        /** Una OTP caduca sola a la semana. */
        const val OTP_VIVE_MS = 7 * 24 * 3_600_000L
        /** Maximo de OTP por invitacion antes de reutilizar la mas reciente. */
        const val OTP_POR_INVITACION = 8
        /**
         * Limit across all invitations; once reached, nuevaOtp reuses keys instead of creating new
         * ones.
         */
        const val OTP_TOTAL = 256
        const val TAG = "PrekeyStore"
    }
}
