package es.cynovex.p2pmsg.transport

/**
 * Interpreta las líneas de puente que usa Tor ("obfs4 <dirección>:<puerto> <huella> cert=...", las
 * mismas que van en torrc y que da bridges.torproject.org) y sabe cuáles son utilizables.
 *
 * Todo vive sobre el TEXTO, sin Android.
 *
 * Los puentes se guardan como UNA LÍNEA POR PUENTE. [normaliza] convierte cualquier pega (varias
 * líneas, varios puentes seguidos en una línea, prefijo "Bridge") a este formato.
 */
object PuentesTexto {

    /** Clave de almacenamiento de los puentes. */
    const val CLAVE = "tor_bridges"

    /**
     * The single "\n" separator gives one bridge per line, which is the stored format that
     * clasifica reads back with lineSequence.
     */
    private const val SALTO = "\n"

    /** Transportes soportados. */
    val SOPORTADOS = setOf("obfs4", "snowflake", "meek_lite", "webtunnel")

    private val NOMBRE_TRANSPORTE = Regex("^[A-Za-z][A-Za-z0-9_-]*$")
    /**
     * Exactly forty hex digits. Such a string can also match NOMBRE_TRANSPORTE, so
     * esNombreTransporte checks against this too.
     */
    private val HUELLA = Regex("^[0-9a-fA-F]{40}$")

    /** Modo según lo guardado y los puentes que vienen de fábrica. */
    enum class Modo {
        /** Sin puentes: conexión directa. */
        DIRECTA,

        /** Los integrados en la app. */
        INCORPORADOS,

        /** Unos puentes propios que ha pegado la persona. */
        PROPIOS,
    }

    /** Qué modo es esto. Función pura. */
    fun modoDe(guardado: String, incorporados: String): Modo = when {
        // Blank saved text always means a direct connection, even when the built-in list is blank
        // as well.
        guardado.isBlank() -> Modo.DIRECTA
        // Only the outer whitespace is trimmed. Any other difference, such as order or inner
        // spacing, gives PROPIOS.
        guardado.trim() == incorporados.trim() -> Modo.INCORPORADOS
        else -> Modo.PROPIOS
    }

    /**
     * Convierte cualquier forma de pegar una lista de puentes en el formato de una línea por puente.
     * Función pura.
     *
     * Acepta esto, mezclado tal cual lo copia cada uno:
     *  - un puente por línea (el formato bueno, no lo altera);
     *  - varios puentes seguidos en una misma línea;
     *  - "Bridge ..." con o sin esa palabra.
     *
     * Separa POR SILUETA de puente, no por espacios ni por líneas, porque en una línea pegada pueden
     * ir dos puentes seguidos.
     */
    fun normaliza(texto: String): String = texto.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        // Lo que empieza por # son comentarios: se dejan en su propia línea, sin partir.
        .flatMap { linea -> if (linea.startsWith("#")) sequenceOf(linea) else separaPegados(linea) }
        .joinToString(SALTO)

    /**
     * Parte una línea (que puede contener varios puentes pegados) en puentes, uno por línea.
     *
     *  - El primer token siempre abre puente; lo que sigue a un "Bridge" suelto se queda con él.
     *  - Un token con `=` (cert=, iat-mode=…) se queda en el puente actual.
     *  - "Bridge" abre puente nuevo.
     *  - Una dirección (termina en `:puerto`) abre puente nuevo, salvo que siga a un nombre de
     *    transporte, que es quien la espera.
     *  - Cualquier otro token abre puente solo si es un nombre de transporte; una huella u otro token
     *    se queda en el puente actual.
     */
    private fun separaPegados(linea: String): Sequence<String> {
        val grupos = mutableListOf<MutableList<String>>()
        for (token in linea.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            val actual = grupos.lastOrNull()
            val abrePuente = when {
                actual == null -> true
                // A lone "Bridge" keeps the next token whatever it is, so "Bridge obfs4 …" is
                // never split after the prefix.
                actual.size == 1 && actual[0].equals("Bridge", true) -> false // "Bridge" + puente
                // Opciones k=v: van con el puente actual.
                token.contains('=') -> false
                token.equals("Bridge", true) -> true                          // "Bridge" abre puente nuevo
                esDireccion(token) -> !esNombreTransporte(actual.last())      // tras un transporte, es su dirección
                else -> esNombreTransporte(token)                             // transporte abre bloque; huella y demás se quedan
            }
            // The non-null assertion holds because a null current group always opens a bridge.
            if (abrePuente) grupos.add(mutableListOf(token)) else actual!!.add(token)
        }
        // Tokens are rejoined with single spaces, so runs of whitespace and tabs collapse.
        return grupos.asSequence().map { it.joinToString(" ") }
    }

    /** Termina en `:puerto`, es decir, es un host. */
    private fun esDireccion(token: String): Boolean = token.substringAfterLast(':', "").toIntOrNull() != null

    /**
     * Tiene forma de nombre de transporte Y NO es una huella: una huella de cuarenta hex también
     * puede empezar por letra, y no debe tomarse por transporte.
     */
    private fun esNombreTransporte(token: String): Boolean =
        NOMBRE_TRANSPORTE.matches(token) && !HUELLA.matches(token)

    /** Lo que hay entre manos, ya clasificado, para avisar a la persona en la pantalla. */
    data class Clasificacion(
        /** Puentes directos (host:puerto fingerprint) ya utilizables tal cual. */
        val directos: Int,

        /** Puentes con transporte soportado. */
        val conTransporte: Int,

        /** Transportes soportados y presentes. */
        val transportes: List<String>,

        /** Transportes presentes que no están en [SOPORTADOS]. */
        val noSoportados: List<String>,

        /** Líneas no utilizables (con un solo campo tras el prefijo). */
        val invalidos: Int,
    ) {
        /** Puentes utilizables de verdad con los que conectar. */
        val utilizables: Int get() = directos + conTransporte
    }

    /**
     * Clasifica una lista de puentes pegada; antes la pasa por [normaliza]. Función pura.
     */
    fun clasifica(lineas: String): Clasificacion {
        // Unsupported-transport lines add to neither utilizables nor invalidos. They only show up
        // in noSoportados.
        var directos = 0
        var conTransporte = 0
        var invalidos = 0
        val transportes = linkedSetOf<String>()
        val noSoportados = linkedSetOf<String>()
        normaliza(lineas).lineSequence().forEach { bruta ->
            val linea = bruta.trim()
            if (linea.isEmpty() || linea.startsWith("#")) return@forEach
            val limpia = linea.removePrefix("Bridge ").removePrefix("bridge ").trim()
            val campos = limpia.split(Regex("\\s+"))
            val primero = campos.firstOrNull().orEmpty()
            when {
                // host:puerto fingerprint  -> puente directo tal cual
                primero.substringAfterLast(':', "").toIntOrNull() != null ->
                    if (campos.size >= 2) directos++ else invalidos++
                // transporte host:puerto … -> con transporte, si está soportado
                primero.isNotEmpty() && campos.size >= 2 -> {
                    if (primero in SOPORTADOS) {
                        conTransporte++
                        transportes.add(primero)
                    } else {
                        noSoportados.add(primero)
                    }
                }
                else -> invalidos++
            }
        }
        // The linked sets keep each transport once, in first-seen order.
        return Clasificacion(directos, conTransporte, transportes.toList(), noSoportados.toList(), invalidos)
    }

    /**
     * Las líneas de los puentes integrados en la app, sin vacías ni comentarios. Función pura.
     */
    fun incorporadosDe(texto: String): String = texto.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .joinToString(SALTO)
}
