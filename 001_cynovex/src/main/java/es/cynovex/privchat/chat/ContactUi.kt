package es.cynovex.privchat.chat

/**
 * Un contacto de la lista de chats, con su estado:
 *
 *  - verified  : el contacto está verificado;
 *  - pending   : contacto guardado pero aún pendiente;
 *  - pendienteClaves / pendienteRechazada : a la espera de confirmaciones / rechazada;
 *  - tieneSesion / sesionRota / puedoRehacerSesion : estado de la sesión con él;
 *  - nombreLocal / nombreCorto / nombreVisible / nombreAutomatico : alias y
 *                nombres a mostrar;
 *  - grupos    : nombres de los grupos en común.
 */
data class ContactUi(
    val peerId: String,
    val name: String,
    val address: String?,
    val verified: Boolean,
    /** Huella del contacto; la UI oculta la sección cuando está vacía. */
    val fingerprint: String,
    val lastMessage: String?,
    val pending: Boolean,
    /** Si hay sesión con él. */
    val tieneSesion: Boolean = true,
    /** Hilo con ruptura de sesión detectada. */
    val sesionRota: Boolean = false,
    /** Ruptura que se puede salvar rehaciendo el emparejamiento. */
    val puedoRehacerSesion: Boolean = false,
    /** Foto del contacto. null = sin foto: el contacto se ve como iniciales. */
    val foto: ByteArray? = null,
    /** Contacto bloqueado. */
    val bloqueado: Boolean = false,
    /** Su versión de la app entiende lectura única. */
    val soportaUnaVez: Boolean = false,
    /** Fila de uno mismo. */
    val esPropio: Boolean = false,
    /** Este contacto ha caducado. */
    val caducado: Boolean = false,
    /** A la espera de las confirmaciones de claves. */
    val pendienteClaves: Boolean = false,
    /** La confirmación pendiente fue rechazada. */
    val pendienteRechazada: Boolean = false,
    /** Cuántos envíos quedan pendientes para este contacto. 0 = nada pendiente. */
    val pendientes: Int = 0,
    /** TTL del temporizador propio del chat (segundos), null si off. */
    val ephemeralTtl: Int?,
    /** Invitación por la que se vinculó el contacto, null si ninguna. */
    val viaInvitation: String?,
    /** Vinculado usando una invitación del propio contacto. */
    val usedTheirInvitation: Boolean,
    /** Mensajes sin leer — badge de la fila. */
    val unread: Int = 0,
    /** Nombre del grupo del que vino el contacto, null si ninguno. */
    val viaGrupo: String? = null,
    /** Imagen de fondo del chat, null por defecto. */
    val fondo: String? = null,
    /** El contacto soporta Reels. */
    val soportaReels: Boolean = false,
    /** Este contacto está excluido de los Reels. */
    val reelsExcluido: Boolean = false,
    /** Los Reels de este contacto están ocultos. */
    val reelsOcultos: Boolean = false,
    /** Nombre a mostrar, null si ninguno. */
    val nombreVisible: String? = null,
    /** El nombre visible es un nombre automático. */
    val nombreAutomatico: Boolean = false,
    /** El contacto soporta el canal de medios grandes. */
    val soportaGrande: Boolean = false,
    /** Alias local del contacto; por defecto, su nombre. */
    val nombreLocal: String = name,
    /** Versión acortada del nombre; por defecto, su nombre. */
    val nombreCorto: String = name,
    /** Nombres de los grupos en común con este contacto. */
    val grupos: List<String> = emptyList(),
)
