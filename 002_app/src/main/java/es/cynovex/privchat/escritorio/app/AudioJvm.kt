package es.cynovex.privchat.escritorio.app

import javax.sound.sampled.AudioFormat

private const val TAG = "AudioJvm"

/**
 * This is signed 16-bit little-endian mono at 16 kHz, so each sample takes two bytes.
 */
internal val FORMATO_MICRO = AudioFormat(/* sampleRate = */ 16000f, /* sampleSizeInBits = */ 16,
    /* channels = */ 1, /* signed = */ true, /* bigEndian = */ false)

/** Una trama del micrófono = 320 muestras = 640 bytes = 20 ms. */
internal const val MUESTRAS_TRAMA = 320
