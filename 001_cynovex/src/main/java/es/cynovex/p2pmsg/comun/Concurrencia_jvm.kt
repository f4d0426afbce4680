package es.cynovex.p2pmsg.comun

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Contenedores concurrentes y reloj para la JVM: mapas y conjuntos concurrentes, el
 * nanoreloj y el formateo de la hora de un mensaje.
 *
 * [formatearHoraDeMensaje] formatea una marca de tiempo en segundos Unix con la hora
 * local: HH:mm si es de hoy, "d MMM HH:mm" si no.
 */
fun <K, V> mapaConcurrente(): MutableMap<K, V> = ConcurrentHashMap()

/** Conjunto concurrente sobre un `ConcurrentHashMap`. */
fun <T> conjuntoConcurrente(): MutableSet<T> = ConcurrentHashMap.newKeySet()

/** Conjunto con todos sus accesos sincronizados. */
fun <T> conjuntoSincronizado(): MutableSet<T> = Collections.synchronizedSet(HashSet())

/** Reloj monótono de alta resolución, en nanosegundos: compara tiempos, no mide la hora de pared. */
fun ahoraNanos(): Long = System.nanoTime()

// SimpleDateFormat no es thread-safe: los formatos se usan solo bajo RELOJ_LOCK.
private val FORMATO_HOY = SimpleDateFormat("HH:mm", Locale.getDefault())
/**
 * Both formats capture the default locale once, when the file is initialized. A later locale
 * change is not reflected.
 */
private val FORMATO_CON_FECHA = SimpleDateFormat("d MMM HH:mm", Locale.getDefault())
private val RELOJ_LOCK = Any()

/** Hora local del mensaje: HH:mm si es de hoy; si no, d MMM HH:mm. */
fun formatearHoraDeMensaje(segundosUnix: Double): String {
    // Fractional seconds are kept to the millisecond before truncating.
    val instante = Date((segundosUnix * 1000).toLong())
    val ahora = Calendar.getInstance()
    // This is midnight today in the default time zone. Any instant from then on, including future
    // ones, is formatted as HH:mm.
    val hoy = (ahora.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    // The calendar work stays outside the lock, so only the calls to the shared formatters are
    // serialized.
    return synchronized(RELOJ_LOCK) {
        if (instante.time >= hoy.timeInMillis) FORMATO_HOY.format(instante)
        else FORMATO_CON_FECHA.format(instante)
    }
}
