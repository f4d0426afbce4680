package es.cynovex.privchat.malla

/**
 * Rehace [mensaje] con el campo varint [campo] puesto a [valor]: sustituye la
 * primera aparicion, quita las demas y lo anade al final si no estaba.
 */
internal fun reescribirVarint(mensaje: ByteArray, campo: Int, valor: Long): ByteArray {
    val w = EscritorProto()
    val r = LectorProto(mensaje)
    var puesto = false
    while (true) {
        val desde = r.posicion
        if (!r.siguiente()) break
        // Wire type 0 is varint. Other fields with the same number are copied as they are.
        if (r.campo == campo && r.tipo == 0) {
            r.varint()
            // The new value takes the place of the first occurrence; the rest are dropped.
            if (!puesto) { w.uint32(campo, valor); puesto = true }
            continue
        }
        r.saltar()
        // Every other field is copied byte for byte, in its original order.
        w.crudo(mensaje, desde, r.posicion)
    }
    // If the field was absent, it goes at the end.
    if (!puesto) w.uint32(campo, valor)
    return w.resultado()
}
