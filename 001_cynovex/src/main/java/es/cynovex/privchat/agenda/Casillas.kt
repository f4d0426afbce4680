package es.cynovex.privchat.agenda

/**
 * Casillas en el texto de un mensaje: una línea que EMPIEZA por `[ ] `
 * (pendiente) o por `[x] ` (hecha, sin distinguir mayúsculas) es una casilla.
 */
object Casillas {

    private const val VACIA = "[ ] "
    /**
     * Matched ignoring case, so `[X] ` also counts as done.
     */
    private const val HECHA = "[x] "

    /** Un cuerpo trae casillas si ALGUNA línea empieza por `[ ] ` o `[x] `. */
    fun tiene(texto: String): Boolean = texto.lineSequence().any { esCasilla(it) }

    /**
     * Una línea del texto. [casilla] indica si la línea es una casilla
     * o texto llano; [hecha] solo importa cuando la hay. [texto] ya
     * viene sin marca.
     */
    data class Linea(val texto: String, val casilla: Boolean, val hecha: Boolean)

    /** Parte el texto en líneas. */
    fun lineas(texto: String): List<Linea> =
        texto.lines().map { l ->
            when {
                l.startsWith(VACIA) -> Linea(l.substring(VACIA.length), casilla = true, hecha = false)
                l.startsWith(HECHA, ignoreCase = true) -> Linea(l.substring(HECHA.length), casilla = true, hecha = true)
                else -> Linea(l, casilla = false, hecha = false)
            }
        }

    /**
     * Alterna la línea [indice]: `[ ] ` ↔ `[x] `. Devuelve el texto completo.
     * Una línea que no es casilla, o un índice fuera de rango, deja el texto como está.
     */
    fun alternar(texto: String, indice: Int): String {
        val ls = texto.lines().toMutableList()
        // A negative or too-large index gives null here and returns the text untouched.
        val l = ls.getOrNull(indice) ?: return texto
        ls[indice] = when {
            // Marking done always writes a lowercase `x`. For example, "a\n[ ] b" with index 1
            // becomes "a\n[x] b".
            l.startsWith(VACIA) -> HECHA + l.substring(VACIA.length)
            l.startsWith(HECHA, ignoreCase = true) -> VACIA + l.substring(HECHA.length)
            else -> return texto
        }
        // Lines split on "\r\n" or "\r" are joined back with "\n" only.
        return ls.joinToString("\n")
    }

    /**
     * Empieza una casilla al final del [borrador]: si no está vacío ni acaba
     * en `\n`, añade uno; después pone `[ ] `.
     */
    fun empezar(borrador: String): String = when {
        borrador.isEmpty() -> VACIA
        borrador.endsWith("\n") -> borrador + VACIA
        else -> borrador + "\n" + VACIA
    }

    /**
     * Must match the tests in `lineas` and `alternar`.
     */
    private fun esCasilla(linea: String): Boolean =
        linea.startsWith(VACIA) || linea.startsWith(HECHA, ignoreCase = true)
}
