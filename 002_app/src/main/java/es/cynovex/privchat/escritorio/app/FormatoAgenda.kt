package es.cynovex.privchat.escritorio.app

import androidx.compose.runtime.Composable
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.privchat.agenda.Fecha
import es.cynovex.privchat.agenda.Momento
import es.cynovex.privchat.agenda.ZonasDelSistema
import es.cynovex.privchat.agenda.aLocal
import es.cynovex.privchat.escritorio.app.recursos.*
import org.jetbrains.compose.resources.stringResource

/**
 * Formato de fechas y horas de la agenda para la interfaz: la hora, el día de la semana, el nombre del mes…
 */
object FormatoAgenda {

    /** Una hora del día (minutos desde las 00:00) como "HH:MM", con ceros a la izquierda. */
    fun hora(minutos: Int): String =
        "${(minutos / 60).toString().padStart(2, '0')}:${(minutos % 60).toString().padStart(2, '0')}"

    /** El instante actual como fecha-hora local en la zona del sistema. */
    fun ahora(): Momento = ZonasDelSistema.aLocal(ahoraMs() / 1000)

    /** Hoy: la fecha local de [ahora]. */
    fun hoy(): Fecha = ahora().fecha

    /** El nombre abreviado del día de la semana [dia] (1..7). */
    @Composable
    fun nombreCortoDeDia(dia: Int): String = stringResource(
        when (dia) {
            // Only 1 to 6 are matched; 7 and any value outside 1..7, such as 0 or 8, fall through
            // to the seventh day's name instead of failing.
            1 -> Res.string.agenda_dia_corto_1
            2 -> Res.string.agenda_dia_corto_2
            3 -> Res.string.agenda_dia_corto_3
            4 -> Res.string.agenda_dia_corto_4
            5 -> Res.string.agenda_dia_corto_5
            6 -> Res.string.agenda_dia_corto_6
            else -> Res.string.agenda_dia_corto_7
        },
    )

    /** Solo la inicial del día de la semana [dia] (1..7). */
    @Composable
    fun inicialDeDia(dia: Int): String = stringResource(
        when (dia) {
            // As with the short names, anything other than 1 to 6, including out-of-range values,
            // gives the seventh day's initial.
            1 -> Res.string.agenda_dia_inicial_1
            2 -> Res.string.agenda_dia_inicial_2
            3 -> Res.string.agenda_dia_inicial_3
            4 -> Res.string.agenda_dia_inicial_4
            5 -> Res.string.agenda_dia_inicial_5
            6 -> Res.string.agenda_dia_inicial_6
            else -> Res.string.agenda_dia_inicial_7
        },
    )

    /** El nombre del mes, abreviado o completo. */
    @Composable
    private fun nombreDeMes(mes: Int, corto: Boolean): String = stringResource(
        when (mes) {
            // Values other than 1 to 11, including 0 or 13, fall through to the twelfth month in
            // either form.
            1 -> if (corto) Res.string.agenda_mes_corto_1 else Res.string.agenda_mes_1
            2 -> if (corto) Res.string.agenda_mes_corto_2 else Res.string.agenda_mes_2
            3 -> if (corto) Res.string.agenda_mes_corto_3 else Res.string.agenda_mes_3
            4 -> if (corto) Res.string.agenda_mes_corto_4 else Res.string.agenda_mes_4
            5 -> if (corto) Res.string.agenda_mes_corto_5 else Res.string.agenda_mes_5
            6 -> if (corto) Res.string.agenda_mes_corto_6 else Res.string.agenda_mes_6
            7 -> if (corto) Res.string.agenda_mes_corto_7 else Res.string.agenda_mes_7
            8 -> if (corto) Res.string.agenda_mes_corto_8 else Res.string.agenda_mes_8
            9 -> if (corto) Res.string.agenda_mes_corto_9 else Res.string.agenda_mes_9
            10 -> if (corto) Res.string.agenda_mes_corto_10 else Res.string.agenda_mes_10
            11 -> if (corto) Res.string.agenda_mes_corto_11 else Res.string.agenda_mes_11
            else -> if (corto) Res.string.agenda_mes_corto_12 else Res.string.agenda_mes_12
        },
    )

    /** La fecha corta: día de la semana, día y mes, y además el año si no es el año en curso. */
    @Composable
    fun dia(f: Fecha): String {
        val dia = nombreCortoDeDia(f.diaDeLaSemana())
        val mes = nombreDeMes(f.mes, corto = true)
        // The current year is read from the clock on every call, so a date in the current year
        // drops its year, and the same date shows one once the year changes.
        return if (f.anio == hoy().anio) {
            stringResource(Res.string.agenda_formato_dia, dia, f.dia, mes)
        } else {
            // The arguments go in the same order as in the short format, with the year appended,
            // so both resources must keep their placeholders in that order.
            stringResource(Res.string.agenda_formato_dia_anio, dia, f.dia, mes, f.anio)
        }
    }

    /** La fecha larga; por ahora, la misma que [dia]. */
    @Composable
    fun diaLargo(f: Fecha): String = dia(f)

    /** El nombre completo del mes con el año. */
    @Composable
    fun mes(f: Fecha): String =
        stringResource(Res.string.agenda_formato_mes, nombreDeMes(f.mes, corto = false), f.anio)

    /** El primer día de la semana (1..7) según los recursos; 1 si el valor no es válido. */
    @Composable
    fun primerDiaDeLaSemana(): Int =
        stringResource(Res.string.agenda_primer_dia).toIntOrNull()?.takeIf { it in 1..7 } ?: 1
}
