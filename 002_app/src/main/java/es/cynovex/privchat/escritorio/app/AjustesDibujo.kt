package es.cynovex.privchat.escritorio.app

import es.cynovex.privchat.escritorio.Dibujo

/**
 * Accesor de pantalla para la Configuración: traduce el motivo de [Dibujo] a [MotivoDibujo] y
 * expone las acciones para pedir la vía de dibujo. La lógica vive en [Dibujo]; aquí se traduce y
 * se delega.
 */
object AjustesDibujo {

    /** Hay carpeta de configuración → se puede recordar la vía pedida. */
    val disponible: Boolean get() = Dibujo.carpeta != null

    /** Motivo normalizado de la vía de dibujo actual. */
    val motivo: MotivoDibujo
        get() = when (Dibujo.motivo) {
            // Only these three motives map one to one. Every other Dibujo.Motivo value is reported
            // as ACELERADO, so a new motive must be added here to be shown apart.
            Dibujo.Motivo.DE_FUERA -> MotivoDibujo.DE_FUERA
            Dibujo.Motivo.PEDIDO -> MotivoDibujo.PEDIDO
            Dibujo.Motivo.MAQUINA_VIRTUAL -> MotivoDibujo.MAQUINA_VIRTUAL
            else -> MotivoDibujo.ACELERADO
        }

    /** Se pidió con el ajuste sin reiniciar (aún no hay software). */
    fun pedido(): Boolean = Dibujo.carpeta?.let(Dibujo::pedido) ?: false

    /** Recuerda la vía pedida en la carpeta de configuración. */
    fun pedir(software: Boolean) { Dibujo.carpeta?.let { Dibujo.pedir(it, software) } }
}
