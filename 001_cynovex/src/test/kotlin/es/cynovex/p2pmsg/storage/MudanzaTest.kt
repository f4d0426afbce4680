/*
 * Round-trips a profile folder through Mudanza. escribir takes a phrase and a manifest of names
 * and lengths, and pulls each entry's bytes from the supplied input factory. Lector takes the
 * stream and the phrase and exposes the manifest. extraer then writes each entry through an output
 * factory. The test checks the 8-byte header check, byte-for-byte contents, a wrong phrase failing
 * in the constructor and a truncated stream failing as MudanzaInvalida.
 */
package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Exportar una carpeta de perfil a un `.pcmv` e importarla en otra. */
class MudanzaTest {
    @TempDir lateinit var dir: File

    private val frase = "frase de la mudanza".toCharArray()

    @Test
    fun `una carpeta exportada se importa igual y otra frase no la abre`() {
        val origen = File(dir, "origen").apply { mkdirs() }
        // Uno de más de un trozo, para cruzar registros, y uno vacío.
        File(origen, "privchat.db").writeBytes(CryptoPrimitives.randomBytes(Mudanza.TROZO + 1234))
        File(origen, "identity.bin").writeBytes("identidad".encodeToByteArray())
        File(origen, "vacio").writeBytes(ByteArray(0))
        // listFiles gives no fixed order, so sorting by name makes the manifest's entry list the
        // same on every run.
        val ficheros = origen.listFiles()!!.sortedBy { it.name }
        // Each Entrada records a file's name and its length, read after the three files were
        // written, including one of zero bytes.
        val manifiesto = Mudanza.Manifiesto(
            "2.2", 1_700_000_000, "abcd", conMensajes = true,
            ficheros.map { Mudanza.Entrada(it.name, it.length()) },
        )

        val pcmv = ByteArrayOutputStream()
        // escribir reads every entry only through this lambda, opening each file by the name the
        // manifest gives.
        Mudanza.escribir(pcmv, frase, manifiesto, memoriaKib = 8 * 1024, iteraciones = 1) {
            File(origen, it).inputStream()
        }
        val bytes = pcmv.toByteArray()
        assertTrue(Mudanza.esFicheroDeMudanza(bytes.copyOf(8)))

        val destino = File(dir, "destino").apply { mkdirs() }
        val lector = Mudanza.Lector(ByteArrayInputStream(bytes), frase)
        assertEquals(manifiesto, lector.manifiesto)
        lector.extraer { File(destino, it).outputStream() }
        for (f in ficheros) assertContentEquals(f.readBytes(), File(destino, f.name).readBytes())

        assertFailsWith<Mudanza.FraseIncorrecta> {
            Mudanza.Lector(ByteArrayInputStream(bytes), "otra frase distinta".toCharArray())
        }
        // Cortado a mitad: se nota al extraer.
        assertFailsWith<Mudanza.MudanzaInvalida> {
            // With the right phrase but 100 bytes cut off, the expected error is MudanzaInvalida
            // rather than FraseIncorrecta.
            Mudanza.Lector(ByteArrayInputStream(bytes.copyOf(bytes.size - 100)), frase)
                .extraer { File(dir, "x-$it").outputStream() }
        }
    }
}
