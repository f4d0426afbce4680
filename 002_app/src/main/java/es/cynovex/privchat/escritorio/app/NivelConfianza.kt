/*
 * Pairs each of three trust levels with two string resources, a short label and a longer
 * explanation.
 */
package es.cynovex.privchat.escritorio.app

import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.confianza_invitacion
import es.cynovex.privchat.escritorio.app.recursos.confianza_invitacion_expl
import es.cynovex.privchat.escritorio.app.recursos.confianza_presentado
import es.cynovex.privchat.escritorio.app.recursos.confianza_presentado_expl
import es.cynovex.privchat.escritorio.app.recursos.confianza_verificado
import es.cynovex.privchat.escritorio.app.recursos.confianza_verificado_expl
import org.jetbrains.compose.resources.StringResource

/**
 * Nivel de confianza en la identidad de un contacto, de menor a mayor:
 * presentado, invitación, verificado.
 */
enum class NivelConfianza(
    val etiqueta: StringResource,
    val explicacion: StringResource,
) {
    /**
     * Declared first, so its ordinal is 0 and enum comparisons rank it below the other two levels.
     */
    PRESENTADO(Res.string.confianza_presentado, Res.string.confianza_presentado_expl),
    /**
     * Ordinal 1, the middle level.
     */
    INVITACION(Res.string.confianza_invitacion, Res.string.confianza_invitacion_expl),
    /**
     * Ordinal 2, the highest; moving entries would change ordinals and every comparison based on
     * them.
     */
    VERIFICADO(Res.string.confianza_verificado, Res.string.confianza_verificado_expl),
}
