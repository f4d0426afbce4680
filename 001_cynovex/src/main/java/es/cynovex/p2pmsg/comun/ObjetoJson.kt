package es.cynovex.p2pmsg.comun

import org.json.JSONObject

/**
 * Envoltura de [JSONObject] de org.json: `put(String, Any?)` pasa el valor por
 * `desenvolver` antes de guardarlo, `has`, los `get` con claves obligatorias y
 * los `opt` con valor por defecto.
 */
class ObjetoJson(val json: JSONObject) {

    constructor() : this(JSONObject())

    constructor(texto: String) : this(JSONObject(texto))

    /**
     * Returns this, so puts can be chained.
     */
    fun put(clave: String, valor: Any?): ObjetoJson = apply { json.put(clave, desenvolver(valor)) }

    fun has(clave: String): Boolean = json.has(clave)

    /**
     * Also true when the key is absent.
     */
    fun isNull(clave: String): Boolean = json.isNull(clave)

    /**
     * org.json throws JSONException when the key is missing or the value cannot be converted.
     */
    fun getInt(clave: String): Int = json.getInt(clave)

    fun getLong(clave: String): Long = json.getLong(clave)

    fun getBoolean(clave: String): Boolean = json.getBoolean(clave)

    fun getString(clave: String): String = json.getString(clave)

    fun getObjeto(clave: String): ObjetoJson = ObjetoJson(json.getJSONObject(clave))

    fun getArray(clave: String): ArrayJson = ArrayJson(json.getJSONArray(clave))

    /**
     * org.json returns porDefecto when the key is missing or the value cannot be converted.
     */
    fun optInt(clave: String, porDefecto: Int): Int = json.optInt(clave, porDefecto)

    fun optLong(clave: String, porDefecto: Long): Long = json.optLong(clave, porDefecto)

    fun optBoolean(clave: String, porDefecto: Boolean): Boolean = json.optBoolean(clave, porDefecto)

    override fun toString(): String = json.toString()
}
