/*
 * Lists the kinds of thing a report can target, each paired with the Compose string resource that
 * supplies its display name.
 */
package es.cynovex.privchat.escritorio.app

import es.cynovex.privchat.escritorio.app.recursos.Res
import es.cynovex.privchat.escritorio.app.recursos.denuncia_tipo_canal
import es.cynovex.privchat.escritorio.app.recursos.denuncia_tipo_contacto
import es.cynovex.privchat.escritorio.app.recursos.denuncia_tipo_grupo
import es.cynovex.privchat.escritorio.app.recursos.denuncia_tipo_historia
import es.cynovex.privchat.escritorio.app.recursos.denuncia_tipo_otro
import org.jetbrains.compose.resources.StringResource

/** Qué se denuncia. */
enum class QueSeDenuncia(internal val nombre: StringResource) {
    /**
     * Entry order fixes each ordinal and the order of values(), so reordering entries changes any
     * code that lists or indexes these kinds.
     */
    CONTACTO(Res.string.denuncia_tipo_contacto),
    GRUPO(Res.string.denuncia_tipo_grupo),
    CANAL(Res.string.denuncia_tipo_canal),
    HISTORIA(Res.string.denuncia_tipo_historia),
    OTRO(Res.string.denuncia_tipo_otro),
}
