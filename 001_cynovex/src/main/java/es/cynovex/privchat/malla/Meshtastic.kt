package es.cynovex.privchat.malla

/**
 * Mensajes de Meshtastic escritos y leídos a mano sobre protobuf, y el marco con el que viajan por el cable.
 *
 * Solo lee y emite los mensajes que este cliente necesita.
 */
object Meshtastic {

    /** Destino de difusión: todos los nodos. */
    const val DIFUSION = 0xFFFFFFFFL

    // --- puertos de aplicación, los que identifican el sobre ---
    const val PUERTO_TEXTO = 1
    const val PUERTO_FICHA_NODO = 4
    const val PUERTO_ENRUTADO = 5
    const val PUERTO_ADMIN = 6
    const val PUERTO_TELEMETRIA = 67

    /** Puerto privado, el que se usa por defecto al emitir. */
    const val PUERTO_PRIVADO = 256

    /** Lo máximo que cabe como carga de un paquete, en bytes. */
    const val CARGA_MAXIMA = 224

    /** Largo máximo de un mensaje en el cable. */
    const val MENSAJE_MAXIMO = 512

    // número de región y su nombre
    val REGIONES: List<Pair<Int, String>> = listOf(
        1 to "US", 2 to "EU_433", 3 to "EU_868", 4 to "CN", 5 to "JP", 6 to "ANZ", 7 to "KR",
        8 to "TW", 9 to "RU", 10 to "IN", 11 to "NZ_865", 12 to "TH", 13 to "LORA_24",
        14 to "UA_433", 15 to "UA_868", 16 to "MY_433", 17 to "MY_919", 18 to "SG_923",
        19 to "PH_433", 20 to "PH_868", 21 to "PH_915", 22 to "ANZ_433", 23 to "KZ_433",
        24 to "KZ_863", 25 to "NP_865", 26 to "BR_902",
        29 to "EU_866", 30 to "EU_874", 31 to "EU_917", 32 to "EU_N_868",
    )

    const val REGION_SIN_PONER = 0   // sin región
    const val REGION_EU_868 = 3
    const val REGION_EU_433 = 2
    const val REGION_TH = 12
    const val REGION_UA_433 = 14
    const val REGION_UA_868 = 15
    const val REGION_LORA_24 = 13

    /**
     * Falls back to "#" and the number for regions missing from REGIONES, e.g. 27 gives "#27". An
     * unset region (0) gives an empty string.
     */
    fun nombreDeRegion(region: Int): String =
        REGIONES.firstOrNull { it.first == region }?.second ?: if (region == 0) "" else "#$region"

    /**
     * Código de país (ISO) a región meshtastic, para que no tenga que escribirla quien está junto a la radio.
     *
     * Devuelve null cuando el país no está en la tabla.
     */
    fun regionDelPais(pais: String): Int? = when (pais.uppercase()) {
        // Europa
        "DE", "FR", "IT", "ES", "NL", "BE", "AT", "CH", "LI", "SE", "NO", "DK", "FI", "IS", "PL",
        "CZ", "SK", "HU", "RO", "BG", "HR", "SI", "RS", "ME", "MK", "BA", "AL", "GR", "TR", "CY",
        "MT", "IE", "PT", "IL", "SM", "VA", "AD", "MD", "GE", "AM",
        "GB", "EE", "LV", "LT", "LU", "MC",
        // África
        "MA", "DZ", "TN", "EG", "GH", "NG", "KE", "ZA",
        // Oriente Medio
        "AE" , "SA", "QA", "KW", "BH", "OM", "JO", "LB", -> REGION_EU_868

        // América
        "US", "CA", "MX", "AR", "CL", "CO", "PE", "EC", "UY", "PY", "BO", "VE",
        "GT", "CR", "PA", "SV", "HN", "NI", "DO", "CU", "PR", "JM", -> 1
        "BR" -> 26

        // Australia y Nueva Zelanda
        "AU", "NZ",-> 6
        // Asia
        "KR" -> 7
        "JP" -> 5
        "TW" -> 8
        "CN" -> 4
        "SG" -> 18
        "MY" -> 17
        "TH" -> REGION_TH
        "PH" -> 21
        "IN" -> 10
        "NP" -> 25

        // Rusia y Bielorrusia
        "RU", "BY", -> 9
        "UA" -> REGION_UA_868

        // Kazajistán
        "KZ" -> 24

        else -> null
    }

    /** Tipo de sección en el protocolo: el número de sección menos uno. */
    fun tipoDeSeccion(seccion: Int): Int = seccion - 1

    // --- secciones de configuración ---
    const val SECCION_DISPOSITIVO = 1
    const val SECCION_POSICION = 2
    const val SECCION_RED = 4
    const val SECCION_LORA = 6
    const val SECCION_BLUETOOTH = 7

    // --- GPS ---
    const val GPS_APAGADO = 0
    const val GPS_ENCENDIDO = 1
    const val GPS_NO_HAY = 2

    // --- PIN de emparejamiento Bluetooth ---
    const val PIN_AL_AZAR = 0
    const val PIN_FIJO = 1
    const val SIN_PIN = 2

    /** Prioridades de paquete. */
    const val PRIORIDAD_FONDO = 10
    const val PRIORIDAD_NORMAL = 64

    /** Motivos de error de enrutado. */
    const val ERROR_NINGUNO = 0
    const val ERROR_SIN_CANAL = 6
    const val ERROR_DEMASIADO_GRANDE = 7
    const val ERROR_LIMITE_EMISION = 9

    // --- papel de un canal ---
    const val CANAL_DESACTIVADO = 0
    const val CANAL_PRINCIPAL = 1
    const val CANAL_SECUNDARIO = 2

    /**
     * Límite de emisión de cada región, en tanto por mil.
     */
    fun limiteDeEmisionPorMil(region: Int): Int = when (region) {
        // 100 per mil is 10%, for EU_868 (3), EU_433 (2) and TH (12). 1000 is 100%.
        REGION_EU_868, REGION_EU_433, REGION_TH -> 100
        // UA_433 (14) and UA_868 (15) are also limited to 10%.
        REGION_UA_433, REGION_UA_868 -> 100
        else -> 1000         // sin límite
    }

    /** Lo que llega de la radio, ya decodificado. */
    sealed class DelNodo {
        class Paq(val paquete: Paquete) : DelNodo()
        class Info(val info: MyInfo) : DelNodo()
        class Lora(val lora: ConfigLora) : DelNodo()
        class FichaNodo(val ficha: Ficha) : DelNodo()
        class Posicion(val posicion: ConfigPosicion) : DelNodo()
        class Bluetooth(val bluetooth: ConfigBluetooth) : DelNodo()
        class Red(val wifi: Boolean) : DelNodo()
        class Meta(val meta: Metadatos) : DelNodo()
        class ConfigCompleta(val id: Long) : DelNodo()
        class Cola(val libres: Int, val maximo: Int, val idPaquete: Long, val resultado: Int) : DelNodo()
        class Reiniciado() : DelNodo()
        /**
         * campo is the first field number deRadio did not recognise, or 5 for a config with no
         * known section.
         */
        class Otro(val campo: Int) : DelNodo()
    }

    /**
     * Node ids and packet ids are unsigned 32-bit values read with fixed32 and kept in Long, so
     * DIFUSION does not go negative.
     */
    class Paquete(
        val de: Long,
        val a: Long,
        val canal: Int,
        val id: Long,
        /**
         * Nulo cuando viene cifrado o no trae datos.
         */
        val datos: Datos?,
        val cifradoOpaco: Boolean,
        val saltos: Int,
        val quiereAck: Boolean,
        val prioridad: Int,
        val snr: Float,
        val rssi: Int,
        val saltosHechos: Int,
        val bytesCarga: Int = 0,
    )

    class Datos(
        val puerto: Int,
        val carga: ByteArray,
        /** Petición de respuesta a nivel de aplicación. */
        val quiereRespuesta: Boolean = false,
        val idPeticion: Long = 0L,
        /** Motivo del error, en los paquetes de enrutado. */
        val razonError: Int = 0,
    )

    class MyInfo(val miNodo: Long, val minAppVersion: Long)

    class Ficha(
        val nodo: Long,
        val idTexto: String,
        val nombreLargo: String,
        val nombreCorto: String,
        /**
         * La clave pública del nodo, si la trae.
         */
        val clavePublica: ByteArray?,
        /**
         * Si el nodo se declara radioaficionado con licencia. Falso cuando el nodo no dice nada.
         */
        val licenciado: Boolean = false,
        /**
         * Su batería, como viene en las métricas del nodo.
         * Nulo cuando el nodo no la da.
         */
        val bateria: Int? = null,
    )

    class ConfigLora(
        val usaPreajuste: Boolean,
        val preajuste: Int,
        val anchoKhz: Long,
        val factorDispersion: Long,
        val tasaCodificacion: Long,
        val region: Int,
        val saltos: Int,
        val emisionActiva: Boolean,
        val potenciaDbm: Int,
        val ignoraLimiteEmision: Boolean,
    )

    /**
     * crudo holds the full position section, including fields other than gps.
     */
    class ConfigPosicion(val gps: Int, /** El mensaje entero, tal cual vino. */ val crudo: ByteArray)
    class ConfigBluetooth(val activo: Boolean, val modoPin: Int, val pinFijo: Long)
    class Metadatos(val firmware: String, val modelo: Int)

    // -------------------------------------------------------------------
    // Codificar: sólo lo que emitimos.
    // -------------------------------------------------------------------

    /** Mensaje de latido. */
    fun aRadioLatido(): ByteArray {
        val m = EscritorProto()
        val dormir = EscritorProto()
        dormir.uint32(1, 1L)
        m.mensaje(7, dormir.resultado())
        return m.resultado()
    }

    /** Pide a la radio su configuración, con el id dado. */
    fun aRadioQuieroConfig(id: Long): ByteArray {
        val m = EscritorProto()
        m.uint32(3, id)
        return m.resultado()
    }

    fun aRadioPaquete(
        a: Long,
        canal: Int,
        id: Long,
        carga: ByteArray,
        puerto: Int = PUERTO_PRIVADO,
        saltos: Int = 0,
        quiereAck: Boolean = false,
        prioridad: Int = PRIORIDAD_NORMAL,
        /** Petición de respuesta a nivel de aplicación. */
        quiereRespuesta: Boolean = false,
    ): ByteArray {
        // Fails with IllegalArgumentException before anything is built, so an oversized payload is
        // never cut short.
        require(carga.size <= CARGA_MAXIMA) {
            "carga de ${carga.size} bytes: el máximo es $CARGA_MAXIMA"
        }
        val d = EscritorProto()
        d.uint32(1, puerto.toLong())
        d.bytes(2, carga)
        d.bool(3, quiereRespuesta)

        val p = EscritorProto()
        // Destination and id go as fixed32, so DIFUSION (0xFFFFFFFF) fits in the four bytes.
        p.fixed32(2, a)
        p.uint32(3, canal.toLong())
        p.mensaje(4, d.resultado())
        p.fixed32(6, id)
        p.uint32(9, saltos.toLong())
        p.bool(10, quiereAck)
        p.uint32(11, prioridad.toLong())

        val m = EscritorProto()
        m.mensaje(1, p.resultado())
        return m.resultado()
    }

    /**
     * Un mensaje de administración va por el puerto de administración y pidiendo respuesta.
     */
    fun aRadioAdmin(miNodo: Long, id: Long, admin: ByteArray): ByteArray =
        aRadioPaquete(miNodo, 0, id, admin,
            puerto = PUERTO_ADMIN, saltos = 0, quiereAck = false,
            prioridad = PRIORIDAD_NORMAL, quiereRespuesta = true,
        )

    /** Pedir una sección de configuración. */
    fun adminPedirConfig(seccion: Int): ByteArray {
        val m = EscritorProto()
        // The section is sent as section minus one, e.g. SECCION_LORA 6 goes as 5 and
        // SECCION_DISPOSITIVO 1 goes as 0.
        m.uint32Siempre(5, tipoDeSeccion(seccion))
        return m.resultado()
    }

    /**
     * Escribir una sección entera, con su passkey.
     */
    fun adminPonerConfig(seccion: Int, crudo: ByteArray, passkey: ByteArray): ByteArray {
        val ajustes = EscritorProto()
        // The section number is used directly as the field number inside the settings message.
        // These are the same numbers deRadio reads under field 5 (2 position, 4 network, 6 LoRa, 7
        // Bluetooth).
        ajustes.mensaje(seccion, crudo)
        val m = EscritorProto()
        m.mensaje(34, ajustes.resultado())
        m.bytes(101, passkey)
        return m.resultado()
    }

    /**
     * Grabar un canal entero, con su passkey. Un canal desactivado va sin ajustes.
     */
    fun adminPonerCanal(indice: Int, nombre: String, clave: ByteArray, papel: Int, passkey: ByteArray): ByteArray {
        val ajustes = EscritorProto()
        ajustes.bytes(2, clave)
        ajustes.texto(3, nombre)
        val ch = EscritorProto()
        ch.int32(1, indice)
        // A disabled channel carries only its index and role. Its name and key are not written.
        if (papel != CANAL_DESACTIVADO) ch.mensaje(2, ajustes.resultado())
        ch.uint32(3, papel.toLong())

        val m = EscritorProto()
        m.mensaje(33, ch.resultado())
        m.bytes(101, passkey)
        return m.resultado()
    }

    /** Cambio de nombre: el largo y el corto (como mucho 4 caracteres) en el mismo mensaje. */
    fun adminPonerNombre(largo: String, corto: String, passkey: ByteArray): ByteArray {
        val owner = EscritorProto()
        owner.texto(2, largo)
        // take(4) counts UTF-16 chars, not bytes, so a character outside the BMP uses two of the
        // four.
        owner.texto(3, corto.take(4))
        val m = EscritorProto()
        m.mensaje(32, owner.resultado())
        m.bytes(101, passkey)
        return m.resultado()
    }

    /**
     * La respuesta de administración: la sección como mensaje propio (crudo intacto, sin reescribir)
     * y la passkey que después habrá que devolver al escribir.
     */
    class RespuestaAdmin(val passkey: ByteArray, val seccion: Int, val configCrudo: ByteArray?)

    /**
     * Returns only the first subsection of field 6 that is length-delimited; later ones are
     * skipped. When there is none, seccion stays 0 and configCrudo is null. When field 101 is
     * missing, passkey is empty.
     */
    fun adminDeCarga(carga: ByteArray): RespuestaAdmin {
        var passkey: ByteArray = ByteArray(0)
        var seccion = 0
        var crudo: ByteArray? = null
        val m = LectorProto(carga)
        while (m.siguiente()) when (m.campo) {
            101 -> passkey = m.bytes()
            6 -> {
                val c = LectorProto(m.bytes())
                while (c.siguiente()) {
                    // la primera subsección que sea un mensaje
                    if (c.tipo == 2 && seccion == 0) {
                        seccion = c.campo
                        crudo = c.bytes()
                    } else {
                        c.saltar()
                    }
                }
            }
            else -> m.saltar()
        }
        return RespuestaAdmin(passkey, seccion, crudo)
    }

    // -------------------------------------------------------------------
    // Decodificar
    // -------------------------------------------------------------------

    fun deRadio(bytes: ByteArray): DelNodo {
        val m = LectorProto(bytes)
        var primerDesconocido = 0
        while (m.siguiente()) when (m.campo) {
            // Each branch returns on the first field it recognises, so any later fields in the
            // same message are never read.
            2 -> return DelNodo.Paq(paquete(m.bytes()))
            3 -> return DelNodo.Info(myInfo(m.bytes()))
            5 -> {
                val c = LectorProto(m.bytes())
                while (c.siguiente()) when (c.campo) {
                    SECCION_LORA -> return DelNodo.Lora(configLora(c.bytes()))
                    SECCION_POSICION -> return DelNodo.Posicion(configPosicion(c.bytes()))
                    SECCION_BLUETOOTH -> return DelNodo.Bluetooth(configBluetooth(c.bytes()))
                    SECCION_RED -> return DelNodo.Red(configRedWifi(c.bytes()))
                    else -> c.saltar()
                }
                // Field 5 with no known subsection (or an empty one) is reported as Otro(5).
                return DelNodo.Otro(5)
            }
            4 -> return DelNodo.FichaNodo(ficha(m.bytes()))
            7 -> return DelNodo.ConfigCompleta(m.varint())
            8 -> {
                // el valor no interesa: se salta
                m.saltar()
                return DelNodo.Reiniciado()
            }
            11 -> return cola(m.bytes())
            13 -> return DelNodo.Meta(metadatos(m.bytes()))
            else -> {
                if (primerDesconocido == 0) primerDesconocido = m.campo
                m.saltar()
            }
        }
        // Reached only when no field was recognised. An empty input gives Otro(0).
        return DelNodo.Otro(primerDesconocido)
    }

    // --- decodificadores internos ---

    private fun paquete(b: ByteArray): Paquete {
        var de = 0L; var destino = 0L; var canal = 0; var id = 0L
        var datos: Datos? = null; var opaco = false; var saltos = 0
        var ack = false; var prio = 0; var snr = 0f; var rssi = 0; var hechos = 0
        var bytesCarga = 0
        val m = LectorProto(b)
        while (m.siguiente()) when (m.campo) {
            1 -> de = m.fixed32()
            2 -> destino = m.fixed32()
            3 -> canal = m.varint().toInt()
            4 -> {
                // bytesCarga is the size of the whole encoded Datos message, not just its inner
                // payload.
                val crudo = m.bytes(); bytesCarga = crudo.size; datos = datos(crudo)
                }
            8 -> snr = m.float_()
            10 -> ack = m.varint() != 0L
            11 -> prio = m.varint().toInt()
            6 -> id = m.fixed32()
            9 -> saltos = m.varint().toInt()
            15 -> hechos = m.varint().toInt()
            // A negative value sent as a sign-extended varint comes back negative after toInt,
            // e.g. -90 stays -90.
            12 ->  rssi = m.varint().toInt()
            // An encrypted packet leaves datos null and marks it opaque. bytesCarga is the
            // encrypted size. If both fields 4 and 5 appear, the later one sets bytesCarga.
            5 -> {bytesCarga = m.bytes().size; opaco = true
                 }
            else -> m.saltar()
        }
        return Paquete(de, destino, canal, id, datos, opaco, saltos, ack, prio, snr, rssi, hechos,bytesCarga)
    }

    private fun datos(b: ByteArray): Datos {
        var puerto = 0; var carga = ByteArray(0)
        var quiere = false; var idPet = 0L
        val m = LectorProto(b)
        while (m.siguiente()) when (m.campo) {
            1 -> puerto = m.varint().toInt()
            2 -> carga = m.bytes()
            3 -> quiere = m.varint() != 0L
            6 -> idPet = m.fixed32()
            else -> m.saltar()
        }
        // en los paquetes de enrutado, el motivo del error va en el campo 3 de la carga
        var razon = 0
        // A malformed routing payload does not fail the whole packet. razon keeps what was read
        // before the error, or 0.
        if (puerto == PUERTO_ENRUTADO) runCatching {
            val r = LectorProto(carga)
            while (r.siguiente()) if (r.campo == 3) razon = r.varint().toInt() else r.saltar()
        }
        return Datos(puerto, carga, quiere, idPet, razon)
    }

    private fun myInfo(b: ByteArray): MyInfo {
        var nodo = 0L; var min = 0L
        val m = LectorProto(b)
        while (m.siguiente()) when (m.campo) {
            1 -> nodo = m.varint()
            11 -> min = m.varint()
            else -> m.saltar()
        }
        return MyInfo(nodo, min)
    }

    private fun configLora(b: ByteArray): ConfigLora {
        var usa = false; var pre = 0; var bw = 0L; var sf = 0L; var cr = 0L
        var region = 0; var saltos = 0; var tx = false; var pot = 0; var ignora = false
        val m = LectorProto(b)
        while (m.siguiente()) when (m.campo) {
            1 -> usa = m.varint() != 0L
            2 -> pre = m.varint().toInt()
            3 -> bw = m.varint()
            4 -> sf = m.varint()
            5 -> cr = m.varint()
            7 -> region = m.varint().toInt()
            8 -> saltos = m.varint().toInt()
            9 -> tx = m.varint() != 0L
            10 -> pot = m.varint().toInt()
            12 -> ignora = m.varint() != 0L
            else -> m.saltar()
        }
        return ConfigLora(usa, pre, bw, sf, cr, region, saltos, tx, pot, ignora)
    }

    private fun ficha(b: ByteArray): Ficha {
        var nodo = 0L; var id = ""; var largo = ""; var corto = ""; var clave: ByteArray? = null
        var licenciado = false; var bateria: Int? = null
        val m = LectorProto(b)
        while (m.siguiente()) when (m.campo) {
            1 -> nodo = m.varint()
            6 -> bateria = bateriaDeMetricas(m.bytes())
            2 -> {
                val u = LectorProto(m.bytes())
                while (u.siguiente()) when (u.campo) {
                    1 -> id = u.texto()
                    2 -> largo = u.texto()
                    3 -> corto = u.texto()
                    6 -> licenciado = u.varint() != 0L
                    8 -> clave = u.bytes()
                    else -> u.saltar()
                }
            }
            else -> m.saltar()
        }
        return Ficha(nodo, id, largo, corto, clave, licenciado, bateria)
    }



    /** La batería de las métricas del nodo, o nula. */
    fun bateriaDeMetricas(b: ByteArray): Int? {
        val m = LectorProto(b)
        // Only the first field 1 counts. Without it the result is null, not 0.
        while (m.siguiente()) if (m.campo == 1) return m.varint().toInt() else m.saltar()
        return null
    }

    /** La batería que trae una telemetría. Nula cuando el nodo no dice nada. */
    fun bateriaDeTelemetria(carga: ByteArray): Int? {
        val m = LectorProto(carga)
        // The node metrics sit in field 2 of the telemetry. A telemetry without them gives null.
        while (m.siguiente()) if (m.campo == 2) return bateriaDeMetricas(m.bytes()) else m.saltar()
        return null
    }

    // se guarda también el mensaje entero, tal cual vino
    private fun configPosicion(b: ByteArray): ConfigPosicion {
        var gps = 0
        val m = LectorProto(b)
        while (m.siguiente()) if (m.campo == 13) gps = m.varint().toInt() else m.saltar()
        // Keeps the same array that was passed in, whole and unparsed. Fields this reader ignores
        // can then go back through adminPonerConfig unchanged.
        return ConfigPosicion(gps, b)
    }

    private fun configBluetooth(b: ByteArray): ConfigBluetooth {
        var activo = false; var modo = 0; var pin = 0L
        val m = LectorProto(b)
        while (m.siguiente()) when (m.campo) {
            1 -> activo = m.varint() != 0L
            2 -> modo = m.varint().toInt()
            3 -> pin = m.varint()
            else -> m.saltar()
        }
        return ConfigBluetooth(activo, modo, pin)
    }

    /** Si la wifi está activa en la configuración de red. */
    private fun configRedWifi(b: ByteArray): Boolean {
        val m = LectorProto(b)
        while (m.siguiente()) if (m.campo == 1) return m.varint() != 0L else m.saltar()
        return false
    }

    private fun metadatos(b: ByteArray): Metadatos {
        var fw = ""; var modelo = 0
        val m = LectorProto(b)
        while (m.siguiente()) when (m.campo) {
            1 -> fw = m.texto()
            9 -> modelo = m.varint().toInt()
            else -> m.saltar()
        }
        return Metadatos(fw, modelo)
    }

    private fun cola(b: ByteArray): DelNodo.Cola {
        var r = 0; var l = 0; var mx = 0; var id = 0L
        val m = LectorProto(b)
        while (m.siguiente()) when (m.campo) {
            1 -> r = m.varint().toInt()
            2 -> l = m.varint().toInt()
            3 -> mx = m.varint().toInt()
            4 -> id = m.varint()
            else -> m.saltar()
        }
        // Field 1 (the result) is passed last, after free slots, maximum and packet id.
        return DelNodo.Cola(l, mx, id, r)
    }

    // -------------------------------------------------------------------
    // Cable: mensaje = [0x94][0xC3][largo-u16][carga]
    // -------------------------------------------------------------------
    object Cable {
        const val INICIO1: Byte = 0x94.toByte()
        const val INICIO2: Byte = 0xC3.toByte()

        fun envolver(mensaje: ByteArray): ByteArray {
            require(mensaje.size <= MENSAJE_MAXIMO)
            // The length goes as two big-endian bytes, e.g. 300 becomes 0x01 0x2C. MENSAJE_MAXIMO
            // keeps it well inside 16 bits. A longer message throws IllegalArgumentException here.
            return byteArrayOf(INICIO1, INICIO2, (mensaje.size shr 8).toByte(), mensaje.size.toByte()) + mensaje
        }

        /** Los bytes llegan a trozos: el marco puede partirse en cualquier sitio, también por la mitad. */
        class Desenvolvedor(private val alMensaje: (ByteArray) -> Unit) {
            private var buf = ByteArray(0)

            fun recibir(trozo: ByteArray) {
                buf += trozo
                while (true) {
                    // descarta lo que haya antes del inicio del marco
                    var i = 0
                    // Stops one byte short of the end, so when no header is found the last byte
                    // stays in the buffer. It may be the first half of a header whose second byte
                    // comes in the next chunk.
                    while (i + 1 < buf.size && (buf[i] != INICIO1 || buf[i + 1] != INICIO2)) i++
                    if (i > 0) buf = buf.copyOfRange(i, buf.size)
                    if (buf.size < 4) return

                    // The length is big-endian, e.g. bytes 0x01 0x2C give 300.
                    val largo = ((buf[2].toInt() and 0xFF) shl 8) or (buf[3].toInt() and 0xFF)
                    // A length above MENSAJE_MAXIMO means this was not a real header. Dropping
                    // only the two start bytes and scanning again keeps the buffer from waiting
                    // for up to 65535 bytes that will never come.
                    if (largo > MENSAJE_MAXIMO) { buf = buf.copyOfRange(2, buf.size); continue }

                    if (buf.size < 4 + largo) return   // todavía no llega entero
                    val m = buf.copyOfRange(4, 4 + largo)
                    // The buffer is cut before the callback runs, so a message whose callback
                    // throws is not delivered again on the next chunk.
                    buf = buf.copyOfRange(4 + largo, buf.size)
                    alMensaje(m)
                }
            }
        }
    }
}
