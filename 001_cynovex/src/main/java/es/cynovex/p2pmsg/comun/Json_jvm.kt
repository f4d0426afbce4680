package es.cynovex.p2pmsg.comun

import org.json.JSONObject

/**
 * Convierte un valor al tipo que acepta `org.json`: `null` pasa a
 * `JSONObject.NULL`, [ObjetoJson] y [ArrayJson] a su JSON interno, y los
 * escalares admitidos quedan igual.
 */
internal fun desenvolver(valor: Any?): Any = when (valor) {
    // `null` becomes `JSONObject.NULL` so the key stays as an explicit null. Types not listed,
    // such as `Double`, are rejected.
    null -> JSONObject.NULL
    is ObjetoJson -> valor.json
    is ArrayJson -> valor.json
    is String, is Int, is Long, is Boolean -> valor
    else -> throw IllegalArgumentException("tipo no admitido en JSON: ${valor::class.simpleName}")
}
