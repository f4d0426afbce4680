package es.cynovex.privchat.agenda

/**
 * Lo que se eligió al fijar una entrada.
 *
 * @property cuando el momento de inicio.
 * @property zona el identificador de zona con el que se fijó el momento, o null.
 */
data class DatosEntrada(
    val tipo: Entrada.Tipo = Entrada.Tipo.CITA,
    val diaEntero: Boolean = false,
    val cuando: Momento? = null,
    val zona: String? = null,
    val duracionMin: Int? = null,
    val regla: Regla? = null,
    /** Por defecto un único aviso, con valor 0. */
    val avisos: List<Int> = listOf(0),
    val etiqueta: Int = 0,
)
