/*
 * Creates a database with one key and writes a row whose text holds a comma and single quotes. It
 * checks that the file lacks the plain SQLite header, and that another key fails with an
 * SQLException that ClaveBaseDerivada recognises. After cambiarPassphrase, only the new key opens
 * the database.
 */
package es.cynovex.p2pmsg.storage

import java.io.File
import java.sql.SQLException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** La base cifrada: abre con su clave, no con otra, y el cambio de clave la recifra. */
class AlmacenJdbcTest {
    @TempDir lateinit var dir: File

    @Test
    fun `la base cifrada solo abre con su clave`() {
        val ruta = File(dir, "privchat.db").absolutePath
        val clave = "clave-de-la-base".toCharArray()
        AlmacenJdbc.abrir(ruta, clave).apply {
            ejecutar("CREATE TABLE notas (id INTEGER PRIMARY KEY, texto TEXT)")
            ejecutar("INSERT INTO notas (texto) VALUES (?)", arrayOf("hola, 'mundo'"))
            cerrar()
        }
        // Un SQLite en claro empieza por "SQLite format 3".
        assertFalse(File(ruta).readBytes().decodeToString(0, 15) == "SQLite format 3")

        val error = assertFailsWith<SQLException> { AlmacenJdbc.abrir(ruta, "otra".toCharArray()) }
        assertTrue(ClaveBaseDerivada.esClaveQueNoAbre(error))

        AlmacenJdbc.abrir(ruta, clave).apply {
            consultar("SELECT texto FROM notas").use {
                assertTrue(it.primera())
                assertEquals("hola, 'mundo'", it.texto(0))
            }
            // The new passphrase contains single quotes. Opening later with that exact text shows
            // the key change took effect.
            cambiarPassphrase("nueva clave con 'comillas'".toCharArray())
            cerrar()
        }
        assertFailsWith<SQLException> { AlmacenJdbc.abrir(ruta, clave) }
        AlmacenJdbc.abrir(ruta, "nueva clave con 'comillas'".toCharArray()).cerrar()
    }
}
