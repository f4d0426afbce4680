package es.cynovex.privchat.malla

/**
 * Tiempo en el aire de LoRa según el preajuste de modulación
 * (SF/ancho/codificación). Fórmula estándar de LoRa:
 *
 *   Tsímbolo = 2^SF / BW
 *   Nsímb_carga = 8 + max( ⌈(8·LoRa − 4·SF + 28 + 16) / (4·(SF − 2·DE))⌉ · (CR+4), 0 )
 *   Tpreámbulo = (nPreámbulo + 4,25) · Tsímbolo      (nPreámbulo=16)
 *   Taire = Tpreámbulo + Nsímb_carga · Tsímbolo
 *   DE = 1 sii Tsímbolo > 16 ms (cadencia baja → optimización de baja tasa)
 */
object TiempoDeAire {

    class Modem(val sf: Int, val anchoKhz: Double, val cr: Int)

    /** Tabla de preajustes (SF/ancho/CR por modo). */
    fun modemDePreajuste(preajuste: Int): Modem = when (preajuste) {
        0 -> Modem(11, 250.0, 1)
        1 -> Modem(12, 125.0, 4)
        2 -> Modem(12, 62.5, 4)
        3 -> Modem(10, 250.0, 1)
        4 -> Modem(9, 250.0, 1)
        5 -> Modem(8, 250.0, 1)
        6 -> Modem(7, 250.0, 1)
        7 -> Modem(11, 125.0, 4)
        8 -> Modem(7, 500.0, 1)
        9 -> Modem(11, 500.0, 1)
        else -> Modem(11, 250.0, 1)
    }

    fun modem(config: Meshtastic.ConfigLora): Modem =
        if (!config.usaPreajuste && config.factorDispersion != 0L)
            Modem(
                config.factorDispersion.toInt(),
                config.anchoKhz.toDouble(),
                maxOf(1, config.tasaCodificacion.toInt() - 4), // denominador 5..8 → CR 1..4
            )
        else modemDePreajuste(config.preajuste)

    /** ms en el aire de una trama de `bytes` bytes en total. */
    fun ms(bytes: Int, m: Modem): Double {
        val tSym = (1 shl m.sf) / m.anchoKhz
        // SF12 at 125 kHz gives 32.768 ms, so DE = 1 and the divisor becomes 4·(12−2).
        val de = if (tSym > 16.0) 1 else 0
        val numerador = 8 * bytes - 4 * m.sf + 28 + 16 // CRC activo, cabecera implícita no
        // Example, preset 0 (SF11, 250 kHz, CR 1) with 30 bytes: tSym 8.192 ms, numerator 240,
        // ⌈240/44⌉ = 6, 6·5 + 8 = 38 symbols; 165.888 + 311.296 ≈ 477.2 ms.
        val simbolosCarga = 8 + maxOf(0, ceil(numerador.toDouble() / (4 * (m.sf - 2 * de))) * (m.cr + 4))
        val preambulo = (16 + 4.25) * tSym
        return preambulo + simbolosCarga * tSym
    }

    /** ms en el aire de UNA trama con carga útil de `carga` bytes (más 20 de sobrecarga). */
    fun msDeTrama(carga: Int, m: Modem): Double = ms(20 + carga, m)

    /**
     * Truncation toward zero plus a bump on any remainder gives the ceiling for negative x too.
     */
    private fun ceil(x: Double): Int = x.toInt().let { if (x > it) it + 1 else it }
}
