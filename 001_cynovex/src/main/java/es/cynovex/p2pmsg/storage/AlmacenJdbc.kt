package es.cynovex.p2pmsg.storage

import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import java.sql.Types
import java.util.Properties

/** [Almacen] sobre SQLCipher, por JDBC. Dialecto SQLite de manual, un solo invento: el PRAGMA de la clave. */
class AlmacenJdbc private constructor(private val con: Connection) : Almacen {

    override fun ejecutar(sql: String, args: Array<Any?>) {
        if (args.isEmpty()) {
            con.createStatement().use { it.execute(sql) }
        } else {
            con.prepareStatement(sql).use { ps ->
                enlazar(ps, args)
                ps.executeUpdate()
            }
        }
    }

    override fun consultar(sql: String, args: Array<Any?>): Filas {
        // The statement is not closed here: FilasJdbc owns it and closes it with the results. It
        // is closed here only when binding or executing fails.
        val ps = con.prepareStatement(sql)
        return try {
            enlazar(ps, args)
            FilasJdbc(ps, ps.executeQuery())
        } catch (e: SQLException) {
            // runCatching keeps a failing close from replacing the original SQLException.
            runCatching { ps.close() }
            throw e
        }
    }

    override fun cambiarPassphrase(nueva: CharArray) {
        con.createStatement().use { st ->
            // PRAGMA no admite parámetros: la clave se compone en el SQL, con las comillas escapadas.
            st.execute("PRAGMA rekey = '${nueva.escapar()}'")
            // VACUUM reescribe el fichero entero tras el rekey.
            st.execute("VACUUM")
        }
    }

    override fun cerrar() = con.close()

    private fun enlazar(ps: PreparedStatement, args: Array<Any?>) {
        args.forEachIndexed { i, a ->
            val n = i + 1
            when (a) {
                null -> ps.setNull(n, Types.NULL)
                is String -> ps.setString(n, a)
                is ByteArray -> ps.setBytes(n, a)
                is Int -> ps.setInt(n, a)
                is Long -> ps.setLong(n, a)
                is Boolean -> ps.setInt(n, if (a) 1 else 0) // SQLite no tiene BOOLEAN
                is Double -> ps.setDouble(n, a)
                is Float -> ps.setDouble(n, a.toDouble())
                else -> ps.setString(n, a.toString())
            }
        }
    }

    /** El ResultSet de verdad detrás de [Filas]; al cerrarlo cierra también la sentencia. */
    private class FilasJdbc(
        private val ps: Statement,
        private val rs: ResultSet,
    ) : Filas {

        private var avanzado = false

        override fun siguiente(): Boolean {
            avanzado = true
            return rs.next()
        }

        override fun primera(): Boolean {
            // primera() returns whether there is a first row, and only before any call to
            // siguiente().
            check(!avanzado) { "primera() solo vale antes de avanzar" }
            return siguiente()
        }

        // JDBC cuenta desde 1; [i] desde 0.
        override fun texto(i: Int): String? = rs.getString(i + 1)
        override fun bytes(i: Int): ByteArray? = rs.getBytes(i + 1)
        override fun entero(i: Int) = rs.getInt(i + 1) // 0 si NULL
        override fun largo(i: Int) = rs.getLong(i + 1)
        override fun real(i: Int) = rs.getDouble(i + 1)
        /**
         * JDBC reports NULL only after a getter, so the value is read first and then wasNull is
         * asked.
         */
        override fun esNulo(i: Int) = rs.getObject(i + 1).let { rs.wasNull() }
        override fun columna(nombre: String) = try {
            // Returns a 0-based index, or -1 when the column does not exist.
            rs.findColumn(nombre) - 1
        } catch (e: SQLException) {
            -1
        }
        override fun close() {
            // A failure closing the ResultSet is ignored so the statement still gets closed.
            runCatching { rs.close() }
            ps.close()
        }
    }

    companion object {
        /**
         * Abre la base cifrada y lee el esquema una vez, para que una clave equivocada falle aquí y no en
         * la primera consulta.
         */
        fun abrir(ruta: String, passphrase: CharArray): AlmacenJdbc {
            val props = Properties().apply {
                setProperty("cipher", "sqlcipher")
                // Versión 4 del formato, explícita.
                setProperty("legacy", "4")
                setProperty("key", String(passphrase))
            }
            val con = DriverManager.getConnection("jdbc:sqlite:$ruta", props)
            try {
                con.autoCommit = true
                con.createStatement().use { st ->
                    st.execute("PRAGMA secure_delete = ON") // DELETE machaca, no sólo borra
                    // The key is checked only when a page is read, so this query makes a wrong key
                    // fail at open time.
                    st.executeQuery("SELECT count(*) FROM sqlite_master").use { it.next() } // comprueba la clave
                }
            } catch (e: SQLException) {
                // Closed before rethrowing so a failed open leaves no connection behind.
                runCatching { con.close() }
                throw e
            }
            return AlmacenJdbc(con)
        }

        /** Duplica las comillas simples para meter la clave en un literal SQL. */
        private fun CharArray.escapar(): String = String(this).replace("'", "''")
    }
}
