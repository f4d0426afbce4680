/*
 * Checks MuxerOgg, which wraps packets into an Ogg stream. Packets go in one at a time through
 * paquete, and cerrar returns the whole file. The first test encodes one second of Opus tone and
 * walks the raw pages. The second feeds plain byte arrays to check lacing at 255-byte boundaries.
 * Both read the result back with LectorOgg.
 */
package es.cynovex.privchat.escritorio.app

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class MuxerOggTest {

    @Test
    fun `una nota de voz de un segundo se relee con su duracion y en paginas Ogg validas`() {
        val codificador = OpusEncoder(16_000, 1, OpusApplication.OPUS_APPLICATION_VOIP)
        // 320 samples at 16 kHz are one 20 ms frame of a 440 Hz sine at amplitude 8000.
        val tono = ShortArray(320) { (8_000 * sin(2 * PI * 440 * it / 16_000)).toInt().toShort() }
        val salida = ByteArray(1500)
        val muxer = MuxerOgg()
        // encode returns the number of bytes it wrote into salida, so copyOf keeps only that
        // packet. 50 frames make one second.
        repeat(50) { muxer.paquete(salida.copyOf(codificador.encode(tono, 0, 320, salida, 0, salida.size))) }
        val nota = muxer.cerrar()

        // 50 tramas de 20 ms son 48000 muestras a 48 kHz; el pre-skip quita 312.
        assertEquals((48_000 - 312) * 1000 / 48_000, duracionNotaMs(nota))
        val paquetes = LectorOgg.paquetes(nota)!!
        assertEquals(2 + 50, paquetes.size)
        // The pair read from OpusHead must match the mono encoder and the 312-sample pre-skip.
        assertEquals(1 to 312, LectorOgg.cabecera(paquetes[0]))
        assertEquals("OpusTags", paquetes[1].copyOf(8).decodeToString())

        // Cada página: "OggS", versión 0, banderas de primera/última y el CRC de Ogg.
        val banderas = ArrayList<Int>()
        var pos = 0
        while (pos < nota.size) {
            assertEquals("OggS", nota.copyOfRange(pos, pos + 4).decodeToString())
            assertEquals(0, nota[pos + 4].toInt())
            banderas += nota[pos + 5].toInt()
            val segmentos = nota[pos + 26].toInt() and 0xFF
            // A page is the 27-byte fixed header, then one lacing byte per segment from offset 27,
            // then the segment bodies whose sizes those bytes give.
            val largo = 27 + segmentos + (0 until segmentos).sumOf { nota[pos + 27 + it].toInt() and 0xFF }
            val pagina = nota.copyOfRange(pos, pos + largo)
            // The CRC is stored little-endian in bytes 22 to 25. It is computed over the page with
            // those four bytes zeroed, hence the clearing before crcOgg.
            val guardado = (0 until 4).sumOf { (pagina[22 + it].toLong() and 0xFF) shl (8 * it) }
            for (i in 22 until 26) pagina[i] = 0
            assertEquals(crcOgg(pagina), guardado)
            pos += largo
        }
        // OpusHead (primera), OpusTags, los 50 paquetes y la página final vacía.
        assertEquals(listOf(0x02, 0, 0, 0x04), banderas)
    }

    @Test
    fun `un paquete multiplo de 255 bytes lleva un segmento final de 0 y se relee entero`() {
        val muxer = MuxerOgg()
        // 510 bytes are exactly two 255 lacing values, so the packet needs a trailing 0 segment to
        // mark its end.
        val largo = ByteArray(510) { (it + 1).toByte() }
        muxer.paquete(largo)
        muxer.paquete(byteArrayOf(0x08, 1, 2))
        val paquetes = LectorOgg.paquetes(muxer.cerrar())!!
        assertContentEquals(largo, paquetes[2])
        assertContentEquals(byteArrayOf(0x08, 1, 2), paquetes[3])
    }

    /** CRC-32 de Ogg bit a bit: polinomio 0x04C11DB7, sin reflejar, de valor inicial 0. */
    private fun crcOgg(b: ByteArray): Long {
        var r = 0L
        for (x in b) {
            r = r xor ((x.toLong() and 0xFF) shl 24)
            // Shifts one bit per round and XORs in the polynomial when the top bit was set. The
            // mask keeps r to 32 bits inside the Long.
            repeat(8) { r = if (r and 0x80000000L != 0L) ((r shl 1) xor 0x04C11DB7L) and 0xFFFFFFFFL else (r shl 1) and 0xFFFFFFFFL }
        }
        return r
    }
}
