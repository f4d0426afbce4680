package es.cynovex.privchat.malla

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Un nodo Meshtastic con guion, en memoria: contesta a la petición de configuración
 * (número de nodo, LoRa en EU_868 con el [preajuste] dado, configuración completa),
 * confirma cada paquete del puerto privado con un estado de cola y lo difunde a sus
 * [vecinos] como si llegara por la radio.
 */
class NodoMeshtasticDePrueba(private val numero: Long, private val preajuste: Int = 0) : TuboMalla {
    /** El cliente que lee lo que dice este nodo. */
    var cliente: RadioMalla? = null
    val vecinos = CopyOnWriteArrayList<NodoMeshtasticDePrueba>()
    /** Los paquetes del puerto privado que el cliente mandó a emitir. */
    val emitidos = CopyOnWriteArrayList<Paquete>()

    class Paquete(val a: Long, val canal: Int, val id: Long, val saltos: Int, val carga: ByteArray)

    override val activo = true
    override fun cerrar() = Unit

    override fun enviar(mensaje: ByteArray): Boolean {
        val r = LectorProto(mensaje)
        while (r.siguiente()) when (r.campo) {
            3 -> configuracion(r.varint())
            1 -> paquete(r.bytes())
            else -> r.saltar()
        }
        return true
    }

    private fun configuracion(id: Long) {
        decir(3, EscritorProto().apply { uint32(1, numero) }.resultado())
        val lora = EscritorProto().apply {
            bool(1, true); uint32(2, preajuste.toLong()); uint32(7, 3); uint32(8, 3); bool(9, true)
        }.resultado()
        decir(5, EscritorProto().apply { mensaje(6, lora) }.resultado())
        cliente?.recibir(EscritorProto().apply { uint32(7, id) }.resultado())
    }

    private fun paquete(b: ByteArray) {
        var a = 0L; var canal = 0; var id = 0L; var saltos = 0; var puerto = 0; var carga = ByteArray(0)
        val r = LectorProto(b)
        while (r.siguiente()) when (r.campo) {
            2 -> a = r.fixed32()
            3 -> canal = r.varint().toInt()
            6 -> id = r.fixed32()
            9 -> saltos = r.varint().toInt()
            4 -> {
                val d = LectorProto(r.bytes())
                while (d.siguiente()) when (d.campo) {
                    1 -> puerto = d.varint().toInt()
                    2 -> carga = d.bytes()
                    else -> d.saltar()
                }
            }
            else -> r.saltar()
        }
        if (puerto != Meshtastic.PUERTO_PRIVADO) return
        emitidos.add(Paquete(a, canal, id, saltos, carga))
        decir(11, EscritorProto().apply { uint32(2, 16); uint32(3, 16); uint32(4, id) }.resultado())
        val datos = EscritorProto().apply { uint32(1, puerto.toLong()); bytes(2, carga) }.resultado()
        val oido = EscritorProto().apply {
            fixed32(1, numero); fixed32(2, a); uint32(3, canal.toLong()); mensaje(4, datos); fixed32(6, id)
        }.resultado()
        vecinos.forEach { it.decir(2, oido) }
    }

    /** Entrega al cliente un FromRadio con el [campo] dado. */
    private fun decir(campo: Int, contenido: ByteArray) {
        cliente?.recibir(EscritorProto().apply { mensaje(campo, contenido) }.resultado())
    }
}
