package es.cynovex.privchat.escritorio.app

/** Contacto de demostración: nombre, si está verificado y sus mensajes. */
internal class ContactoDemo(
    val nombre: String,
    val verificado: Boolean,
    val mensajes: List<Pair<Boolean, String>>,
)
