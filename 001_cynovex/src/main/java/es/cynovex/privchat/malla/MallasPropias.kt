package es.cynovex.privchat.malla

import es.cynovex.p2pmsg.comun.aHex
import es.cynovex.p2pmsg.comun.sha256
import es.cynovex.p2pmsg.storage.SecureStorage

/**
 * Las mallas privadas que el usuario tiene en el nodo, cada una con su codigo,
 * y que contacto usa cada una.
 *
 * Ocupan las ranuras 0..MAX_INDICE (la 0 es la de las aparte); se vuelcan al
 * nodo al crearse y se quitan de el al quitarse.
 */
class MallasPropias(
    private val storage: SecureStorage,
    private val nodo: () -> RadioMalla? = { null },
) {

    /**
     * Crea una malla nueva, la guarda y la mete en el nodo. Devuelve null si no
     * se pudo crear o no queda ranura. [alNodo] recibe false si no hay nodo listo.
     *
     * [aparte] la guarda en la ranura 0.
     */
    fun crear(nombre: String, aparte: Boolean, alNodo: (Boolean) -> Unit = {}): Pair<Int, MallaPropia>? {
        // A failure building the mesh is swallowed and reported as null, the same as having no
        // free slot.
        val malla = runCatching { MallaPropia.nueva(nombre, aparte = aparte) }.getOrNull() ?: return null
        val indice = guardar(malla) ?: return null
        // The mesh stays stored even when the node is not ready or rejects it; reponerEnNodo can
        // push it again later.
        ponerEnNodo(indice, malla, alNodo)
        return indice to malla
    }

    /** Guarda la del otro y asigna a ese contacto a ella. */
    fun usar(peerId: String, enlace: String, alNodo: (Boolean) -> Unit = {}): Pair<Int, MallaPropia>? {
        val malla = MallaPropia.deEnlace(enlace) ?: return null
        val indice = guardar(malla) ?: return null
        // asignar clears the pending flag, so a mesh taken from the other's link counts as
        // confirmed straight away.
        asignar(peerId, indice)
        ponerEnNodo(indice, malla, alNodo)
        return indice to malla
    }

    /** Quita la malla y la sala del nodo, a la vez. */
    fun quitarConNodo(indice: Int, alNodo: (Boolean) -> Unit = {}) {
        // Storage is cleared before touching the node, so it is removed locally even if the node
        // fails. Slot 0 is never removed from the node, and alNodo gets false.
        quitar(indice)
        val c = nodo()
        if (c != null && c.listo && indice in 1..MAX_INDICE) c.quitarCanal(indice, alNodo)
        else alNodo(false)
    }

    /** Vuelca al nodo todas las mallas propias guardadas. */
    fun reponerEnNodo() {
        // Per-slot results are ignored here.
        for (p in listar()) ponerEnNodo(p.indice, p.malla) { }
    }

    private fun ponerEnNodo(indice: Int, malla: MallaPropia, alNodo: (Boolean) -> Unit) {
        val c = nodo()
        if (c != null && c.listo) c.ponerCanal(indice, malla.nombre, malla.clave, alNodo)
        else alNodo(false)
    }

    class Propia(val indice: Int, val malla: MallaPropia)

    /** Las mallas propias existentes, por orden de ranura. */
    fun listar(): List<Propia> = (0..MAX_INDICE).mapNotNull { i ->
        val enlace = storage.getSetting("$CLAVE_PROPIA$i")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        /**
         * A link that cannot be parsed is skipped, so guardar sees that slot as free.
         */
        MallaPropia.deEnlace(enlace)?.let { Propia(i, it) }
    }

    // Each call reads every slot from storage.
    fun de(indice: Int): MallaPropia? = listar().firstOrNull { it.indice == indice }?.malla

    /**
     * Guarda la malla. Devuelve el indice, o null si no queda ranura libre.
     * Una malla ya guardada devuelve su ranura.
     *
     * Las aparte van siempre a la ranura 0.
     */
    fun guardar(malla: MallaPropia): Int? {
        // Saving an equal mesh again returns its slot without a second copy.
        listar().firstOrNull { it.malla == malla }?.let { return it.indice }
        // Slot 0 is overwritten with no check for what it held.
        val indice = if (malla.aparte) 0
            else (1..MAX_INDICE).firstOrNull { de(it) == null } ?: return null
        storage.setSetting("$CLAVE_PROPIA$indice", malla.enlace())
        return indice
    }

    fun quitar(indice: Int) {
        // Los contactos que la usaban vuelven al canal 0
        storage.listContacts().map { it.peerId }.forEach {
            if (canalAsignado(it) == indice) asignar(it, 0)
        }
        storage.setSetting("$CLAVE_PROPIA$indice", "")
    }

    /**
     * El canal configurado para [peerId], o 0 si no hay uno valido.
     *
     * No dice si el otro lo usa de verdad; para eso esta [canalDe].
     */
    fun canalAsignado(peerId: String): Int =
        storage.getSetting("$CLAVE_CANAL$peerId")?.toIntOrNull()
            ?.let { i -> if (i in 0..MAX_INDICE && (i == 0 || de(i) != null)) i else null } ?: 0

    /**
     * El canal por el que hablar con [peerId]: el asignado, salvo que siga
     * pendiente de confirmar y no se sepa que lo usa ([laUsa]); entonces el 0.
     */
    fun canalDe(peerId: String): Int {
        val asignado = canalAsignado(peerId)
        // A pending assignment with no proof of use falls back to channel 0, so messages still
        // reach the other.
        if (asignado != 0 && storage.getSetting("$CLAVE_PENDIENTE$peerId") == "1" && !laUsa(peerId)) return 0
        return asignado
    }

    fun asignar(peerId: String, indice: Int) {
        storage.setSetting("$CLAVE_CANAL$peerId", indice.toString())
        // No queda pendiente de confirmar
        storage.setSetting("$CLAVE_PENDIENTE$peerId", "")
    }

    /**
     * Asigna la malla a [peerId] dejandola pendiente de confirmar, salvo que
     * sea el canal 0.
     */
    fun asignarAlCrear(peerId: String, indice: Int) {
        storage.setSetting("$CLAVE_CANAL$peerId", indice.toString())
        // Channel 0 is never left pending.
        storage.setSetting("$CLAVE_PENDIENTE$peerId", if (indice == 0) "" else "1")
    }

    // -- Confirmar que el otro usa esta malla --

    fun propiaDe(peerId: String): Propia? = canalAsignado(peerId).let { i -> de(i)?.let { Propia(i, it) } }

    /**
     * El nodo oyo algo de [peerId] por el canal [canal]. Si es el de su malla
     * propia, se anota que la usa y deja de estar pendiente.
     */
    fun anotarOido(peerId: String, canal: Int) {
        val propia = propiaDe(peerId) ?: return
        // Only traffic on the assigned slot counts as confirmation.
        if (propia.indice != canal) return
        // The note holds a hash of the current key, so replacing the mesh in that slot makes laUsa
        // false again.
        val marca = marca(propia.malla)
        // Writes only on change, to avoid redundant storage writes.
        if (storage.getSetting("$CLAVE_USA$peerId") != marca) storage.setSetting("$CLAVE_USA$peerId", marca)
        if (storage.getSetting("$CLAVE_PENDIENTE$peerId") == "1") storage.setSetting("$CLAVE_PENDIENTE$peerId", "")
    }

    /** Si se ha anotado que [peerId] usa su malla propia actual. */
    fun laUsa(peerId: String): Boolean {
        val propia = propiaDe(peerId) ?: return false
        return storage.getSetting("$CLAVE_USA$peerId") == marca(propia.malla)
    }

    /** La marca de la malla, sacada del sha256 de su clave, y nunca su secreto. */
    private fun marca(malla: MallaPropia): String = aHex(sha256(malla.clave)).take(16)

    /** Que pasa con la malla propia de [peerId] ahora. */
    enum class Uso {
        /** Se ha anotado que la usa. */
        LA_USA,
        /** Todavia no se sabe nada. */
        SIN_NOTICIAS,
        /** Sin respuesta por la suya desde hace SIN_RESPUESTA_MS o mas. */
        SIN_RESPUESTA,
        /** Sin respuesta por la suya, pero desde entonces se le oye por el canal 0. */
        POR_LA_DE_TODOS,
    }

    /**
     * El [Uso] de la malla propia de [peerId], o null si no tiene. Solo se da
     * por sin respuesta pasados SIN_RESPUESTA_MS.
     */
    fun uso(peerId: String, transporte: TransporteMalla, ahora: Long): Uso? {
        val propia = propiaDe(peerId) ?: return null
        val desde = transporte.sinRespuestaDesde(peerId, propia.indice)
        // With no recorded silence (desde null), the result comes only from laUsa.
        if (desde != null && ahora - desde >= SIN_RESPUESTA_MS) {
            // Se le ha oido por el canal 0 despues de dejar de responder por la suya
            val porTodos = propia.indice != 0 && (transporte.oidoPorCanal(peerId, 0) ?: 0L) >= desde
            return if (porTodos) Uso.POR_LA_DE_TODOS else Uso.SIN_RESPUESTA
        }
        return if (laUsa(peerId)) Uso.LA_USA else Uso.SIN_NOTICIAS
    }

    // Keys take the slot or peerId as suffix, e.g. "malla_canal_" + peerId. SIN_RESPUESTA_MS is
    // 600000.
    companion object {
        /** Ultima ranura. */
        const val MAX_INDICE: Int = 7
        /** 10 minutos. */
        const val SIN_RESPUESTA_MS = 10 * 60 * 1000L
        private const val CLAVE_PROPIA: String = "malla_propia_"
        private const val CLAVE_CANAL = "malla_canal_"
        private const val CLAVE_USA = "malla_usa_"
        private const val CLAVE_PENDIENTE = "malla_pendiente_"
    }
}
