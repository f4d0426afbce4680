package es.cynovex.p2pmsg.escaner

/**
 * Los modos del escáner.
 *
 * Son tres y son automáticos: el usuario no elige umbrales ni curvas.
 */
enum class FiltroEscaner {
    /** Color con el histograma de cada canal estirado. */
    COLOR,

    /** Escala de grises con el histograma del brillo estirado. */
    GRISES,

    /**
     * Binarización adaptativa: blanco y negro puros, con un umbral que sigue la
     * iluminación de cada zona del folio.
     */
    DOCUMENTO,
}
