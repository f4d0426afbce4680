// SUSTITUTO de la tarjeta de sonido (Java Sound) para esta máquina sin sonido: ver ProveedorSonido.java.
package es.cynovex.sustitutos.sonido;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Lo común de las líneas de mentira: abrir, cerrar, arrancar y parar, con los avisos
 * ({@link LineEvent}) de una línea real, y un reloj que cuenta los marcos que pasan mientras la
 * línea corre, al ritmo de su formato. Sin controles.
 */
abstract class LineaReloj implements DataLine {
    private final Line.Info info;
    private final List<LineListener> oyentes = new CopyOnWriteArrayList<>();

    /** El formato con que se abrió (null si cerrada). */
    protected AudioFormat formato;
    protected boolean abierta;
    protected boolean corriendo;
    /** Marcos contados hasta el último arranque, y el instante de ese arranque. */
    private long base;
    private long desde;

    LineaReloj(Line.Info info) {
        this.info = info;
    }

    /** Marcos que lleva el reloj. */
    protected synchronized long reloj() {
        if (!corriendo) return base;
        return base + (long) ((System.nanoTime() - desde) / 1e9 * formato.getFrameRate());
    }

    /** Pone el reloj en [marcos], corra o no. */
    protected synchronized void ponerReloj(long marcos) {
        base = marcos;
        desde = System.nanoTime();
    }

    /** Abre con [f]; false si ya estaba abierta. */
    protected boolean abrir(AudioFormat f) {
        synchronized (this) {
            if (abierta) return false;
            if (f.getFrameRate() <= 0 || f.getFrameSize() <= 0) throw new IllegalArgumentException("Formato sin ritmo: " + f);
            formato = f;
            abierta = true;
            ponerReloj(0);
        }
        avisar(LineEvent.Type.OPEN);
        return true;
    }

    @Override
    public void start() {
        synchronized (this) {
            if (!abierta || corriendo) return;
            desde = System.nanoTime();
            corriendo = true;
            notifyAll();
        }
        avisar(LineEvent.Type.START);
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (!corriendo) return;
            base = reloj();
            corriendo = false;
            notifyAll();
        }
        avisar(LineEvent.Type.STOP);
    }

    @Override
    public void close() {
        stop();
        synchronized (this) {
            if (!abierta) return;
            abierta = false;
            notifyAll();
        }
        avisar(LineEvent.Type.CLOSE);
    }

    /** Avisa a los oyentes fuera del cerrojo: un oyente puede cerrar la línea. */
    protected void avisar(LineEvent.Type tipo) {
        LineEvent e = new LineEvent(this, tipo, getLongFramePosition());
        for (LineListener o : oyentes) o.update(e);
    }

    @Override public synchronized boolean isOpen() { return abierta; }
    @Override public synchronized boolean isRunning() { return corriendo; }
    @Override public boolean isActive() { return isRunning(); }
    @Override public synchronized AudioFormat getFormat() { return formato; }
    @Override public long getLongFramePosition() { return reloj(); }
    @Override public int getFramePosition() { return (int) getLongFramePosition(); }

    @Override
    public synchronized long getMicrosecondPosition() {
        return formato == null ? 0 : (long) (getLongFramePosition() * 1e6 / formato.getFrameRate());
    }

    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    @Override public Line.Info getLineInfo() { return info; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type tipo) { return false; }
    @Override public Control getControl(Control.Type tipo) { throw new IllegalArgumentException("Sin controles"); }
    @Override public void addLineListener(LineListener oyente) { oyentes.add(oyente); }
    @Override public void removeLineListener(LineListener oyente) { oyentes.remove(oyente); }
}
