/*
 * Builds a WAV file in memory: a 44-byte little-endian RIFF header followed by the PCM bytes
 * unchanged.
 */
package es.cynovex.privchat.escritorio.app

import es.cynovex.p2pmsg.comun.SumideroEnMemoria

/** Monta un WAV (RIFF) alrededor de PCM crudo: cabecera canónica de 44 bytes. */
fun wavDePcm(pcm: ByteArray, canales: Int, tasa: Int): ByteArray {
    val s = SumideroEnMemoria(44 + pcm.size)
    fun ascii(t: String) = t.forEach { s.write(it.code) }
    fun le32(v: Int) = repeat(4) { s.write((v shr (8 * it)) and 0xFF) }
    fun le16(v: Int) { s.write(v and 0xFF); s.write((v shr 8) and 0xFF) }
    // 36 is the header's 44 bytes minus the 8 taken by "RIFF" and this size field.
    ascii("RIFF"); le32(36 + pcm.size); ascii("WAVE")
    ascii("fmt "); le32(16); le16(1); le16(canales); le32(tasa)
    // Byte rate assumes 16-bit samples, so 48000 Hz stereo gives 192000 bytes per second and 4
    // bytes per frame.
    le32(tasa * canales * 2); le16(canales * 2); le16(16)
    ascii("data"); le32(pcm.size); s.write(pcm, 0, pcm.size)
    return s.toByteArray()
}
