package es.cynovex.p2pmsg

import es.cynovex.p2pmsg.comun.escribirEnConsolaDeErrores

/**
 * Sumidero por defecto: por debajo del mínimo no escribe ni construye nada.
 * Cada mensaje sale como una línea en la consola de errores de la plataforma,
 * con la letra del nivel, el tag, el mensaje y, si lo hay, el tipo y el mensaje
 * del error.
 */
class SumideroConsola(private val minimo: Registro.Nivel) : Registro.Sumidero {
    override fun escribir(nivel: Registro.Nivel, tag: String, mensaje: String, error: Throwable?) {
        // Compared by ordinal, so with a minimum of AVISO the DEPURACION and INFO messages are
        // dropped before any string is built.
        if (nivel.ordinal < minimo.ordinal) return
        val letra = when (nivel) {
            Registro.Nivel.DEPURACION -> "D"
            Registro.Nivel.INFO -> "I"
            Registro.Nivel.AVISO -> "W"
            Registro.Nivel.ERROR -> "E"
        }
        val linea = StringBuilder().append(letra).append(' ').append(tag).append(": ").append(mensaje)
        // simpleName is null for anonymous classes, hence the "Throwable" fallback. A null error
        // message adds no ": " part.
        if (error != null) linea.append(" (").append(error::class.simpleName ?: "Throwable")
            .apply { error.message?.let { append(": ").append(it) } }.append(')')
        escribirEnConsolaDeErrores(linea.toString())
    }
}
