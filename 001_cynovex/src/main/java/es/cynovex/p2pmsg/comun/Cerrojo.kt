package es.cynovex.p2pmsg.comun

import java.util.concurrent.locks.ReentrantLock

/** Cerrojo reentrante de la librería, implementado sobre `ReentrantLock`. */
class Cerrojo {
    private val lock = ReentrantLock()

    fun tomar() = lock.lock()
    /**
     * Each tomar needs its own soltar. Calling soltar from a thread that does not hold the lock
     * throws IllegalMonitorStateException.
     */
    fun soltar() = lock.unlock()
}
