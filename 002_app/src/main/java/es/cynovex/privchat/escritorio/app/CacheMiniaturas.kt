package es.cynovex.privchat.escritorio.app

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Caché acotada (nº entradas) de miniaturas decodificadas. Al pasar del límite se desaloja la
 * entrada que se añadió hace más tiempo.
 */
internal object CacheMiniaturas {
    private const val MAX = 40
    private val mapa = LinkedHashMap<String, ImageBitmap>()

    /**
     * Reading does not move an entry, so eviction follows insertion order, not use.
     */
    fun get(id: String): ImageBitmap? = mapa[id]

    fun put(id: String, b: ImageBitmap) {
        mapa.remove(id)   // se quita antes para que vuelva a entrar al final
        mapa[id] = b
        // La primera clave es la añadida hace más tiempo.
        while (mapa.size > MAX) mapa.remove(mapa.keys.first())
    }
}
