// SUSTITUTO de la tarjeta de sonido (Java Sound) para esta máquina sin sonido: ver ProveedorSonido.java.
package es.cynovex.sustitutos.sonido;

import java.io.IOException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

/**
 * Clip de mentira: guarda el audio y «suena» en silencio, al ritmo del reloj. Su posición avanza
 * como la de uno real y al llegar al final se para solo (con su aviso STOP). {@code loop} suena una
 * vez, sin repetir.
 */
class ClipMudo extends LineaReloj implements Clip {
    private long marcos;
    private int bytes;
    /** Vueltas de arranque: el vigilante de una vuelta vieja no para la nueva. */
    private int vuelta;

    ClipMudo(Line.Info info) {
        super(info);
    }

    @Override
    public void open(AudioFormat f, byte[] datos, int desde, int largo) {
        if (!abrir(f)) throw new IllegalStateException("El clip ya está abierto");
        synchronized (this) {
            bytes = largo;
            marcos = largo / f.getFrameSize();
        }
    }

    @Override
    public void open(AudioInputStream entrada) throws IOException {
        byte[] datos = entrada.readAllBytes();
        open(entrada.getFormat(), datos, 0, datos.length);
    }

    @Override
    public void open() {
        throw new IllegalArgumentException("Un clip se abre con su audio");
    }

    @Override
    protected synchronized long reloj() {
        return Math.min(super.reloj(), marcos);
    }

    @Override
    public void start() {
        final int esta;
        synchronized (this) {
            if (!abierta || corriendo) return;
            esta = ++vuelta;
        }
        super.start();
        Thread vigilante = new Thread(() -> vigilar(esta), "sonido-de-prueba");
        vigilante.setDaemon(true);
        vigilante.start();
    }

    /** Para el clip cuando su posición llega al final, si sigue en la misma vuelta. */
    private void vigilar(int esta) {
        synchronized (this) {
            try {
                while (corriendo && vuelta == esta && reloj() < marcos) {
                    wait(Math.max(1, (long) ((marcos - reloj()) * 1000 / formato.getFrameRate())));
                }
            } catch (InterruptedException e) {
                return;
            }
            if (!corriendo || vuelta != esta) return;
        }
        stop();
    }

    @Override
    public void loop(int veces) {
        start();
    }

    @Override
    public synchronized void setFramePosition(int marco) {
        ponerReloj(Math.max(0, Math.min(marco, marcos)));
        notifyAll();
    }

    @Override
    public synchronized void setMicrosecondPosition(long micros) {
        setFramePosition((int) (micros * formato.getFrameRate() / 1e6));
    }

    @Override public void setLoopPoints(int inicio, int fin) {}
    @Override public synchronized int getFrameLength() { return abierta ? (int) marcos : AudioSystem.NOT_SPECIFIED; }

    @Override
    public synchronized long getMicrosecondLength() {
        return abierta ? (long) (marcos * 1e6 / formato.getFrameRate()) : AudioSystem.NOT_SPECIFIED;
    }

    @Override public synchronized int getBufferSize() { return bytes; }
    @Override public int available() { return 0; }
    @Override public void flush() {}

    @Override
    public synchronized void drain() {
        try {
            while (corriendo) wait(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
