package es.cynovex.privchat.escritorio

import es.cynovex.p2pmsg.storage.Almacen
import es.cynovex.p2pmsg.storage.AlmacenJdbc
import es.cynovex.p2pmsg.storage.Sellado
import es.cynovex.p2pmsg.transport.MedioCerca
import es.cynovex.p2pmsg.transport.MedioRedLocal
import es.cynovex.privchat.malla.TuboMalla
import es.cynovex.privchat.malla.TuboSerie
import es.cynovex.privchat.malla.TuboTcp

import java.io.File
import java.io.RandomAccessFile
import java.util.Locale

// Escritorio (JVM): sin sellado del dispositivo y sin Bluetooth; la malla
// habla por puerto serie o por TCP.

/** Abre la base cifrada (JDBC). */
fun abrirAlmacenCifrado(ruta: String, passphrase: CharArray): Almacen =
    AlmacenJdbc.abrir(ruta, passphrase)

/**
 * Intenta tomar el cerrojo exclusivo de la carpeta. Devuelve el cerrojo
 * tomado, o null si otra instancia ya tiene esta carpeta — así dos
 * escritorios no abren la MISMA base de datos.
 */
fun tomarCerrojoDeCarpeta(fichero: File): CerrojoDeCarpeta? {
    // Mode "rw" creates the file if missing. The lock lives only while this handle stays open, so
    // the handle travels inside CerrojoDeCarpeta.
    val raf = RandomAccessFile(fichero, "rw")
    val cerrojo = try {
        // tryLock gives null when another process holds the lock. An exception, such as this JVM
        // already holding it, also counts as not taken.
        raf.channel.tryLock()
    } catch (_: Exception) {
        null
    }
    // Close the handle on failure so the descriptor does not leak. Close errors are ignored
    // because null is returned either way.
    if (cerrojo == null) {
        try {
            raf.close()
        } catch (_: Throwable) {
        }
        return null
    }
    return CerrojoDeCarpeta(raf, cerrojo)
}

/** Marca la carpeta para que quede fuera de las copias externas (lee [Rutas.marcarFueraDeCopias]). */
fun marcarFueraDeCopias(dir: File): Boolean = Rutas.marcarFueraDeCopias(dir)

/** La nube que sincroniza la carpeta, o null si no se detecta ninguna. */
fun nubeQueLaSincroniza(dir: File): String? = Rutas.nubeQueLaSincroniza(dir)

/** En el escritorio no hay sellado del dispositivo. */
fun selladoDelDispositivo(): Sellado? = null

/** El escritorio no puede afirmar que la clave viva en hardware. */
fun claveMaestraDelAparatoEnHardware(): Boolean = false

/** Solo la red local. */
fun mediosCercanos(): List<MedioCerca> = listOf(MedioRedLocal())

/** El escritorio no tiene malla por Bluetooth. */
val mallaPorBluetooth: Boolean = false

/**
 * Lista los puertos serie como posibles nodos de malla, en un hilo aparte,
 * y avisa al terminar.
 */
fun buscarNodosMalla(segundos: Int, alVisto: (direccion: String, nombre: String) -> Unit, alFin: () -> Unit) {
    Thread({
        // Ports are listed once. Both callbacks run on this daemon thread, not the caller's.
        for (puerto in TuboSerie.puertos()) {
            alVisto(puerto, "USB $puerto")
        }
        alFin()
    }, "malla-puertos").apply { isDaemon = true }.start()
}

/** Abre por puerto serie si la dirección es un puerto; si no, por TCP a host:puerto (4403 por defecto). */
fun abrirTuboMalla(
    direccion: String,
    alMensaje: (ByteArray) -> Unit,
    alListo: (TuboMalla) -> Unit,
    alCaida: (String) -> Unit,
): TuboMalla? {
    val dir = direccion.trim()
    if (TuboSerie.esPuerto(dir)) {
        val tubo = TuboSerie.abrir(dir, alMensaje) ?: return null
        // alCerrar is set before detectar and alListo, so a close from then on reaches alCaida.
        tubo.alCerrar = { alCaida("puerto $dir cerrado") }
        tubo.detectar()
        alListo(tubo)
        return tubo
    }
    val host = dir.substringBeforeLast(':')
    val puerto = dir.substringAfterLast(':', "").toIntOrNull() ?: 4403
    val tubo = TuboTcp.conectar(host, puerto, alMensaje) ?: return null
    tubo.alCerrar = { alCaida("conexión con $dir cerrada") }
    alListo(tubo)
    return tubo
}

/** El país del locale del sistema, o null si no lo indica. */
fun paisDelSistema(): String? = Locale.getDefault().country.ifBlank { null }
