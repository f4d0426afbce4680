package es.cynovex.p2pmsg.transport

import es.cynovex.p2pmsg.Registro
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Obtiene lineas de puente de MOAT (`bridges.torproject.org/moat/circumvention/settings`).
 *
 * Se envia un POST JSON con `{"country": "<pais>", "transports": ["obfs4", "webtunnel"]}` y se
 * leen los `bridge_strings` de la respuesta.
 *
 * Se prueba primero el onion de MOAT por Tor, luego bridges.torproject.org por Tor, y solo si
 * ninguno devuelve lineas se cae a una conexion directa.
 */
object Moat {
    private const val TAG = "Moat"
    private const val HOST_ONION = "yq5jjvr7drkjrelzhut7kgclfuro65jjlivyzfmxiq2kyv5lickrl4qd.onion"
    private const val HOST = "bridges.torproject.org"
    private const val PATH = "/moat/circumvention/settings"
    private const val CONTENT_TYPE = "application/vnd.api+json"

    /** Paises por los que se pregunta a MOAT. */
    private val PAISES = listOf("ru", "cn", "ir", "tm", "by")

    private fun cuerpo(pais: String): String = JSONObject()
        .put("country", pais)
        .put("transports", JSONArray(listOf("obfs4", "webtunnel")))
        .toString()

    enum class Via { TOR, DIRECTA }

    data class Resultado(val lineas: List<String>, val via: Via)

    /**
     * Recorre los paises juntando lineas de puente; devuelve null si no se obtiene ninguna.
     *
     * Se prefiere Tor; la conexion directa queda como ultimo recurso.
     */
    fun pedir(tor: TorTransport): Resultado? {
        // 1) Onion de MOAT por Tor.
        val porOnion = linkedSetOf<String>()
        for (pais in PAISES) {
            // A failed request becomes an empty string, which parsear logs as unreadable and turns
            // into no lines, so one country failing never stops the loop.
            val json = runCatching { tor.torHttpPost(HOST_ONION, 80, false, PATH, CONTENT_TYPE, cuerpo(pais)) }.getOrNull()
            porOnion.addAll(parsear(json.orEmpty()))
        }
        /**
         * The linked set drops lines repeated across countries and keeps first-seen order. The
         * next stage runs only when this one yields nothing.
         */
        if (porOnion.isNotEmpty()) return Resultado(porOnion.toList(), Via.TOR)
        // 2) bridges.torproject.org (puerto 443) a traves de Tor.
        val porTor = linkedSetOf<String>()
        for (pais in PAISES) {
            val json = runCatching { tor.torHttpPost(HOST, 443, true, PATH, CONTENT_TYPE, cuerpo(pais)) }.getOrNull()
            porTor.addAll(parsear(json.orEmpty()))
        }
        if (porTor.isNotEmpty()) return Resultado(porTor.toList(), Via.TOR)
        // 3) Ultimo recurso: conexion directa sin Tor.
        val directo = linkedSetOf<String>()
        /**
         * This is reached only when both Tor stages returned no lines.
         */
        for (pais in PAISES) directo.addAll(parsear(runCatching { pedirDirecto(cuerpo(pais)) }.getOrNull().orEmpty()))
        return directo.takeIf { it.isNotEmpty() }?.let { Resultado(it.toList(), Via.DIRECTA) }
    }

    private fun pedirDirecto(cuerpo: String): String? {
        val con = URL("https://$HOST$PATH").openConnection() as HttpsURLConnection
        return try {
            con.requestMethod = "POST"
            con.setRequestProperty("Content-Type", CONTENT_TYPE)
            con.setRequestProperty("Accept", "*/*")
            con.doOutput = true
            con.connectTimeout = 30_000
            con.readTimeout = 30_000
            con.outputStream.writer(Charsets.UTF_8).use { it.write(cuerpo) }
            // A non-200 response is never read. The finally block still disconnects.
            if (con.responseCode != 200) {
                Registro.w(TAG, "moat directo respondio ${con.responseCode}")
                return null
            }
            con.inputStream.bufferedReader().use { it.readText() }
        } finally {
            con.disconnect()
        }
    }

    /**
     * Extrae TODOS los `bridge_strings` de la respuesta.
     */
    private fun parsear(json: String): List<String> {
        val lineas = ArrayList<String>()
        // Any parse error discards every line gathered so far and returns an empty list.
        runCatching {
            // The lambda is inline, so this returns from parsear itself. A response without
            // "settings" gives no lines.
            val settings = JSONObject(json).optJSONArray("settings") ?: return emptyList()
            for (i in 0 until settings.length()) {
                val strings = settings.optJSONObject(i)?.optJSONObject("bridges")
                    ?.optJSONArray("bridge_strings") ?: continue
                for (j in 0 until strings.length()) {
                    val linea = strings.optString(j)
                    if (linea.isNotBlank()) lineas.add(linea.trim())
                }
            }
        }.onFailure {
            Registro.w(TAG, "Respuesta de moat ilegible", it)
            return emptyList()
        }
        return lineas
    }

    /**
     * Anade los puentes nuevos a los actuales sin repetir (segun [clave]), ignorando lineas
     * vacias y comentarios.
     */
    fun ampliar(actuales: String, nuevas: List<String>): String {
        // The keys of existing lines are inserted first, so putIfAbsent keeps the current line
        // over a new one with the same key.
        val vistas = LinkedHashMap<String, String>()
        (PuentesTexto.normaliza(actuales).lineSequence() + nuevas.asSequence()).forEach { linea ->
            val t = linea.trim()
            // Existing comment lines are dropped from the result, not preserved.
            if (t.isEmpty() || t.startsWith("#")) return@forEach
            vistas.putIfAbsent(clave(t), t)
        }
        return vistas.values.joinToString("\n")
    }

    /** Clave del puente: los tres primeros campos sin args key=value, tras quitar "Bridge"/"bridge", en minusculas. */
    private fun clave(linea: String): String {
        val sinPrefijo = linea.removePrefix("Bridge ").removePrefix("bridge ").trim()
        return sinPrefijo.split(Regex("\\s+")).filterNot { it.contains('=') }.take(3)
            .joinToString(" ").lowercase()
    }
}
