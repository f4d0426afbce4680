package es.cynovex.privchat.escritorio.app

import es.cynovex.p2pmsg.comun.SumideroEnMemoria
import kotlin.random.Random

/**
 * MuxerOgg — empaqueta paquetes Opus ya codificados en un stream Ogg lógico, en memoria:
 * cabecera OpusHead + OpusTags + páginas con los paquetes y el granulo acumulado.
 * Se llena desde el hilo del micro y se vacía al parar.
 */
class MuxerOgg(canales: Int = 1, tasaEntrada: Int = 16_000) {
    private val salida = SumideroEnMemoria(1 shl 16)
    private val serie = Random.nextInt()
    private var numeroPagina = 0
    private var granulo = 0L
    private val pendientes = ArrayList<ByteArray>()
    private var segmentosPendientes = 0
    /**
     * Counts audio packets only; the two header pages are not included.
     */
    var paquetes = 0
        private set

    init {
        // The header pages come first with granule 0, and the OpusHead page carries the
        // begin-of-stream flag.
        escribir(listOf(Ogg.opusHead(canales, preSkip = 312, tasaEntrada = tasaEntrada)), 0L, inicio = true, fin = false)
        escribir(listOf(Ogg.opusTags()), 0L, inicio = false, fin = false)
    }

    /** Añade un paquete Opus ya codificado. */
    fun paquete(datos: ByteArray) {
        // ¿cabe el paquete como segmentos en la página pendiente?
        val segmentos = datos.size / 255 + 1
        // A page's lacing table holds at most 255 entries, and a packet of n bytes takes n/255+1
        // of them (a 300-byte packet takes 2).
        if (segmentosPendientes + segmentos > 255) volcar(fin = false)
        pendientes.add(datos)
        segmentosPendientes += segmentos
        // The granule is the running sample total, so each page is stamped with the count after
        // its last packet.
        granulo += LectorOgg.muestrasDePaquete(datos)
        paquetes++
        if (pendientes.size >= 50) volcar(fin = false) // como mucho 50 paquetes por página
    }

    /** Cierra el stream (última página marcada EOS) y devuelve el Ogg completo. */
    fun cerrar(): ByteArray {
        volcar(fin = true)
        return salida.toByteArray()
    }

    private fun volcar(fin: Boolean) {
        // The final call still writes an end-of-stream page when nothing is pending.
        if (pendientes.isEmpty() && !fin) return
        escribir(pendientes.toList(), granulo, inicio = false, fin = fin)
        pendientes.clear()
        segmentosPendientes = 0
    }

    private fun escribir(paquetes: List<ByteArray>, granulo: Long, inicio: Boolean, fin: Boolean) {
        val pagina = Ogg.pagina(paquetes, granulo, serial = serie, secuencia = numeroPagina++, inicio = inicio, fin = fin)
        salida.write(pagina, 0, pagina.size)
    }
}
