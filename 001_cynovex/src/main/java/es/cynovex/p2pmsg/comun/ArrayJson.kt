package es.cynovex.p2pmsg.comun

import org.json.JSONArray

/**
 * Envoltorio de un array de `org.json`: construye y lee arrays con enteros,
 * objetos y arrays anidados.
 */
class ArrayJson(val json: JSONArray) {
    constructor() : this(JSONArray())

    fun put(valor: Any?): ArrayJson { json.put(desenvolver(valor)); return this }
    fun length(): Int = json.length()
    /**
     * These getters throw org.json's JSONException when the index is out of range or holds another
     * type.
     */
    fun getInt(indice: Int): Int = json.getInt(indice)
    fun getObjeto(indice: Int): ObjetoJson = ObjetoJson(json.getJSONObject(indice))
    fun getArray(indice: Int): ArrayJson = ArrayJson(json.getJSONArray(indice))
}
