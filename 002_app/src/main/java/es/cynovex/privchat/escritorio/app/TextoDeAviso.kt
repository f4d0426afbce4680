package es.cynovex.privchat.escritorio.app

import es.cynovex.privchat.escritorio.ServiciosEscritorio

/**
 * Título y texto de un aviso. El nombre del chat solo sale con el ajuste de remitente, y lo que
 * decía el mensaje solo con el de texto; si no, el título de la app y [porDefecto].
 */
internal fun textoDeAviso(
    servicios: ServiciosEscritorio,
    textos: TextosAviso,
    chatId: String?,
    cuerpo: String?,
    porDefecto: String,
): Pair<String, String> {
    val preferencias = servicios.preferencias
    val estado = servicios.engine.state.value
    val chat = chatId?.takeIf { preferencias.avisosRemitente }?.let { id ->
        estado.contact(id)?.name ?: estado.grupo(id)?.nombre
    }
    val texto = cuerpo?.takeIf { preferencias.avisosTexto && it.isNotBlank() } ?: porDefecto
    return (chat ?: textos.titulo) to texto
}
