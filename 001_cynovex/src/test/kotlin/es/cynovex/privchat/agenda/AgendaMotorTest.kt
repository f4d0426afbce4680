package es.cynovex.privchat.agenda

import es.cynovex.p2pmsg.storage.AlmacenJdbc
import es.cynovex.p2pmsg.storage.SecureStorage
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Una nota repetida con aviso: vence, avisa, pasa a la semana siguiente y sigue al aparato de zona. */
class AgendaMotorTest {
    @TempDir lateinit var dir: File

    /** El aparato cambia de zona cuando lo dice la prueba; los desfases son los del sistema. */
    private class ZonasDePrueba(var aparato: String) : Zonas {
        override fun delAparato() = aparato
        override fun desfase(zona: String, instante: Long) = desfaseDeZona(zona, instante)
    }

    private fun instante(zona: String, dia: Int, hora: Int, minuto: Int) =
        ZonedDateTime.of(2026, 3, dia, hora, minuto, 0, 0, ZoneId.of(zona)).toEpochSecond().toDouble()

    @Test
    fun `una cita semanal avisa y sigue al aparato al cambiar de zona`() {
        val storage = SecureStorage(AlmacenJdbc.abrir(File(dir, "privchat.db").absolutePath, "clave".toCharArray()))
        val yo = "yo"
        storage.enqueueMessage("n1", yo, "outgoing", ByteArray(0), "TEXT", "Reunión")
        val zonas = ZonasDePrueba("Europe/Madrid")
        val motor = AgendaMotor(storage, yo, zonas)
        val antes = instante("Europe/Madrid", 1, 12, 0)
        motor.recalcularSiCambioLaZona(antes)

        // Los lunes a las 9:00 de la zona del aparato, con aviso 15 minutos antes; el 2 de marzo es lunes.
        val cita = DatosEntrada(
            cuando = Momento(Fecha(2026, 3, 2), 9 * 60),
            regla = Regla(Regla.Frecuencia.SEMANAL, dias = setOf(1)),
            avisos = listOf(15),
        )
        val puesta = motor.poner("n1", cita, antes)
        assertEquals(instante("Europe/Madrid", 2, 8, 45), puesta.proximo)

        val aviso = motor.vencidos(instante("Europe/Madrid", 2, 8, 46)).single()
        assertEquals(AvisoVencido("n1", yo, "Reunión", true, puesta.proximo!!, Fecha(2026, 3, 2)), aviso)
        assertEquals(instante("Europe/Madrid", 9, 8, 45), motor.entrada("n1")!!.proximo)

        // El aparato viaja a Nueva York (ya en horario de verano el 8 de marzo): la hora de pared se mantiene.
        zonas.aparato = "America/New_York"
        assertTrue(motor.recalcularSiCambioLaZona(instante("Europe/Madrid", 3, 12, 0)))
        assertEquals(instante("America/New_York", 9, 8, 45), motor.entrada("n1")!!.proximo)
        storage.close()
    }
}
