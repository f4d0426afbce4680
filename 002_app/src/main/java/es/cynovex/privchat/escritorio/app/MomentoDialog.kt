package es.cynovex.privchat.escritorio.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.agenda_poner_fecha
import es.cynovex.privchat.escritorio.app.recursos.cancel

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

import org.jetbrains.compose.resources.stringResource

/**
 * Diálogo para elegir día y hora (de partida, mañana a las 9:00). Al confirmar da a
 * [cuandoCambia] el momento elegido en segundos Unix de la zona local; cerrarlo queda para quien
 * llama, o para [alCerrar] si se cancela.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MomentoDialog(
    titulo: String,
    cuandoCambia: (Double) -> Unit,
    alCerrar: () -> Unit,
) {
    val manana = remember { LocalDate.now().plusDays(1) }
    val fecha = rememberDatePickerState(
        initialSelectedDateMillis = manana.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    val hora = rememberTimePickerState(initialHour = 9, initialMinute = 0, is24Hour = true)
    AlertDialog(
        onDismissRequest = alCerrar,
        title = { Text(titulo) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                DatePicker(fecha, title = null, headline = null, showModeToggle = false)
                TimeInput(hora)
            }
        },
        confirmButton = {
            val dia = fecha.selectedDateMillis
            TextButton(enabled = dia != null, onClick = {
                // El DatePicker da el día a medianoche UTC; la hora se pone en la zona local.
                val momento = Instant.ofEpochMilli(dia!!).atZone(ZoneOffset.UTC).toLocalDate()
                    .atTime(hora.hour, hora.minute).atZone(ZoneId.systemDefault())
                cuandoCambia(momento.toEpochSecond().toDouble())
            }) { Text(stringResource(Res.string.agenda_poner_fecha)) }
        },
        dismissButton = { TextButton(onClick = alCerrar) { Text(stringResource(Res.string.cancel)) } },
    )
}
