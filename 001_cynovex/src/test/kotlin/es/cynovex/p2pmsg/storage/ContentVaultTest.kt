/*
 * Exercises three encrypted formats: wrap and unwrap on a whole buffer, the streamed writer that
 * splits data into chunks, and the fragmented form that crearV3 creates empty and that is then
 * filled by index. Each test uses a random 32-byte key and 2500 random bytes, so with 1000-byte
 * chunks the last piece holds 500 bytes. The read checks cover a wrong key, a missing key, trimmed
 * ranges and rekeying a directory.
 */
package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

/** Ficheros cifrados de contenido: en flujo por trozos, por fragmentos y recifrados con otra clave. */
class ContentVaultTest {
    @TempDir lateinit var dir: File

    private val clave = CryptoPrimitives.randomBytes(32)
    private val datos = CryptoPrimitives.randomBytes(2500)

    /**
     * Reads the whole plaintext through the stream and closes it. The key may be null, which lets
     * a test check that a key is required.
     */
    private fun leerTodo(f: File, k: ByteArray?) = ContentVault.leer(k, f).use { it.readBytes() }

    @Test
    fun `un fichero en flujo vuelve entero y otra clave no lo abre`() {
        val f = File(dir, "adjunto")
        ContentVault.escribir(clave, f, datos.size.toLong(), trozo = 1000).use { it.write(datos) }
        assertEquals(datos.size.toLong(), ContentVault.plaintextSize(f))
        assertContentEquals(datos, leerTodo(f, clave))
        assertContentEquals(datos, ContentVault.unwrap(clave, f.readBytes()))
        assertFailsWith<WrongPinException> { leerTodo(f, CryptoPrimitives.randomBytes(32)) }
        assertFailsWith<PinRequiredException> { leerTodo(f, null) }
    }

    @Test
    fun `los fragmentos se escriben en cualquier orden y se leen recortados`() {
        val f = File(dir, "fragmentos")
        ContentVault.crearV3(clave, f, trozo = 1000, nFrag = 3)
        // Fragments are written in the order 2, 0, 1. Fragment 2 gets only bytes 2000 to 2499,
        // because minOf caps the end at the data size.
        for (i in listOf(2, 0, 1)) {
            ContentVault.escribirFragmentoV3(clave, f, i, datos.copyOfRange(i * 1000, minOf(datos.size, i * 1000 + 1000)))
        }
        assertEquals(datos.size.toLong(), ContentVault.tamanoV3(f))
        assertContentEquals(datos.copyOfRange(1000, 2000), ContentVault.leerFragmentoV3(clave, f, 1))
        assertNull(ContentVault.leerFragmentoV3(CryptoPrimitives.randomBytes(32), f, 1))
        // The two numbers are the bytes dropped from the start and from the end, so the result is
        // bytes 10 to 2479 of the 2500.
        val recortado = ContentVault.leer(clave, f, 10, 20).use { it.readBytes() }
        assertContentEquals(datos.copyOfRange(10, datos.size - 20), recortado)

        // A trimmed read starts at its own fragment, so earlier ones may still be unwritten.
        val aMedias = File(dir, "a medias")
        ContentVault.crearV3(clave, aMedias, trozo = 1000, nFrag = 3)
        ContentVault.escribirFragmentoV3(clave, aMedias, 2, datos.copyOfRange(2000, datos.size))
        // With 1000-byte fragments, offset 2100 falls 100 bytes into fragment 2. The expected
        // output is therefore the last 400 bytes, and only fragment 2 was written.
        assertContentEquals(datos.copyOfRange(2100, datos.size), ContentVault.leer(clave, aMedias, 2100, 0).use { it.readBytes() })
    }

    @Test
    fun `recifrar una carpeta deja cada formato bajo la clave nueva`() {
        val nueva = CryptoPrimitives.randomBytes(32)
        val v1 = File(dir, "v1").apply { writeBytes(ContentVault.wrap(clave, datos)) }
        val v2 = File(dir, "v2")
        ContentVault.escribir(clave, v2, datos.size.toLong(), trozo = 1000).use { it.write(datos) }
        val v3 = File(dir, "v3")
        ContentVault.crearV3(clave, v3, trozo = 2000, nFrag = 2)
        ContentVault.escribirFragmentoV3(clave, v3, 0, datos.copyOfRange(0, 2000))
        ContentVault.escribirFragmentoV3(clave, v3, 1, datos.copyOfRange(2000, datos.size))

        // A single call must handle all three files here, each in its own format, moving them from
        // clave to nueva.
        ContentVault.rewriteDirectory(dir, clave, nueva)

        for (f in listOf(v1, v2)) {
            assertContentEquals(datos, ContentVault.unwrap(nueva, f.readBytes()))
            assertFailsWith<WrongPinException> { ContentVault.unwrap(clave, f.readBytes()) }
        }
        assertContentEquals(datos, ContentVault.leerV3(nueva, v3).use { it.readBytes() })
        assertNull(ContentVault.leerFragmentoV3(clave, v3, 0))

        // The old key no longer opens v3: re-keying from it fails and leaves the content as it was.
        assertFailsWith<WrongPinException> { ContentVault.rewrite(v3, clave, CryptoPrimitives.randomBytes(32)) }
        assertContentEquals(datos, ContentVault.leerV3(nueva, v3).use { it.readBytes() })
    }
}
