/*
 * Sets or clears a message's reminder on the IO dispatcher and returns any failure as a Result
 * instead of throwing.
 */
package es.cynovex.privchat.escritorio.app

import es.cynovex.privchat.chat.MessageUi
import es.cynovex.privchat.escritorio.ServiciosEscritorio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pone (o quita, con null) el recordatorio del mensaje. */
internal suspend fun ponerRecordatorio(
    servicios: ServiciosEscritorio,
    m: MessageUi,
    cuando: Double?,
): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
    // An engine exception becomes Result.failure, and the caller has to check it.
    runCatching { servicios.engine.setRecordatorio(m.id, cuando) }
}
