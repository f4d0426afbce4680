/*
 * Declares one DrawableResource per image as a lazily built extension property on Res.drawable,
 * and registers all of them by name in a map the caller supplies. Each property pairs an id made
 * of "drawable:" plus its name with a single ResourceItem whose path is the shared MD prefix, then
 * "drawable/", then the file name. The object is built on first read and reused after that.
 * _collectCommonMainDrawable0Resources reads each of the 76 properties in turn, so one call builds
 * them all and leaves the map keyed by the bare name, such as "ic_atras". The file-wide opt-in
 * lets these declarations use constructors that the resources library marks as internal.
 */
@file:OptIn(InternalResourceApi::class)

package es.cynovex.privchat.escritorio.app.recursos

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Path prefix shared by every ResourceItem below, so changing it moves all 76 entries at once. For
 * example, MD + "drawable/fondo_garabatos.xml" resolves to
 * "composeResources/es.cynovex.privchat.escritorio.app.recursos/drawable/fondo_garabatos.xml". The
 * files are looked up at exactly these strings, so the prefix must match the folder the resources
 * are packaged under. It is private, so only this file builds paths with it.
 */
private const val MD: String = "composeResources/es.cynovex.privchat.escritorio.app.recursos/"

/**
 * Kotlin's lazy, in its default synchronized mode, runs the initializer once on the first read
 * from any thread and returns that same instance on every later read. Repeated reads therefore
 * compare equal by identity, and drawables that are never read cost nothing. Being internal, these
 * properties are visible only inside this module.
 */
internal val Res.drawable.fondo_garabatos: DrawableResource by 
    lazy {
      // The id is the type prefix "drawable:" plus the property name, whereas the key in the
      // collector map drops that prefix. The set holds one ResourceItem with an empty qualifier
      // set, so there is a single variant and no locale, theme or density setting can select
      // another. The two -1 arguments are the offset and size, which ask for the whole file rather
      // than a slice of a larger one.
      DrawableResource("drawable:fondo_garabatos", setOf(
        ResourceItem(setOf(), "${MD}drawable/fondo_garabatos.xml", -1, -1),
      ))
    }

internal val Res.drawable.fondo_hojas: DrawableResource by 
    lazy {
      DrawableResource("drawable:fondo_hojas", setOf(
        ResourceItem(setOf(), "${MD}drawable/fondo_hojas.xml", -1, -1),
      ))
    }

internal val Res.drawable.fondo_lineas: DrawableResource by 
    lazy {
      DrawableResource("drawable:fondo_lineas", setOf(
        ResourceItem(setOf(), "${MD}drawable/fondo_lineas.xml", -1, -1),
      ))
    }

internal val Res.drawable.fondo_ondas: DrawableResource by 
    lazy {
      DrawableResource("drawable:fondo_ondas", setOf(
        ResourceItem(setOf(), "${MD}drawable/fondo_ondas.xml", -1, -1),
      ))
    }

internal val Res.drawable.fondo_puntos: DrawableResource by 
    lazy {
      DrawableResource("drawable:fondo_puntos", setOf(
        ResourceItem(setOf(), "${MD}drawable/fondo_puntos.xml", -1, -1),
      ))
    }

/**
 * fondo_rejilla is the last of the six fondo_ entries. Declarations and puts both follow
 * alphabetical order, so comparing the two lists side by side shows at once whether a put is
 * missing.
 */
internal val Res.drawable.fondo_rejilla: DrawableResource by 
    lazy {
      DrawableResource("drawable:fondo_rejilla", setOf(
        ResourceItem(setOf(), "${MD}drawable/fondo_rejilla.xml", -1, -1),
      ))
    }

/**
 * Every name from here on starts with ic_. As with the fondo_ entries, each path ends in .xml,
 * except for ic_app.
 */
internal val Res.drawable.ic_adjuntar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_adjuntar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_adjuntar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_agenda: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_agenda", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_agenda.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_ajustes: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_ajustes", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_ajustes.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_anadir_persona: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_anadir_persona", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_anadir_persona.xml", -1, -1),
      ))
    }

/**
 * ic_app is the only entry whose path ends in .png rather than .xml. The same DrawableResource
 * type covers both kinds, and the extension in the path string is all that tells them apart here.
 * Renaming or converting the file therefore means editing this string as well.
 */
internal val Res.drawable.ic_app: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_app", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_app.png", -1, -1),
      ))
    }

internal val Res.drawable.ic_archivar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_archivar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_archivar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_archivo: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_archivo", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_archivo.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_atras: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_atras", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_atras.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_aviso: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_aviso", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_aviso.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_bajar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_bajar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_bajar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_borrar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_borrar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_borrar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_buscar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_buscar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_buscar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_calendario: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_calendario", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_calendario.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_camara: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_camara", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_camara.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_cambiar_camara: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_cambiar_camara", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_cambiar_camara.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_campana: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_campana", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_campana.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_canal: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_canal", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_canal.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_cancelar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_cancelar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_cancelar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_candado: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_candado", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_candado.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_cerrar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_cerrar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_cerrar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_compartir: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_compartir", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_compartir.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_copiar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_copiar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_copiar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_editar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_editar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_editar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_eliminar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_eliminar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_eliminar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_enviar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_enviar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_enviar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_escanear: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_escanear", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_escanear.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_escoba: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_escoba", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_escoba.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_escudo: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_escudo", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_escudo.xml", -1, -1),
      ))
    }

/**
 * ic_fijado and ic_fijar below are separate resources, each with its own id, path and key. Two
 * extension properties with the same name on the same receiver in one package would not compile,
 * which keeps names, ids, paths and map keys one-to-one.
 */
internal val Res.drawable.ic_fijado: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_fijado", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_fijado.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_fijar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_fijar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_fijar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_fondo: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_fondo", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_fondo.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_galeria: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_galeria", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_galeria.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_girar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_girar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_girar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_grabar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_grabar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_grabar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_grupo: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_grupo", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_grupo.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_guardar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_guardar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_guardar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_identidad: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_identidad", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_identidad.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_info: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_info", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_info.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_invitacion: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_invitacion", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_invitacion.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_lista: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_lista", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_lista.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_marca: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_marca", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_marca.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_mas: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_mas", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_mas.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_microfono: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_microfono", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_microfono.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_miembros: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_miembros", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_miembros.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_movil: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_movil", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_movil.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_notas: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_notas", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_notas.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_paleta: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_paleta", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_paleta.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_paquete: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_paquete", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_paquete.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_pausa: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_pausa", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_pausa.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_pendiente: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_pendiente", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_pendiente.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_pestanas: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_pestanas", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_pestanas.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_privado: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_privado", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_privado.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_recordatorio: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_recordatorio", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_recordatorio.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_recortar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_recortar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_recortar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_red: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_red", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_red.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_reenviar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_reenviar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_reenviar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_renombrar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_renombrar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_renombrar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_repetir: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_repetir", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_repetir.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_reproducir: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_reproducir", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_reproducir.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_responder: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_responder", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_responder.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_salir: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_salir", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_salir.xml", -1, -1),
      ))
    }

/**
 * ic_seleccion and ic_seleccionar differ only by a suffix but are unrelated entries. Because the
 * map key is just the name, a lookup that mistypes one as the other returns a valid but different
 * image instead of failing.
 */
internal val Res.drawable.ic_seleccion: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_seleccion", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_seleccion.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_seleccionar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_seleccionar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_seleccionar.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_silenciado: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_silenciado", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_silenciado.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_temporizador: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_temporizador", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_temporizador.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_texto: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_texto", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_texto.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_una_vez: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_una_vez", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_una_vez.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_unirse: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_unirse", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_unirse.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_verificar: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_verificar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_verificar.xml", -1, -1),
      ))
    }

/**
 * ic_video is the last declared resource. A drawable added after it also needs a matching put in
 * the function below, because that function lists each property by hand.
 */
internal val Res.drawable.ic_video: DrawableResource by 
    lazy {
      DrawableResource("drawable:ic_video", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_video.xml", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // First of the 76 puts, in the same order as the declarations. Each key equals the property's id
  // without its prefix, for example "fondo_garabatos" against "drawable:fondo_garabatos".
  map.put("fondo_garabatos", Res.drawable.fondo_garabatos)
  map.put("fondo_hojas", Res.drawable.fondo_hojas)
  map.put("fondo_lineas", Res.drawable.fondo_lineas)
  map.put("fondo_ondas", Res.drawable.fondo_ondas)
  map.put("fondo_puntos", Res.drawable.fondo_puntos)
  map.put("fondo_rejilla", Res.drawable.fondo_rejilla)
  map.put("ic_adjuntar", Res.drawable.ic_adjuntar)
  map.put("ic_agenda", Res.drawable.ic_agenda)
  map.put("ic_ajustes", Res.drawable.ic_ajustes)
  map.put("ic_anadir_persona", Res.drawable.ic_anadir_persona)
  // The .png-backed ic_app goes into the same map as the vector entries, so a caller looking it up
  // by name gets the same DrawableResource type as for any other key.
  map.put("ic_app", Res.drawable.ic_app)
  map.put("ic_archivar", Res.drawable.ic_archivar)
  map.put("ic_archivo", Res.drawable.ic_archivo)
  map.put("ic_atras", Res.drawable.ic_atras)
  map.put("ic_aviso", Res.drawable.ic_aviso)
  map.put("ic_bajar", Res.drawable.ic_bajar)
  map.put("ic_borrar", Res.drawable.ic_borrar)
  map.put("ic_buscar", Res.drawable.ic_buscar)
  map.put("ic_calendario", Res.drawable.ic_calendario)
  map.put("ic_camara", Res.drawable.ic_camara)
  map.put("ic_cambiar_camara", Res.drawable.ic_cambiar_camara)
  map.put("ic_campana", Res.drawable.ic_campana)
  map.put("ic_canal", Res.drawable.ic_canal)
  map.put("ic_cancelar", Res.drawable.ic_cancelar)
  map.put("ic_candado", Res.drawable.ic_candado)
  map.put("ic_cerrar", Res.drawable.ic_cerrar)
  map.put("ic_compartir", Res.drawable.ic_compartir)
  map.put("ic_copiar", Res.drawable.ic_copiar)
  map.put("ic_editar", Res.drawable.ic_editar)
  map.put("ic_eliminar", Res.drawable.ic_eliminar)
  map.put("ic_enviar", Res.drawable.ic_enviar)
  map.put("ic_escanear", Res.drawable.ic_escanear)
  map.put("ic_escoba", Res.drawable.ic_escoba)
  map.put("ic_escudo", Res.drawable.ic_escudo)
  map.put("ic_fijado", Res.drawable.ic_fijado)
  map.put("ic_fijar", Res.drawable.ic_fijar)
  map.put("ic_fondo", Res.drawable.ic_fondo)
  map.put("ic_galeria", Res.drawable.ic_galeria)
  map.put("ic_girar", Res.drawable.ic_girar)
  map.put("ic_grabar", Res.drawable.ic_grabar)
  map.put("ic_grupo", Res.drawable.ic_grupo)
  map.put("ic_guardar", Res.drawable.ic_guardar)
  map.put("ic_identidad", Res.drawable.ic_identidad)
  map.put("ic_info", Res.drawable.ic_info)
  map.put("ic_invitacion", Res.drawable.ic_invitacion)
  map.put("ic_lista", Res.drawable.ic_lista)
  map.put("ic_marca", Res.drawable.ic_marca)
  map.put("ic_mas", Res.drawable.ic_mas)
  map.put("ic_microfono", Res.drawable.ic_microfono)
  map.put("ic_miembros", Res.drawable.ic_miembros)
  map.put("ic_movil", Res.drawable.ic_movil)
  map.put("ic_notas", Res.drawable.ic_notas)
  map.put("ic_paleta", Res.drawable.ic_paleta)
  map.put("ic_paquete", Res.drawable.ic_paquete)
  map.put("ic_pausa", Res.drawable.ic_pausa)
  map.put("ic_pendiente", Res.drawable.ic_pendiente)
  map.put("ic_pestanas", Res.drawable.ic_pestanas)
  map.put("ic_privado", Res.drawable.ic_privado)
  map.put("ic_recordatorio", Res.drawable.ic_recordatorio)
  map.put("ic_recortar", Res.drawable.ic_recortar)
  map.put("ic_red", Res.drawable.ic_red)
  map.put("ic_reenviar", Res.drawable.ic_reenviar)
  map.put("ic_renombrar", Res.drawable.ic_renombrar)
  map.put("ic_repetir", Res.drawable.ic_repetir)
  map.put("ic_reproducir", Res.drawable.ic_reproducir)
  map.put("ic_responder", Res.drawable.ic_responder)
  map.put("ic_salir", Res.drawable.ic_salir)
  map.put("ic_seleccion", Res.drawable.ic_seleccion)
  map.put("ic_seleccionar", Res.drawable.ic_seleccionar)
  map.put("ic_silenciado", Res.drawable.ic_silenciado)
  map.put("ic_temporizador", Res.drawable.ic_temporizador)
  map.put("ic_texto", Res.drawable.ic_texto)
  map.put("ic_una_vez", Res.drawable.ic_una_vez)
  map.put("ic_unirse", Res.drawable.ic_unirse)
  map.put("ic_verificar", Res.drawable.ic_verificar)
  // Last put. A drawable declared above but left out of this list is still reachable through its
  // property, yet it is absent from the map, so a lookup by its name finds nothing.
  map.put("ic_video", Res.drawable.ic_video)
}
