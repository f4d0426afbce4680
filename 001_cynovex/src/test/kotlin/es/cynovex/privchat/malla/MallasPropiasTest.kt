/*
 * Creates a private mesh in a slot, assigns a contact to it, removes the mesh and creates another
 * that takes the same slot. The contact must then fall back to channel 0 rather than follow the
 * new mesh.
 */
package es.cynovex.privchat.malla

import es.cynovex.p2pmsg.storage.AlmacenJdbc
import es.cynovex.p2pmsg.storage.SecureStorage
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

/** Las mallas privadas guardadas en ranuras y los contactos asignados a ellas. */
class MallasPropiasTest {
    @TempDir lateinit var dir: File

    @Test
    fun `quitar una malla devuelve al canal 0 a sus contactos aunque otra ocupe luego la ranura`() {
        val storage = SecureStorage(AlmacenJdbc.abrir(File(dir, "privchat.db").absolutePath, "clave".toCharArray()))
        storage.upsertContact("bea", "Bea", null, null)
        val propias = MallasPropias(storage)
        val (indice, _) = checkNotNull(propias.crear("Norte", aparte = false))
        propias.asignar("bea", indice)
        assertEquals(indice, propias.canalAsignado("bea"))

        // quitarConNodo frees the slot, and the next crear is expected to reuse that same index.
        propias.quitarConNodo(indice)
        assertEquals(indice, propias.crear("Sur", aparte = false)?.first)
        assertEquals(0, propias.canalAsignado("bea"))
    }
}
