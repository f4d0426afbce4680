/*
 * Runs a coroutine loop that waits a random interval, then asks the engine to send a dummy message
 * to a random contact and counts sends it reports as done. A call to start is ignored while the
 * loop runs, and stop cancels it so that a later start can launch a new one.
 */
package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DummyTrafficScheduler(
    private val engine: ChatEngine,
    private val minIntervalMillis: Long = 20_000L,
    private val maxIntervalMillis: Long = 90_000L
) {
    private var job: Job? = null

    /**
     * Only the loop writes this field. Volatile lets other threads read the latest count.
     */
    @Volatile
    var sentCount: Int = 0
        private set

    fun start(scope: CoroutineScope) {
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                // With the defaults, the wait is 20_000 plus randomInt(70_001) milliseconds.
                delay(minIntervalMillis + CryptoPrimitives.randomInt((maxIntervalMillis - minIntervalMillis + 1).toInt()))
                try {
                    // A failed send is logged and the loop keeps running.
                    if (engine.sendDummyToRandomContact()) sentCount++
                } catch (e: Exception) {
                    Registro.w("DummyTraffic", "Fallo enviando relleno", e)
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
