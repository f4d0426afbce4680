package es.cynovex.privchat.escritorio

import java.io.File

/** Que puede salir mal al abrir o al crear el almacen.
 *
 *  Cada uno lleva su texto, que es lo que se enseña. */
sealed class ErrorDeAlmacen(mensaje: String) : Exception(mensaje) {

    /** La frase es mas corta que el minimo. */
    class FraseCorta(val minimo: Int) :
        ErrorDeAlmacen("La frase necesita al menos $minimo caracteres")

    /** La frase no abre el almacen. */
    class FraseIncorrecta : ErrorDeAlmacen("La frase no abre este almacen")

    /** Se le dio abrir a una carpeta donde no hay almacen. */
    class NoHayAlmacen(val dir: File) :
        ErrorDeAlmacen("No hay un almacen en $dir")

    /** Se le dio crear donde ya hay uno. */
    class YaHayAlmacen(val dir: File) :
        ErrorDeAlmacen("Ya hay un almacen en $dir")

    /** Alguien quiso dos ventanas sobre el mismo almacen. */
    class YaAbiertoEnOtraVentana(val dir: File) :
        ErrorDeAlmacen("PrivChat ya esta abierto con estos datos")

    /** El sello abre pero la base no es suya. */
    class BaseConOtraClave : ErrorDeAlmacen("El sello abre, pero la base no es de este almacen")

    /** El almacen no se puede abrir; el texto lleva el mensaje de la causa. */
    class AlmacenDanado(causa: Throwable) :
        ErrorDeAlmacen("El almacen no se puede abrir: ${causa.message}")

    /**
     * Different from PinIncorrecto: this one means no PIN was given at all, not that the PIN was
     * wrong. Each case has its own text.
     */
    class HaceFaltaPin : ErrorDeAlmacen("Hace falta el PIN para abrir este almacen")

    /** El PIN escrito no abre el almacen. */
    class PinIncorrecto : ErrorDeAlmacen("El PIN no abre este almacen")
}
