// SUSTITUTO de la tarjeta de sonido (Java Sound) para esta máquina sin sonido: ver ProveedorSonido.java.
package es.cynovex.sustitutos.sonido;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * SUSTITUTO de la tarjeta de sonido: ofrece a Java Sound un único mezclador de mentira,
 * {@link MezcladorSonido}, cuyo micrófono da un tono y cuyos altavoces no suenan. Java Sound lo
 * encuentra por {@code META-INF/services} cuando el jar está en el classpath.
 */
public class ProveedorSonido extends MixerProvider {
    private static final MezcladorSonido MEZCLADOR = new MezcladorSonido();

    /** El único mezclador. */
    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MEZCLADOR.getMixerInfo()};
    }

    /** El mezclador si se pide el nuestro (o cualquiera, con null). */
    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MEZCLADOR.getMixerInfo())) return MEZCLADOR;
        throw new IllegalArgumentException("Mezclador desconocido: " + info);
    }
}
