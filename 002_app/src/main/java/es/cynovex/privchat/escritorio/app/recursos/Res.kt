package es.cynovex.privchat.escritorio.app.recursos

/**
 * Los recursos de la app (composeResources/es.cynovex.privchat.escritorio.app.recursos/ en el
 * classpath). Cada recurso es una propiedad de extensión de [string] o de [drawable].
 */
internal object Res {
    /** Las cadenas: `Res.string.<nombre>`, en String0_commonMain.kt. */
    object string

    /** Las imágenes: `Res.drawable.<nombre>`, en Drawable0_commonMain.kt. */
    object drawable
}
