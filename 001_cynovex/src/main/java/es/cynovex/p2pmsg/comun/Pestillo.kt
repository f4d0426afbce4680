/*
 * Wraps a CountDownLatch: abrir counts down, and esperar waits up to ms milliseconds, returning
 * false if zero was not reached.
 */
package es.cynovex.p2pmsg.comun

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Pestillo primitivo de cuenta regresiva. */
class Pestillo(cuenta: Int) {
    private val latch = CountDownLatch(cuenta)

    fun abrir() = latch.countDown()

    fun esperar(ms: Long): Boolean = latch.await(ms, TimeUnit.MILLISECONDS)
}
