package es.cynovex.privchat.escritorio

import es.cynovex.p2pmsg.crypto.CryptoPrimitives

/** La frase que da acceso a este equipo, en formato propio: palabras de una
 *  lista corta, sacadas al azar.
 *
 *  Trece palabras salen por 13 x 7 = 91 bits.
 */
object Frase {

    /** El minimo de caracteres de una frase. */
    const val MINIMO_CARACTERES = 20

    /** Trece son las que se proponen. */
    const val PALABRAS_PROPUESTAS = 13

    /** 13 x 7 = 91 bits de la frase propuesta. */
    const val BITS = 91

    /** 128 palabras cortas. */
    val LISTA: List<String> = listOf(
        "abeja", "abril", "acero", "agua", "ala", "alba", "alto", "ambar",
        "ancla", "arbol", "arena", "arroz", "avena", "azul", "bahia", "balsa",
        "banco", "barro", "bosque", "brisa", "bruma", "buho", "cable", "cabra",
        "calle", "campo", "canto", "carbon", "cielo", "cima", "cobre", "cocina",
        "coral", "corcho", "cresta", "cuerda", "dedal", "delta", "duna", "eco",
        "estufa", "faro", "fibra", "fiebre", "flauta", "flecha", "flor", "fresa",
        "fuego", "fuente", "galeon", "ganso", "grano", "granja", "grieta", "gruta",
        "hacha", "harina", "helecho", "hielo", "hierro", "higo", "hilo", "hongo",
        "horno", "huerto", "humo", "isla", "jabon", "jarra", "junco", "labio",
        "lago", "lampara", "lanza", "lapiz", "lava", "leche", "lente", "libro",
        "lima", "limon", "linea", "lino", "loma", "luna", "madera", "maiz",
        "malla", "manto", "mapa", "marea", "menta", "mesa", "miel", "mimbre",
        "monte", "musgo", "nido", "niebla", "nieve", "nogal", "norte", "nube",
        "nuez", "olmo", "orilla", "oro", "pala", "palma", "papel", "pared",
        "pasto", "perla", "pino", "piedra", "pluma", "polvo", "puente", "puerto",
        "rama", "remo", "rio", "roble", "rocio", "rueda", "sal", "salvia"
    )

    init {
        // The 7-bit index in proponer covers exactly 0..127, so the list must have 128 entries.
        // Repeated words would give less than 7 bits per word.
        require(LISTA.size == 128) { "La lista tiene que ser de 128 palabras, no ${LISTA.size}" }
        require(LISTA.toSet().size == LISTA.size) { "Hay palabras repetidas en la lista" }
    }

    /** La propuesta: palabras sacadas con azar criptografico. */
    fun proponer(palabras: Int = PALABRAS_PROPUESTAS): String {
        // One random byte per word, with the top bit dropped. The shortest words have 3 letters,
        // so 13 words plus 12 spaces make at least 51 characters, above MINIMO_CARACTERES.
        val bytes = CryptoPrimitives.randomBytes(palabras)
        // 7 bits: los siete de abajo, sin sesgar el indice con un modulo.
        return (0 until palabras).joinToString(" ") { LISTA[bytes[it].toInt() and 0x7F] }
    }

    /**
     * This only holds for phrases from proponer: 13 words give 91, the same as BITS.
     */
    fun bitsDe(palabras: Int): Int = palabras * 7

    /** Solo cuenta caracteres. */
    fun suficiente(frase: CharArray): Boolean = frase.size >= MINIMO_CARACTERES
}
