/*
 * Checks FormatoAgenda. A day heading omits the year within the current year and shows it for
 * 2020. A month heading is spelled out. hora turns minutes since midnight into zero-padded HH:MM,
 * so 545 gives 09:05.
 */
package es.cynovex.privchat.escritorio.app

import androidx.compose.ui.renderComposeScene
import es.cynovex.privchat.agenda.Fecha
import kotlin.test.Test
import kotlin.test.assertEquals

class FormatoAgendaTest {

    @Test
    fun `las cabeceras de dia llevan el anio solo fuera del anio en curso`() {
        // Un lunes de marzo de este año y el lunes 2 de marzo de 2020.
        var esteAnio = Fecha(FormatoAgenda.hoy().anio, 3, 1)
        // Walks forward until diaDeLaSemana() is 1, the value the expected lun label goes with.
        while (esteAnio.diaDeLaSemana() != 1) esteAnio = esteAnio.masDias(1)
        val otroAnio = Fecha(2020, 3, 2)
        var textos = emptyList<String>()
        renderComposeScene(8, 8) {
            textos = listOf(FormatoAgenda.dia(esteAnio), FormatoAgenda.dia(otroAnio), FormatoAgenda.mes(otroAnio))
        }
        assertEquals(listOf("lun ${esteAnio.dia} mar", "lun 2 mar 2020", "marzo de 2020"), textos)
        assertEquals("09:05", FormatoAgenda.hora(9 * 60 + 5))
    }
}
