package es.cynovex.privchat.escritorio

import java.util.concurrent.ConcurrentHashMap

/**
 * Valores en CLARO del PC, guardados solo en memoria.
 */
object AjustesEnClaro {

    /**
     * Returns null for a key never written; nothing survives the process.
     */
    fun leer(clave: String): String? = valores[clave]

    fun escribir(clave: String, valor: String) {
        valores[clave] = valor
    }

    private val valores = ConcurrentHashMap<String, String>()
}
