package es.cynovex.privchat.malla

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.Cerrojo
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.comun.bloqueado
import es.cynovex.p2pmsg.comun.mapaConcurrente
import es.cynovex.p2pmsg.crypto.CryptoPrimitives

/**
 * Cliente de la malla Meshtastic.
 *
 * Traduce entre el [TuboMalla] y las peticiones de alto nivel (emitir una
 * trama, cambiar la configuración del nodo).
 */
class ClienteMalla(private val tubo: TuboMalla) : RadioMalla {

    override val red: RadioMalla.Red
        get() = RadioMalla.Red.MESHTASTIC

    /** Nuestro número de nodo; 0 hasta que el nodo lo comunica. */
    @Volatile var miNodo: Long = 0L
        private set

    /** Configuración de radio: ahí se leen número de saltos, preajuste y región. */
    @Volatile var lora: Meshtastic.ConfigLora? = null
        private set

    @Volatile override var listo: Boolean = false
        private set

    @Volatile override var huecosEnCola: Int = -1
        private set

    @Volatile override var avisosDeCola: Long = 0L
        private set

    /** Nombre largo que se anuncia a la malla; se rellena al recibir nuestra ficha de nodo. */
    @Volatile var nombreLargo: String = ""
        private set

    /** Alias corto (hasta 4 caracteres). */
    @Volatile var nombreCorto: String = ""
        private set

    /** Nodo en modo licenciado: en ese caso no se emite (ver [puedeEmitir]). */
    @Volatile var licenciado: Boolean = false
        private set

    /** Porcentaje de batería de nuestro nodo; null hasta que lo anuncia. */
    @Volatile var bateria: Int? = null
        private set

    /** Configuración de posición del nodo. */
    @Volatile var posicion: Meshtastic.ConfigPosicion? = null
        private set

    /** Configuración Bluetooth del nodo. */
    @Volatile var bluetooth: Meshtastic.ConfigBluetooth? = null
        private set

    /** Si el nodo tiene la WiFi encendida. */
    @Volatile var wifiEncendida: Boolean = false
        private set

    /** Versión de firmware del nodo; vacía hasta recibirla. */
    @Volatile var firmware: String = ""
        private set

    /** Id de la petición de configuración en curso; 0 hasta arrancar. */
    private var idConfig: Long = 0L

    /**
     * Guarda [idConfig]: se escribe al arrancar y se lee al decidir si una
     * configuración completa responde a nuestra petición.
     */
    private val cerrojo = Cerrojo()

    /** Peticiones de administración a la espera de respuesta, con la hora límite. */
    private val esperandoAdmin = mapaConcurrente<Long, Pair<Long, (Meshtastic.RespuestaAdmin?) -> Unit>>()

    override var alTrama: ((datos: ByteArray, origen: Long, snr: Float, rssi: Int, canal: Int) -> Unit)? = null
    override var alRepetido: ((bytes: Int) -> Unit)? = null
    override var alError: ((razon: Int, peticion: Long) -> Unit)? = null
    override var alListo: (() -> Unit)? = null
    override var alCambio: (() -> Unit)? = null

    override val activo: Boolean
        get() = tubo.activo

    override fun arrancar(): Boolean {
        // El id debe caber en 31 bits positivos y no puede ser cero.
        val b = CryptoPrimitives.randomBytes(4)
        // Masking the top byte with 0x7f keeps the id within 0..0x7FFFFFFF. For example, bytes FF
        // 12 34 56 give 0x7F123456.
        val id = (
            ((b[0].toLong() and 0x7fL) shl 24) or
                ((b[1].toLong() and 0xffL) shl 16) or
                ((b[2].toLong() and 0xffL) shl 8) or (b[3].toLong() and 0xffL)
            )
        // Zero is mapped to 1, so the id is never 0. Setting the new id and clearing listo under
        // the lock means a ConfigCompleta answering an earlier request no longer matches, and the
        // client stays not ready until the reply to this request arrives.
        cerrojo.bloqueado { idConfig = id.takeIf { it != 0L } ?: 1L; listo = false }
        // The return value only tells whether the request was written. Readiness comes later with
        // ConfigCompleta.
        return tubo.enviar(Meshtastic.aRadioQuieroConfig(idConfig))
    }

    override fun cerrar() {
        // listo is cleared before closing the pipe, so emitir and admin requests stop right away.
        listo = false
        tubo.cerrar()
    }

    override fun recibir(mensaje: ByteArray) {
        val lectura = try {
            Meshtastic.deRadio(mensaje)
        } catch (e: Exception) {
            Registro.w(TAG, "Mensaje del nodo ilegible (${mensaje.size} B): ${e.message}")
            return
        }
        when (lectura) {
            is Meshtastic.DelNodo.Info -> miNodo = lectura.info.miNodo
            is Meshtastic.DelNodo.Lora -> lora = lectura.lora
            is Meshtastic.DelNodo.Posicion -> posicion = lectura.posicion
            is Meshtastic.DelNodo.Bluetooth -> bluetooth = lectura.bluetooth
            is Meshtastic.DelNodo.Red -> wifiEncendida = lectura.wifi
            is Meshtastic.DelNodo.Meta -> firmware = lectura.meta.firmware
            is Meshtastic.DelNodo.FichaNodo -> {
                // A node record that arrives before Info sets miNodo is dropped, because 0 never
                // matches.
                if (lectura.ficha.nodo == miNodo && miNodo != 0L) {
                    nombreLargo = lectura.ficha.nombreLargo
                    nombreCorto = lectura.ficha.nombreCorto
                    licenciado = lectura.ficha.licenciado
                    // A record without battery data keeps the last known value.
                    lectura.ficha.bateria?.let { bateria = it }
                    alCambio?.invoke()
                }
            }
            is Meshtastic.DelNodo.ConfigCompleta -> {
                // Solo cuenta la respuesta a NUESTRA petición.
                if (cerrojo.bloqueado { lectura.id == idConfig }) {
                    listo = true
                    val l = lora
                    Registro.i(
                        TAG,
                        "Nodo listo: región ${l?.region ?: "?"}, preajuste " +
                            "${l?.preajuste ?: "?"}, saltos ${l?.saltos ?: "?"}",
                    )
                    alListo?.invoke()
                    alCambio?.invoke()
                }
            }
            is Meshtastic.DelNodo.Reiniciado -> {
                Registro.i(TAG, "El nodo se ha reiniciado: se vuelve a pedir la configuración")
                // This resets listo through arrancar, so emitir returns 0 and admin requests
                // answer null until the new configuration completes.
                arrancar()
            }
            is Meshtastic.DelNodo.Cola -> {
                huecosEnCola = lectura.libres
                avisosDeCola++
                if (lectura.resultado != 0) {
                    Registro.w(
                        TAG,
                        "El nodo rechazó el paquete ${lectura.idPaquete}: " +
                            "resultado ${lectura.resultado} (huecos ${lectura.libres} de ${lectura.maximo})",
                    )
                }
            }
            is Meshtastic.DelNodo.Paq -> paquete(lectura.paquete)
            is Meshtastic.DelNodo.Otro -> Unit
        }
    }

    private fun paquete(p: Meshtastic.Paquete) {
        // Lo que viene de otro nodo y ha dado saltos: posibles repetidores.
        if (p.de != miNodo && p.de != 0L && p.saltos > 0) {
            alRepetido?.invoke(p.bytesCarga)
        }
        val d = p.datos ?: return
        when (d.puerto) {
            Meshtastic.PUERTO_ENRUTADO -> {
                // El nodo no pudo emitir uno de nuestros paquetes: se avisa.
                if (d.razonError != 0) {
                    Registro.w(TAG, "El nodo no pudo emitir ${d.idPeticion}: razón ${d.razonError}")
                    alError?.invoke(d.razonError, d.idPeticion)
                    // Y liberamos la espera que le corresponda, si la hay.
                    esperandoAdmin.remove(d.idPeticion)?.second?.invoke(null)
                }
            }
            Meshtastic.PUERTO_ADMIN -> {
                // A payload that fails to parse still releases the wait, but with null. Replies
                // whose id is not pending are ignored.
                val respuesta = runCatching { Meshtastic.adminDeCarga(d.carga) }.getOrNull()
                esperandoAdmin.remove(d.idPeticion)?.second?.invoke(respuesta)
            }
            Meshtastic.PUERTO_TELEMETRIA -> {
                // Solo interesa la batería de nuestro propio nodo.
                if (p.de == miNodo) {
                    runCatching { Meshtastic.bateriaDeTelemetria(d.carga) }.getOrNull()?.let {
                        // alCambio fires only when the value actually changes.
                        if (bateria == null || it != bateria) {
                            bateria = it
                            alCambio?.invoke()
                        }
                    }
                }
            }
            Meshtastic.PUERTO_PRIVADO -> {
                if (p.de != miNodo) {
                    // Our own packets echoed back by the mesh are not delivered as frames.
                    alTrama?.invoke(d.carga, p.de, p.snr, p.rssi, p.canal)
                }
            }
            else -> Unit
        }
    }

    /** Id de paquete al azar. */
    private fun idAlAzar(): Long {
        // This uses all 32 bits, giving 0..0xFFFFFFFF.
        val b = CryptoPrimitives.randomBytes(4)
        return (
            ((b[0].toLong() and 0xffL) shl 24) or ((b[1].toLong() and 0xffL) shl 16) or
                ((b[2].toLong() and 0xffL) shl 8) or (b[3].toLong() and 0xffL)
            )
    }

    override fun emitir(carga: ByteArray, canal: Int, prioridad: Int): Long {
        // A return value of 0 means nothing was sent.
        if (!listo) return 0L
        // Sin configuración LoRa, o con cero saltos, se usan 3.
        val saltos = lora?.saltos?.takeIf { it > 0 } ?: 3
        val id = idAlAzar()
        // Destino 0xFFFFFFFF: difusión a toda la malla.
        val trama = Meshtastic.aRadioPaquete(
            a = Meshtastic.DIFUSION,
            canal = canal,
            id = id,
            carga = carga,
            saltos = saltos,
            prioridad = prioridad,
        )
        // The returned id is the one carried by the packet, so a later port 5 error can be matched
        // by idPeticion.
        return if (tubo.enviar(trama)) id else 0L
    }

    /**
     * Pide una sección de configuración al nodo. [alRespuesta] recibe la
     * respuesta, o null si no se pudo pedir, el nodo la rechazó o venció el plazo.
     */
    fun pedirConfig(seccion: Int, plazoMs: Long = PLAZO_ADMIN_MS, alRespuesta: (Meshtastic.RespuestaAdmin?) -> Unit) {
        // When the node is not ready, alRespuesta runs synchronously with null before this
        // function returns.
        if (!listo || miNodo == 0L) return alRespuesta(null)
        val id = idAlAzar()
        // The wait is registered before sending so a reply that arrives quickly still finds it.
        esperandoAdmin[id] = (ahoraMs() + plazoMs) to alRespuesta
        // El mensaje de administración va dirigido a nuestro propio nodo.
        val mandado = tubo.enviar(
            Meshtastic.aRadioAdmin(miNodo, id, Meshtastic.adminPedirConfig(seccion)),
        )
        // Removing the entry here, like in every other path, means whoever removes it first is the
        // only one that calls alRespuesta.
        if (!mandado) {
            esperandoAdmin.remove(id)
            alRespuesta(null)
        }
    }

    /**
     * Envía al nodo la sección [seccion] ya editada ([crudo]) con la passkey
     * que el nodo dio al contestar a [pedirConfig].
     */
    fun ponerConfig(seccion: Int, crudo: ByteArray, passkey: ByteArray): Boolean {
        if (!listo || miNodo == 0L) return false
        return tubo.enviar(
            Meshtastic.aRadioAdmin(miNodo, idAlAzar(), Meshtastic.adminPonerConfig(seccion, crudo, passkey)),
        )
    }

    /**
     * Cambia un campo varint de la sección [seccion]: pide la sección al nodo,
     * le reescribe el varint del [campo] y la envía otra vez entera.
     */
    fun cambiarCampo(seccion: Int, campo: Int, valor: Long, alHecho: (Boolean) -> Unit) {
        pedirConfig(seccion) { r ->
            val crudo = r?.configCrudo
            // The reply must be for the same section. Otherwise a different section would be
            // rewritten and sent back as this one.
            if (r == null || r.seccion != seccion || crudo == null) {
                Registro.w(TAG, "El nodo no ha dado la sección $seccion: no se cambia nada")
                alHecho(false)
                return@pedirConfig
            }
            // Only the varint of campo changes. The rest of the section is sent back exactly as
            // the node gave it.
            val nuevo = reescribirVarint(crudo, campo, valor)
            val enviado = ponerConfig(seccion, nuevo, r.passkey)
            Registro.i(TAG, "Sección $seccion campo $campo → $valor: ${if (enviado) "enviado al nodo" else "no se pudo enviar"}")
            alHecho(enviado)
        }
    }

    /** Cambia la región LoRa del nodo (sección 6, campo 7). */
    fun cambiarRegion(region: Int, alHecho: (Boolean) -> Unit) = cambiarCampo(Meshtastic.SECCION_LORA, 7, region.toLong(), alHecho)

    /** Apaga la posición GPS del nodo (sección 2, campo 13). */
    fun apagarPosicion(alHecho: (Boolean) -> Unit) = cambiarCampo(Meshtastic.SECCION_POSICION, 13, 0L, alHecho)

    /** Fija el nombre largo y el alias corto que el nodo anuncia a la malla. */
    fun ponerNombre(largo: String, corto: String, alHecho: (Boolean) -> Unit) {
        // La passkey de la sesión llega en la respuesta a pedirConfig; con
        // ella se envía el cambio.
        pedirConfig(Meshtastic.SECCION_DISPOSITIVO) { r ->
            if (r == null || !listo || miNodo == 0L) return@pedirConfig alHecho(false)
            val mandado = tubo.enviar(
                Meshtastic.aRadioAdmin(miNodo, idAlAzar(), Meshtastic.adminPonerNombre(largo, corto, r.passkey)),
            )
            if (mandado) {
                nombreLargo = largo
                // The locally kept alias is trimmed to 4 characters. The value sent to the node is
                // not trimmed here.
                nombreCorto = corto.take(4)
                alCambio?.invoke()
            }
            alHecho(mandado)
        }
    }

    override fun ponerCanal(
        indice: Int,
        nombre: String,
        clave: ByteArray,
        alHecho: (Boolean) -> Unit,
    ) {
        pedirConfig(Meshtastic.SECCION_DISPOSITIVO) { r ->
            if (r == null || !listo || miNodo == 0L) return@pedirConfig alHecho(false)
            // Papel 1: canal principal (índice 0); papel 2: secundario.
            val papel = if (indice == 0) Meshtastic.CANAL_PRINCIPAL else Meshtastic.CANAL_SECUNDARIO
            val mandado = tubo.enviar(
                Meshtastic.aRadioAdmin(
                    miNodo,
                    idAlAzar(),
                    Meshtastic.adminPonerCanal(indice, nombre, clave, papel, r.passkey),
                ),
            )
            Registro.i(TAG, "Canal $indice «$nombre» ${if (indice == 0) "principal" else "secundario"}: ${if (mandado) "enviado al nodo" else "no se pudo enviar"}")
            alHecho(mandado)
        }
    }

    override fun quitarCanal(indice: Int, alHecho: (Boolean) -> Unit) {
        // El principal no se borra; los secundarios van del 1 al 7.
        if (indice !in 1..7) return alHecho(false)
        // Un canal vacío con papel 0 queda deshabilitado.
        pedirConfig(Meshtastic.SECCION_DISPOSITIVO) { r ->
            alHecho(
                if (r == null || !listo || miNodo == 0L) {
                    false
                } else {
                    tubo.enviar(
                        Meshtastic.aRadioAdmin(
                            miNodo,
                            idAlAzar(),
                            Meshtastic.adminPonerCanal(
                                indice,
                                "",
                                ByteArray(0),
                                Meshtastic.CANAL_DESACTIVADO,
                                r.passkey,
                            ),
                        ),
                    )
                },
            )
        }
    }

    override fun mantenimiento(ahora: Long) {
        // A reply or an error may remove the same entry while this loop runs. Because remove
        // returns null for the loser, each callback runs at most once. An entry expires only once
        // ahora is strictly past its deadline.
        for ((id, par) in esperandoAdmin) {
            if (ahora > par.first) esperandoAdmin.remove(id)?.second?.invoke(null)
        }
    }

    override fun modem(): TiempoDeAire.Modem {
        // Sin configuración LoRa todavía se supone el preajuste 0.
        lora?.let { l -> TiempoDeAire.modem(l)?.let { return it } }
        return TiempoDeAire.modemDePreajuste(0)
    }

    override val cargaMaxima: Int
        get() = Meshtastic.CARGA_MAXIMA

    override val limiteDeEmisionPorMil: Int
        get() = Meshtastic.limiteDeEmisionPorMil(lora?.region ?: 0)

    /** Solo se emite con el nodo listo, sin modo licenciado, con región fijada y emisión activa. */
    override val puedeEmitir: Boolean
        get() = listo && !licenciado && lora?.let { it.region != 0 && it.emisionActiva } == true

    private companion object {
        const val TAG = "ClienteMalla"
        const val PLAZO_ADMIN_MS = 60_000L
    }
}
