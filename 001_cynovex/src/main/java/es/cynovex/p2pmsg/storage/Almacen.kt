package es.cynovex.p2pmsg.storage

/**
 * La base de datos local, sin dependencia del motor que la hospeda.
 *
 * @see AlmacenJdbc
 */
interface Almacen {

    /** Ejecuta una sentencia con parámetros posicionales. */
    fun ejecutar(sql: String, args: Array<Any?> = emptyArray())

    /** Consulta un SELECT. El resultado se cierra con él: `use { f -> ... }`. */
    fun consultar(sql: String, args: Array<Any?> = emptyArray()): Filas

    /**
     * Cambia la clave de cifrado (PRAGMA rekey). Tras esto, la base sólo abre con la nueva.
     */
    fun cambiarPassphrase(nueva: CharArray)

    /**
     * Failed opens in ClaveBaseDerivada call this before rethrowing, so the store must be closable
     * even half initialised.
     */
    fun cerrar()
}
