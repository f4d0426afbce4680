package es.cynovex.privchat.escritorio

import es.cynovex.p2pmsg.storage.SecureStorage

/**
 * Preferencias del escritorio, guardadas como ajustes en el almacén cifrado.
 * Los fallos al leer o escribir se ignoran.
 */
class Preferencias(private val storage: SecureStorage) {

    enum class Tema {
        SISTEMA,
        CLARO,
        OSCURO;

        fun texto(): String = when (this) {
            SISTEMA -> "sistema"
            CLARO -> "claro"
            OSCURO -> "oscuro"
        }

        companion object {
            /** Nulo o vacío → sistema; cualquier valor desconocido → oscuro. */
            fun de(texto: String?): Tema = when (texto) {
                // Null or empty gives SISTEMA, while an unknown string gives OSCURO. The strings
                // here must match texto(), since they are what is stored.
                null, "" -> SISTEMA
                "sistema" -> SISTEMA
                "claro" -> CLARO
                else -> OSCURO // "oscuro" y cualquier otro valor
            }
        }
    }

    /**
     * A read failure becomes null and so reads as SISTEMA. Write failures are dropped.
     */
    var tema: Tema
        get() = Tema.de(runCatching { storage.getSetting(CLAVE_TEMA) }.getOrNull())
        set(valor) {
            runCatching { storage.setSetting(CLAVE_TEMA, valor.texto()) }
        }

    /** Por defecto encendido: solo "0" lo apaga. */
    var relleno: Boolean
        get() = runCatching { storage.getSetting(CLAVE_RELLENO) }.getOrNull() != "0"
        set(valor) {
            // Unlike bandera, any stored value other than "0", including garbage, reads as on.
            runCatching { storage.setSetting(CLAVE_RELLENO, if (valor) "1" else "0") }
        }

    var bloqueoApp: Boolean
        get() = bandera(CLAVE_BLOQUEO_APP, porDefecto = false)
        set(valor) = poner(CLAVE_BLOQUEO_APP, valor)

    /**
     * Only 15, 60 and 240 are valid. A missing, unparsable or other value reads as 60.
     */
    var enPersonaMinutos: Int
        get() = runCatching { storage.getSetting(CLAVE_EN_PERSONA_MINUTOS) }.getOrNull()
            ?.toIntOrNull()
            ?.takeIf { it in setOf(15, 60, 240) }
            ?: 60
        set(valor) {
            // Other values are ignored without error, e.g. setting 30 keeps whatever was stored.
            if (valor in setOf(15, 60, 240)) {
                runCatching { storage.setSetting(CLAVE_EN_PERSONA_MINUTOS, valor.toString()) }
            }
        }

    /** Avisos de remitente: por defecto APAGADOS. */
    var avisosRemitente: Boolean
        get() = bandera(CLAVE_AVISOS_REMITENTE, porDefecto = false)
        set(valor) = poner(CLAVE_AVISOS_REMITENTE, valor)

    /** Si el aviso lleva el texto del mensaje. Por defecto APAGADO. */
    var avisosTexto: Boolean
        get() = bandera(CLAVE_AVISOS_TEXTO, porDefecto = false)
        set(valor) = poner(CLAVE_AVISOS_TEXTO, valor)

    /** Sonido con la app ABIERTA: por defecto ENCENDIDO. */
    var sonidoDentro: Boolean
        get() = bandera(CLAVE_SONIDO_DENTRO, porDefecto = true)
        set(valor) = poner(CLAVE_SONIDO_DENTRO, valor)

    /** "He visto la presentación". Por defecto APAGADO. */
    var presentacionVista: Boolean
        get() = bandera(CLAVE_PRESENTACION, porDefecto = false)
        set(valor) = poner(CLAVE_PRESENTACION, valor)

    /** "He aceptado las condiciones". Por defecto APAGADO. */
    var condicionesAceptadas: Boolean
        get() = bandera(CLAVE_CONDICIONES, false)
        set(valor) {
            poner(CLAVE_CONDICIONES, valor)
        }

    /**
     * Only exact "1" or "0" count. A missing key, any other string or a read error gives
     * porDefecto.
     */
    private fun bandera(clave: String, porDefecto: Boolean): Boolean =
        when (runCatching { storage.getSetting(clave) }.getOrNull()) {
            "1" -> true
            "0" -> false
            else -> porDefecto
        }

    private fun poner(clave: String, valor: Boolean) {
        runCatching { storage.setSetting(clave, if (valor) "1" else "0") }
    }

    /**
     * These are the stored keys; renaming one loses the saved value.
     */
    private companion object {
        const val CLAVE_TEMA = "escritorio_tema"
        const val CLAVE_RELLENO = "escritorio_relleno"
        const val CLAVE_BLOQUEO_APP = "escritorio_bloqueo_app"
        const val CLAVE_EN_PERSONA_MINUTOS = "escritorio_en_persona_minutos"
        const val CLAVE_AVISOS_REMITENTE = "escritorio_avisos_remitente"
        const val CLAVE_AVISOS_TEXTO = "escritorio_avisos_texto"
        const val CLAVE_SONIDO_DENTRO = "escritorio_sonido_dentro"
        const val CLAVE_PRESENTACION = "escritorio_presentacion_vista"
        const val CLAVE_CONDICIONES = "escritorio_condiciones_aceptadas"
    }
}
