// SUSTITUTO de la tarjeta de sonido (Java Sound) para esta máquina sin sonido: ver ProveedorSonido.java.
package es.cynovex.sustitutos.sonido;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Line;
import javax.sound.sampled.TargetDataLine;

/**
 * Micrófono de mentira: mientras corre «capta» un tono de 440 Hz, al ritmo del reloj; {@code read}
 * espera a que haya tantos marcos como se piden, como un micrófono real. Lo que nadie lee en un
 * búfer entero se pierde.
 */
class MicrofonoTono extends LineaReloj implements TargetDataLine {
    private static final double TONO = 440;
    private int buferMarcos;
    /** Marcos ya entregados. */
    private long leidos;

    MicrofonoTono(Line.Info info) {
        super(info);
    }

    @Override
    public void open(AudioFormat f, int bytes) {
        if (!abrir(f)) return;
        synchronized (this) {
            // Medio segundo si no se pide un tamaño.
            buferMarcos = bytes > 0 ? Math.max(1, bytes / f.getFrameSize()) : (int) (f.getFrameRate() / 2);
            leidos = 0;
        }
    }

    @Override
    public void open(AudioFormat f) {
        open(f, 0);
    }

    @Override
    public void open() {
        open(new AudioFormat(16000f, 16, 1, true, false));
    }

    /** Marcos esperando a ser leídos; los que no caben en el búfer se descartan. */
    private long pendientes() {
        long hay = reloj() - leidos;
        if (hay > buferMarcos) {
            leidos += hay - buferMarcos;
            hay = buferMarcos;
        }
        return hay;
    }

    @Override
    public synchronized int read(byte[] b, int desde, int bytes) {
        if (!abierta) return 0;
        int tam = formato.getFrameSize();
        int marcos = bytes / tam;
        try {
            // Espera a los marcos pedidos; parar o cerrar la línea acaba la espera con lo que haya.
            while (abierta && corriendo && pendientes() < marcos) {
                long faltan = marcos - pendientes();
                wait(Math.max(1, (long) (faltan * 1000 / formato.getFrameRate())));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!abierta) return 0;
        int n = (int) Math.min(marcos, pendientes());
        boolean grande = formato.isBigEndian();
        int canales = formato.getChannels();
        for (int i = 0; i < n; i++) {
            long t = leidos + i;
            short s = (short) (8000 * Math.sin(2 * Math.PI * TONO * t / formato.getFrameRate()));
            for (int c = 0; c < canales; c++) {
                int p = desde + i * tam + c * 2;
                b[p + (grande ? 1 : 0)] = (byte) s;
                b[p + (grande ? 0 : 1)] = (byte) (s >> 8);
            }
        }
        leidos += n;
        return n * tam;
    }

    @Override public synchronized int available() { return abierta ? (int) pendientes() * formato.getFrameSize() : 0; }
    @Override public synchronized int getBufferSize() { return abierta ? buferMarcos * formato.getFrameSize() : 0; }
    @Override public synchronized void flush() { leidos = reloj(); }
    @Override public void drain() {}
}
