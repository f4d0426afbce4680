// SUSTITUTO de la tarjeta de sonido (Java Sound) para esta máquina sin sonido: ver ProveedorSonido.java.
package es.cynovex.sustitutos.sonido;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Mezclador de mentira: micrófonos ({@link TargetDataLine}) que dan un tono de 440 Hz y clips
 * ({@link Clip}) que suenan en silencio, los dos al ritmo del reloj. PCM con signo de 16 bits,
 * cualquier frecuencia y número de canales.
 */
public class MezcladorSonido implements Mixer {
    private static final Mixer.Info INFO =
            new Mixer.Info("Sonido de prueba", "privchat", "Tono y altavoz mudos, sin dispositivo", "1") {};

    private static final AudioFormat[] FORMATOS = {
        formato(false), formato(true),
    };

    private static final Line.Info MICRO = new DataLine.Info(TargetDataLine.class, FORMATOS, 0, AudioSystem.NOT_SPECIFIED);
    private static final Line.Info CLIP = new DataLine.Info(Clip.class, FORMATOS, 0, AudioSystem.NOT_SPECIFIED);

    private static AudioFormat formato(boolean bigEndian) {
        int n = AudioSystem.NOT_SPECIFIED;
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, n, 16, n, n, n, bigEndian);
    }

    @Override public Mixer.Info getMixerInfo() { return INFO; }
    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {CLIP}; }
    @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[] {MICRO}; }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return info.matches(CLIP) ? new Line.Info[] {CLIP} : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return info.matches(MICRO) ? new Line.Info[] {MICRO} : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        return info.matches(CLIP) || info.matches(MICRO);
    }

    /** Una línea nueva por petición; el formato llega con {@code open}. */
    @Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (info.matches(MICRO)) return new MicrofonoTono(MICRO);
        if (info.matches(CLIP)) return new ClipMudo(CLIP);
        throw new IllegalArgumentException("Línea no soportada: " + info);
    }

    @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
    @Override public Line[] getSourceLines() { return new Line[0]; }
    @Override public Line[] getTargetLines() { return new Line[0]; }
    @Override public void synchronize(Line[] lineas, boolean sincronizadas) { throw new IllegalArgumentException("Sin sincronización"); }
    @Override public void unsynchronize(Line[] lineas) { throw new IllegalArgumentException("Sin sincronización"); }
    @Override public boolean isSynchronizationSupported(Line[] lineas, boolean sincronizadas) { return false; }

    // El mezclador en sí no se abre ni tiene controles.
    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    @Override public void open() {}
    @Override public void close() {}
    @Override public boolean isOpen() { return true; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type tipo) { return false; }
    @Override public Control getControl(Control.Type tipo) { throw new IllegalArgumentException("Sin controles"); }
    @Override public void addLineListener(LineListener oyente) {}
    @Override public void removeLineListener(LineListener oyente) {}
}
