/*
 * Lets devices on the same LAN find each other and connect. One UDP multicast socket is bound to
 * the beacon port and one TCP server listens on a free port. A beacon thread periodically sends
 * each seal, along with the instance id and the TCP port, out of every usable interface. A
 * listener thread parses beacons from other instances and passes each seal to alVer with a
 * deferred connect callback, while the server thread wraps each accepted connection as a channel.
 * The volatile activo flag and the two sockets are shared by the threads, and desactivar closes
 * those sockets to unblock them.
 */
package es.cynovex.p2pmsg.transport

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.net.StandardSocketOptions
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * "Red local", medio de la *fase de cercanía*: una baliza UDP multicast
 * anuncia el sello **y el puerto TCP** donde se atiende; al verlo, el otro
 * extremo puede abrir la conexión TCP.
 *
 * Los equipos de la misma LAN se encuentran por UDP multicast (239.77.42.1).
 *
 * @param incluirBucleLocal incluye la interfaz de loopback en la baliza.
 */
class MedioRedLocal(
    override val nombre: String = "red-local",
    private val grupo: String = GRUPO,
    private val puertoBaliza: Int = PUERTO_BALIZA,
    private val periodoBalizaMs: Long = 2_000,
    private val incluirBucleLocal: Boolean = false,
) : MedioCerca {

    /**
     * A random id for this instance, placed in every beacon so the listener can discard its own
     * packets when multicast loops them back.
     */
    private val instancia = CryptoPrimitives.randomBytes(INSTANCIA_BYTES)

    @Volatile
    private var activo = false
    private var servidor: ServerSocket? = null
    private var baliza: MulticastSocket? = null
    private val hilos = CopyOnWriteArrayList<Thread>()

    // La tarea balizadora vuelve a pedir los anuncios en cada vuelta.
    override fun activar(
        anuncios: () -> List<ByteArray>,
        alVer: (sello: ByteArray, conectar: () -> CanalCerca?) -> Unit,
        alEntrante: (CanalCerca) -> Unit,
    ) {
        // A second call while active is ignored, so the sockets and threads are never duplicated.
        if (activo) return
        val direccionGrupo = InetAddress.getByName(grupo)
        val servidor: ServerSocket
        val baliza: MulticastSocket
        try {
            // Port 0 lets the system choose a free port with a backlog of 8, and the beacon then
            // advertises that port.
            servidor = ServerSocket(0, 8).also { this.servidor = it }
            // The socket is created unbound so that reuseAddress can be set before bind, which
            // lets several sockets on one host share the beacon port.
            baliza = MulticastSocket(null as SocketAddress?).apply {
                reuseAddress = true
                bind(InetSocketAddress(puertoBaliza))
                timeToLive = 1   // la baliza no sale del link local
                // The one-second timeout makes receive return regularly, so the listener loop
                // rechecks activo.
                soTimeout = 1_000
            }.also { this.baliza = it }
        } catch (e: Exception) {
            // A partial setup is undone and the fields are cleared, so a later activar can try
            // again from scratch.
            runCatching { this.servidor?.close() }
            runCatching { this.baliza?.close() }
            this.servidor = null; this.baliza = null
            throw e
        }
        activo = true
        // Holds the names of the interfaces already joined to the group, shared between this first
        // join and every later pass of the beacon thread.
        val unidas = ConcurrentHashMap.newKeySet<String>()
        val interfaces = unirseALasNuevas(unidas, baliza, direccionGrupo)

        Registro.i(TAG, "Red local activa: TCP ${servidor.localPort}, baliza " +
                "$grupo:$puertoBaliza por ${interfaces.size} interfaz(es)")

        hilos += thread(name = "cerca-red-servidor", isDaemon = true) {
            while (activo) {
                // When desactivar closes the server, accept throws and the loop ends.
                val socket = try { servidor.accept() } catch (e: Throwable) { null } ?: break
                try {
                    socket.soTimeout = PLAZO_LECTURA_MS
                    socket.tcpNoDelay = true
                    alEntrante(canalDe(socket, "tcp←" +
                            "${socket.inetAddress.hostAddress}:${socket.port}"))
                } catch (t: Throwable) {
                    // If wrapping the socket or the alEntrante callback fails, the socket is
                    // closed so it does not leak.
                    runCatching { socket.close() }
                }
            }
        }

        hilos += thread(name = "cerca-red-baliza", isDaemon = true) {
            anunciarBaliza(servidor, baliza, direccionGrupo, unidas, periodoBalizaMs, anuncios)
        }

        hilos += thread(name = "cerca-red-oidos", isDaemon = true) {
            // The buffer is larger than a beacon, so a longer datagram is cut to 64 bytes, its
            // length no longer matches, and it is discarded.
            val buffer = ByteArray(64)
            while (activo) {
                val paquete = DatagramPacket(buffer, buffer.size)
                try {
                    baliza.receive(paquete)
                } catch (e: SocketTimeoutException) {
                    continue
                } catch (t: Exception) {
                    if (activo) Registro.w(TAG, "La baliza dejó de escuchar: ${t.message}")
                    break
                }
                // Only packets of the exact beacon size that start with type 1 are accepted.
                if (paquete.length != BALIZA_BYTES || buffer[0] != 1.toByte()) continue
                if (buffer.copyOfRange(1, 9).contentEquals(instancia)) continue  // eco de uno mismo

                // The TCP port is rebuilt big-endian, and masking with 0xFF undoes byte sign
                // extension; for example bytes 0xC3 and 0x50 give 0xC350, which is 50000.
                val puerto = ((buffer[9].toInt() and 0xFF) shl 8) or (buffer[10].toInt() and 0xFF)
                val sello = buffer.copyOfRange(11, 27)
                val origen = paquete.address
                // The seal, address and port are copied out before the buffer is reused, and the
                // connection is only opened if alVer calls conectar.
                alVer(sello) { abrir(origen, puerto) }
            }
        }
    }

    /**
     * Returns null and logs on any failure, so the caller of conectar only has to check for null.
     */
    private fun abrir(origen: InetAddress, puerto: Int): CanalCerca? = try {
        val socket = Socket()
        socket.connect(InetSocketAddress(origen, puerto), PLAZO_CONEXION_MS)
        socket.soTimeout = PLAZO_LECTURA_MS
        socket.tcpNoDelay = true
        canalDe(socket, "tcp→${origen.hostAddress}:$puerto")
    } catch (t: Throwable) {
        Registro.w(TAG, "No se pudo abrir hacia ${origen.hostAddress}:$puerto: ${t.message}")
        null
    }

    /**
     * Closing the channel closes the socket.
     */
    private fun canalDe(socket: Socket, descripcion: String): CanalCerca = CanalFlujos(
        socket.getInputStream(),
        socket.getOutputStream(),
        { socket.close() },
        descripcion,
    )

    /**
     * Interfaces utilizables para la baliza: arriba, soportan multicast, con IPv4
     * y, salvo con incluirBucleLocal, sin loopback.
     */
    private fun interfacesDeRed(): List<NetworkInterface> = runCatching {
        // An error on one interface excludes only that interface, while a failure to list
        // interfaces at all gives an empty list.
        Collections.list(NetworkInterface.getNetworkInterfaces()).filter { iface ->
            runCatching {
                iface.isUp && iface.supportsMulticast() &&
                        (incluirBucleLocal || !iface.isLoopback)
            }.getOrDefault(false)
        }.filter { iface ->
            Collections.list(iface.inetAddresses).any { it is Inet4Address }
        }
    }.getOrElse { emptyList() }

    /**
     * Clearing activo first lets each loop end once its blocking call returns.
     */
    override fun desactivar() {
        if (!activo) return
        activo = false
        runCatching { servidor?.close() }
        runCatching { baliza?.close() }
        // The interrupt wakes the beacon thread from its sleep between passes.
        hilos.forEach(Thread::interrupt)
        hilos.clear()
        Registro.i(TAG, "Red local apagada")
    }

    /**
     * Se mantiene unido al grupo por cada interfaz, incluidas las que aparezcan
     * después (Wi-Fi que sube, etc.). Devuelve las interfaces usables ahora
     * mismo.
     */
    private fun unirseALasNuevas(
        unidas: ConcurrentHashMap.KeySetView<String, Boolean>,
        baliza: MulticastSocket,
        direccionGrupo: InetAddress,
    ): List<NetworkInterface> {
        val interfaces = interfacesDeRed()
        interfaces.forEach { iface ->
            if (!unidas.contains(iface.name)) {
                try {
                    baliza.joinGroup(InetSocketAddress(direccionGrupo, puertoBaliza), iface)
                    unidas.add(iface.name)
                    Registro.i(TAG, "Escuchando la baliza por ${iface.name}")
                } catch (t: Throwable) {
                    Registro.w(TAG, "No se pudo unir al grupo por ${iface.name}: ${t.message}")
                }
            }
        }
        // Interfaces that are no longer listed are dropped from the set, so they are joined again
        // if they come back.
        unidas.retainAll(interfaces.map(NetworkInterface::getName).toSet())  // las que cayeron
        return interfaces
    }

    private fun anunciarBaliza(
        servidor: ServerSocket,
        baliza: MulticastSocket,
        direccionGrupo: InetAddress,
        unidas: ConcurrentHashMap.KeySetView<String, Boolean>,
        periodo: Long,
        anuncios: () -> List<ByteArray>,
    ) {
        while (activo) {
            // Joining is retried on every pass, so interfaces that come up later start receiving
            // and sending beacons.
            val interfaces = runCatching { unirseALasNuevas(unidas, baliza, direccionGrupo) }
                .getOrDefault(emptyList())
            runCatching { anuncios() }.getOrDefault(emptyList()).forEach { sello ->
                if (sello.size != Cerca.SELLO_BYTES) return@forEach
                val datos = ByteArray(BALIZA_BYTES)
                datos[0] = 1
                instancia.copyInto(datos, 1)
                // The port is written high byte first, which is the order the listener reads it
                // in.
                datos[9] = (servidor.localPort shr 8).toByte()
                datos[10] = servidor.localPort.toByte()
                sello.copyInto(datos, 11)
                val paquete = DatagramPacket(datos, datos.size, direccionGrupo, puertoBaliza)
                // Se envía por cada interfaz usable.
                interfaces.forEach { iface ->
                    try {
                        // The outgoing interface is chosen before each send, so a single packet
                        // goes out on every interface in turn.
                        baliza.setOption(StandardSocketOptions.IP_MULTICAST_IF, iface)
                        baliza.send(paquete)
                    } catch (e: Throwable) { /* una interfaz caída no tumba el anuncio */ }
                }
            }
            // An interrupt from desactivar ends the loop.
            try { Thread.sleep(periodo) } catch (e: InterruptedException) { break }
        }
    }

    companion object {
        private const val TAG = "MedioRedLocal"
        const val GRUPO = "239.77.42.1"
        const val PUERTO_BALIZA = 47142
        private const val INSTANCIA_BYTES = 8
        // [tipo 1][instancia 8][puerto TCP 2][sello 16]
        private const val BALIZA_BYTES = 1 + INSTANCIA_BYTES + 2 + Cerca.SELLO_BYTES
        private const val PLAZO_CONEXION_MS = 3_000
        /**
         * Read timeout set on both incoming and outgoing TCP sockets.
         */
        private const val PLAZO_LECTURA_MS = 90_000
    }
}
