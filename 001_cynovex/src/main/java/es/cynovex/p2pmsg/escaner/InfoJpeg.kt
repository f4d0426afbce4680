package es.cynovex.p2pmsg.escaner

/** Anchura, altura y componentes de un JPEG. */
class InfoJpeg(val ancho: Int, val alto: Int, val componentes: Int)
