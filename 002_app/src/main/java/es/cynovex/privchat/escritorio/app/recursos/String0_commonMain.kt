/*
 * Gives every app text a lazily built StringResource that points at one line of a single .cvr file
 * on the classpath, so the resources library reads only that line when stringResource asks for it.
 * Each descriptor comes from cadena, which pairs the id "string:" plus the name with one
 * ResourceItem holding the path, start byte and length. The ranges lie end to end in the text
 * order of the names, each starting one byte after the previous one ends. A change in any line's
 * length therefore moves every later offset. The file-wide opt-in is needed because ResourceItem
 * belongs to the library's InternalResourceApi.
 */
@file:OptIn(InternalResourceApi::class)

package es.cynovex.privchat.escritorio.app.recursos

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Los textos están en values/strings.xml; la biblioteca no lee ese XML, sino
 * values/strings.commonMain.cvr, con una línea "string|nombre|texto en Base64" por cadena y en el
 * mismo orden. Cada accesor da el desplazamiento y la longitud en bytes de su línea (sin el salto),
 * así que al cambiar un texto hay que rehacer el .cvr y los números de aquí.
 */
private const val CVR: String = "composeResources/es.cynovex.privchat.escritorio.app.recursos/values/strings.commonMain.cvr"

/** El descriptor de la cadena [nombre], cuya línea empieza en [desde] y mide [largo] bytes. */
private fun cadena(nombre: String, desde: Long, largo: Long): StringResource =
    StringResource("string:$nombre", nombre, setOf(ResourceItem(setOf(), CVR, desde, largo)))

/**
 * The first range opens at byte 10, so 10 bytes of the .cvr come before it. Its 28 bytes split
 * into 7 for "string|", 12 for the name, 1 for the second bar and 8 of Base64.
 */
internal val Res.string.action_close: StringResource by lazy { cadena("action_close", 10, 28) }
/**
 * Begins at 10 + 28 + 1 = 39, where the extra byte is the newline that each length leaves out. Its
 * 55 bytes minus the 23 of prefix, name and bar leave 32 of Base64. Padded Base64 always comes in
 * multiples of 4, which gives a quick check on any length typed here.
 */
internal val Res.string.adjunto_una_vez: StringResource by lazy { cadena("adjunto_una_vez", 39, 55) }
/**
 * Like every accessor here, it is built by lazy on the first read, and the same StringResource is
 * returned afterwards. It starts at 39 + 55 + 1 = 95.
 */
internal val Res.string.agenda_cambiar_fecha: StringResource by lazy { cadena("agenda_cambiar_fecha", 95, 48) }
/**
 * The seven short day names differ only in their encoded run. After the 26 bytes of prefix,
 * 18-character name and bar, a length of 30 leaves 4 bytes of Base64 and a length of 34 leaves 8.
 */
internal val Res.string.agenda_dia_corto_1: StringResource by lazy { cadena("agenda_dia_corto_1", 144, 30) }
internal val Res.string.agenda_dia_corto_2: StringResource by lazy { cadena("agenda_dia_corto_2", 175, 30) }
internal val Res.string.agenda_dia_corto_3: StringResource by lazy { cadena("agenda_dia_corto_3", 206, 34) }
internal val Res.string.agenda_dia_corto_4: StringResource by lazy { cadena("agenda_dia_corto_4", 241, 30) }
internal val Res.string.agenda_dia_corto_5: StringResource by lazy { cadena("agenda_dia_corto_5", 272, 30) }
internal val Res.string.agenda_dia_corto_6: StringResource by lazy { cadena("agenda_dia_corto_6", 303, 34) }
internal val Res.string.agenda_dia_corto_7: StringResource by lazy { cadena("agenda_dia_corto_7", 338, 30) }
/**
 * The seven initials are all 32 bytes long, so each one starts 33 bytes after the one before: 369,
 * 402, 435, 468, 501, 534 and 567.
 */
internal val Res.string.agenda_dia_inicial_1: StringResource by lazy { cadena("agenda_dia_inicial_1", 369, 32) }
internal val Res.string.agenda_dia_inicial_2: StringResource by lazy { cadena("agenda_dia_inicial_2", 402, 32) }
internal val Res.string.agenda_dia_inicial_3: StringResource by lazy { cadena("agenda_dia_inicial_3", 435, 32) }
internal val Res.string.agenda_dia_inicial_4: StringResource by lazy { cadena("agenda_dia_inicial_4", 468, 32) }
internal val Res.string.agenda_dia_inicial_5: StringResource by lazy { cadena("agenda_dia_inicial_5", 501, 32) }
internal val Res.string.agenda_dia_inicial_6: StringResource by lazy { cadena("agenda_dia_inicial_6", 534, 32) }
internal val Res.string.agenda_dia_inicial_7: StringResource by lazy { cadena("agenda_dia_inicial_7", 567, 32) }
/**
 * Follows the last initial at 567 + 32 + 1 = 600. A suffix such as _anio sorts after the bare
 * name, so agenda_formato_dia_anio comes next at 647.
 */
internal val Res.string.agenda_formato_dia: StringResource by lazy { cadena("agenda_formato_dia", 600, 46) }
internal val Res.string.agenda_formato_dia_anio: StringResource by lazy { cadena("agenda_formato_dia_anio", 647, 59) }
internal val Res.string.agenda_formato_mes: StringResource by lazy { cadena("agenda_formato_mes", 707, 42) }
internal val Res.string.agenda_mes_1: StringResource by lazy { cadena("agenda_mes_1", 750, 28) }
/**
 * Names sort as text, not as numbers, so months 10 to 12 sit between month 1 and month 2, both
 * here and in the .cvr. A new name has to go into its text-order slot and push every later offset.
 */
internal val Res.string.agenda_mes_10: StringResource by lazy { cadena("agenda_mes_10", 779, 33) }
internal val Res.string.agenda_mes_11: StringResource by lazy { cadena("agenda_mes_11", 813, 33) }
internal val Res.string.agenda_mes_12: StringResource by lazy { cadena("agenda_mes_12", 847, 33) }
/**
 * Resumes after month 12 at 847 + 33 + 1 = 881.
 */
internal val Res.string.agenda_mes_2: StringResource by lazy { cadena("agenda_mes_2", 881, 32) }
internal val Res.string.agenda_mes_3: StringResource by lazy { cadena("agenda_mes_3", 914, 28) }
internal val Res.string.agenda_mes_4: StringResource by lazy { cadena("agenda_mes_4", 943, 28) }
internal val Res.string.agenda_mes_5: StringResource by lazy { cadena("agenda_mes_5", 972, 28) }
internal val Res.string.agenda_mes_6: StringResource by lazy { cadena("agenda_mes_6", 1001, 28) }
internal val Res.string.agenda_mes_7: StringResource by lazy { cadena("agenda_mes_7", 1030, 28) }
internal val Res.string.agenda_mes_8: StringResource by lazy { cadena("agenda_mes_8", 1059, 28) }
/**
 * The 36-byte month 9 leaves 16 bytes of Base64 after its 20 of prefix, name and bar. That is
 * twice the 8 of months 1 and 3 to 8.
 */
internal val Res.string.agenda_mes_9: StringResource by lazy { cadena("agenda_mes_9", 1088, 36) }
/**
 * Digits sort before letters, so every agenda_mes_N line comes before the short forms. The short
 * forms start here at 1088 + 36 + 1 = 1125 and again put 10 to 12 before 2.
 */
internal val Res.string.agenda_mes_corto_1: StringResource by lazy { cadena("agenda_mes_corto_1", 1125, 30) }
internal val Res.string.agenda_mes_corto_10: StringResource by lazy { cadena("agenda_mes_corto_10", 1156, 31) }
internal val Res.string.agenda_mes_corto_11: StringResource by lazy { cadena("agenda_mes_corto_11", 1188, 31) }
internal val Res.string.agenda_mes_corto_12: StringResource by lazy { cadena("agenda_mes_corto_12", 1220, 31) }
internal val Res.string.agenda_mes_corto_2: StringResource by lazy { cadena("agenda_mes_corto_2", 1252, 30) }
internal val Res.string.agenda_mes_corto_3: StringResource by lazy { cadena("agenda_mes_corto_3", 1283, 30) }
internal val Res.string.agenda_mes_corto_4: StringResource by lazy { cadena("agenda_mes_corto_4", 1314, 30) }
internal val Res.string.agenda_mes_corto_5: StringResource by lazy { cadena("agenda_mes_corto_5", 1345, 30) }
internal val Res.string.agenda_mes_corto_6: StringResource by lazy { cadena("agenda_mes_corto_6", 1376, 30) }
internal val Res.string.agenda_mes_corto_7: StringResource by lazy { cadena("agenda_mes_corto_7", 1407, 30) }
internal val Res.string.agenda_mes_corto_8: StringResource by lazy { cadena("agenda_mes_corto_8", 1438, 30) }
internal val Res.string.agenda_mes_corto_9: StringResource by lazy { cadena("agenda_mes_corto_9", 1469, 30) }
/**
 * agenda_poner_fecha sorts before agenda_primer_dia because o comes before r. It starts at 1469 +
 * 30 + 1 = 1500.
 */
internal val Res.string.agenda_poner_fecha: StringResource by lazy { cadena("agenda_poner_fecha", 1500, 42) }
internal val Res.string.agenda_primer_dia: StringResource by lazy { cadena("agenda_primer_dia", 1543, 29) }
internal val Res.string.buscando_qr: StringResource by lazy { cadena("buscando_qr", 1573, 55) }
internal val Res.string.canal_unirse_btn: StringResource by lazy { cadena("canal_unirse_btn", 1629, 44) }
/**
 * A name that is a prefix of another sorts first, so cancel comes before cancelar, which starts at
 * 1674 + 26 + 1 = 1701.
 */
internal val Res.string.cancel: StringResource by lazy { cadena("cancel", 1674, 26) }
internal val Res.string.cancelar: StringResource by lazy { cadena("cancelar", 1701, 28) }
internal val Res.string.cerrar: StringResource by lazy { cadena("cerrar", 1730, 22) }
/**
 * confianza_invitacion opens at 1730 + 22 + 1 = 1753, and its _expl line follows at 1753 + 48 + 1
 * = 1802. The presentado and verificado pairs follow the same pattern.
 */
internal val Res.string.confianza_invitacion: StringResource by lazy { cadena("confianza_invitacion", 1753, 48) }
internal val Res.string.confianza_invitacion_expl: StringResource by lazy { cadena("confianza_invitacion_expl", 1802, 121) }
internal val Res.string.confianza_presentado: StringResource by lazy { cadena("confianza_presentado", 1924, 44) }
internal val Res.string.confianza_presentado_expl: StringResource by lazy { cadena("confianza_presentado_expl", 1969, 125) }
internal val Res.string.confianza_verificado: StringResource by lazy { cadena("confianza_verificado", 2095, 44) }
internal val Res.string.confianza_verificado_expl: StringResource by lazy { cadena("confianza_verificado_expl", 2140, 89) }
/**
 * copiar comes before copied because a sorts before e, so copied starts at 2230 + 22 + 1 = 2253.
 */
internal val Res.string.copiar: StringResource by lazy { cadena("copiar", 2230, 22) }
internal val Res.string.copied: StringResource by lazy { cadena("copied", 2253, 34) }
internal val Res.string.crear_malla_boton: StringResource by lazy { cadena("crear_malla_boton", 2288, 41) }
/**
 * A longer text only widens the encoded run: 111 bytes minus the 23 of prefix, name and bar leave
 * 88 of Base64.
 */
internal val Res.string.delete_msg_text: StringResource by lazy { cadena("delete_msg_text", 2330, 111) }
internal val Res.string.delete_msg_title: StringResource by lazy { cadena("delete_msg_title", 2442, 56) }
internal val Res.string.denuncia_tipo_canal: StringResource by lazy { cadena("denuncia_tipo_canal", 2499, 35) }
internal val Res.string.denuncia_tipo_contacto: StringResource by lazy { cadena("denuncia_tipo_contacto", 2535, 42) }
internal val Res.string.denuncia_tipo_grupo: StringResource by lazy { cadena("denuncia_tipo_grupo", 2578, 35) }
internal val Res.string.denuncia_tipo_historia: StringResource by lazy { cadena("denuncia_tipo_historia", 2614, 42) }
internal val Res.string.denuncia_tipo_otro: StringResource by lazy { cadena("denuncia_tipo_otro", 2657, 34) }
internal val Res.string.donate_btc_explanation: StringResource by lazy { cadena("donate_btc_explanation", 2692, 170) }
internal val Res.string.donate_btc_title: StringResource by lazy { cadena("donate_btc_title", 2863, 60) }
internal val Res.string.donate_copy: StringResource by lazy { cadena("donate_copy", 2924, 35) }
internal val Res.string.donate_fingerprint: StringResource by lazy { cadena("donate_fingerprint", 2960, 42) }
internal val Res.string.donate_fingerprint_check: StringResource by lazy { cadena("donate_fingerprint_check", 3003, 112) }
internal val Res.string.donate_intro: StringResource by lazy { cadena("donate_intro", 3116, 144) }
internal val Res.string.donate_qr: StringResource by lazy { cadena("donate_qr", 3261, 25) }
internal val Res.string.donate_title: StringResource by lazy { cadena("donate_title", 3287, 28) }
internal val Res.string.donate_verify_explanation: StringResource by lazy { cadena("donate_verify_explanation", 3316, 185) }
internal val Res.string.donate_verify_title: StringResource by lazy { cadena("donate_verify_title", 3502, 71) }
internal val Res.string.donate_why_no_plain_btc: StringResource by lazy { cadena("donate_why_no_plain_btc", 3574, 71) }
/**
 * The longest line in the table is 207 bytes. Of these, 43 are prefix, a 35-character name and
 * bar, leaving 164 of Base64. The next string starts at 3646 + 207 + 1 = 3854.
 */
internal val Res.string.donate_why_no_plain_btc_explanation: StringResource by lazy { cadena("donate_why_no_plain_btc_explanation", 3646, 207) }
internal val Res.string.donate_xmr_explanation: StringResource by lazy { cadena("donate_xmr_explanation", 3854, 102) }
internal val Res.string.donate_xmr_title: StringResource by lazy { cadena("donate_xmr_title", 3957, 40) }
internal val Res.string.eliminar_todos_texto: StringResource by lazy { cadena("eliminar_todos_texto", 3998, 112) }
internal val Res.string.eliminar_todos_titulo: StringResource by lazy { cadena("eliminar_todos_titulo", 4111, 61) }
/**
 * estado_en_buzon starts at 4111 + 61 + 1 = 4173. estado_en_cola comes before
 * estado_en_cola_intentos by the same prefix rule as cancel.
 */
internal val Res.string.estado_en_buzon: StringResource by lazy { cadena("estado_en_buzon", 4173, 39) }
internal val Res.string.estado_en_cola: StringResource by lazy { cadena("estado_en_cola", 4213, 34) }
internal val Res.string.estado_en_cola_intentos: StringResource by lazy { cadena("estado_en_cola_intentos", 4248, 63) }
internal val Res.string.estado_en_paquete: StringResource by lazy { cadena("estado_en_paquete", 4312, 61) }
internal val Res.string.estado_entregado: StringResource by lazy { cadena("estado_entregado", 4374, 36) }
internal val Res.string.estado_fallido: StringResource by lazy { cadena("estado_fallido", 4411, 46) }
internal val Res.string.estado_perdido: StringResource by lazy { cadena("estado_perdido", 4458, 34) }
internal val Res.string.estado_por_radio: StringResource by lazy { cadena("estado_por_radio", 4493, 48) }
internal val Res.string.estado_programado: StringResource by lazy { cadena("estado_programado", 4542, 49) }
internal val Res.string.estado_sin_confirmar: StringResource by lazy { cadena("estado_sin_confirmar", 4592, 40) }
internal val Res.string.fecha_ayer: StringResource by lazy { cadena("fecha_ayer", 4633, 26) }
/**
 * The shortest line: 17 bytes of prefix, 9-character name and bar, plus a single 4-byte Base64
 * group. It starts at 4633 + 26 + 1 = 4660.
 */
internal val Res.string.fecha_hoy: StringResource by lazy { cadena("fecha_hoy", 4660, 21) }
internal val Res.string.fondo_none: StringResource by lazy { cadena("fondo_none", 4682, 30) }
internal val Res.string.fondo_titulo_dialogo: StringResource by lazy { cadena("fondo_titulo_dialogo", 4713, 48) }
internal val Res.string.forward_none: StringResource by lazy { cadena("forward_none", 4762, 96) }
internal val Res.string.malla_propia_actual: StringResource by lazy { cadena("malla_propia_actual", 4859, 43) }
/**
 * The aparte entries run in prefix order: the bare name first, then _canal, then _texto, because a
 * bare name comes before its suffixed forms.
 */
internal val Res.string.malla_propia_aparte: StringResource by lazy { cadena("malla_propia_aparte", 4903, 43) }
internal val Res.string.malla_propia_aparte_canal: StringResource by lazy { cadena("malla_propia_aparte_canal", 4947, 69) }
internal val Res.string.malla_propia_aparte_texto: StringResource by lazy { cadena("malla_propia_aparte_texto", 5017, 117) }
internal val Res.string.malla_propia_copiado: StringResource by lazy { cadena("malla_propia_copiado", 5135, 48) }
internal val Res.string.malla_propia_dejada: StringResource by lazy { cadena("malla_propia_dejada", 5184, 67) }
internal val Res.string.malla_propia_dejar: StringResource by lazy { cadena("malla_propia_dejar", 5252, 46) }
internal val Res.string.malla_propia_mensaje: StringResource by lazy { cadena("malla_propia_mensaje", 5299, 84) }
/**
 * Starts at 5299 + 84 + 1 = 5384. Its 103 bytes minus the 35 of prefix, 27-character name and bar
 * leave 68, which is seventeen Base64 groups.
 */
internal val Res.string.malla_propia_nodo_pendiente: StringResource by lazy { cadena("malla_propia_nodo_pendiente", 5384, 103) }
internal val Res.string.malla_propia_nombre: StringResource by lazy { cadena("malla_propia_nombre", 5488, 51) }
internal val Res.string.malla_propia_privada: StringResource by lazy { cadena("malla_propia_privada", 5540, 48) }
internal val Res.string.malla_propia_privada_canal: StringResource by lazy { cadena("malla_propia_privada_canal", 5589, 50) }
internal val Res.string.malla_propia_privada_texto: StringResource by lazy { cadena("malla_propia_privada_texto", 5640, 110) }
internal val Res.string.malla_propia_reenviado: StringResource by lazy { cadena("malla_propia_reenviado", 5751, 62) }
internal val Res.string.malla_propia_reenviar: StringResource by lazy { cadena("malla_propia_reenviar", 5814, 53) }
internal val Res.string.malla_propia_sin_sitio: StringResource by lazy { cadena("malla_propia_sin_sitio", 5868, 86) }
/**
 * This line opens at 5868 + 86 + 1 = 5955. After its prefix, name and bar, 134 - 26 = 108 bytes of
 * Base64 follow.
 */
internal val Res.string.malla_propia_texto: StringResource by lazy { cadena("malla_propia_texto", 5955, 134) }
internal val Res.string.malla_propia_titulo: StringResource by lazy { cadena("malla_propia_titulo", 6090, 47) }
internal val Res.string.malla_propia_usada: StringResource by lazy { cadena("malla_propia_usada", 6138, 62) }
internal val Res.string.malla_propia_usar_desde_mensaje: StringResource by lazy { cadena("malla_propia_usar_desde_mensaje", 6201, 67) }
internal val Res.string.mensajes_nuevos: StringResource by lazy { cadena("mensajes_nuevos", 6269, 43) }
internal val Res.string.miembro_sin_nombre: StringResource by lazy { cadena("miembro_sin_nombre", 6313, 42) }
/**
 * msg_delete comes before msg_desfijar because l sorts before s at the first letter where they
 * differ.
 */
internal val Res.string.msg_delete: StringResource by lazy { cadena("msg_delete", 6356, 42) }
internal val Res.string.msg_desfijar: StringResource by lazy { cadena("msg_desfijar", 6399, 32) }
internal val Res.string.msg_edit: StringResource by lazy { cadena("msg_edit", 6432, 24) }
internal val Res.string.msg_eliminar_todos: StringResource by lazy { cadena("msg_eliminar_todos", 6457, 54) }
internal val Res.string.msg_fijar: StringResource by lazy { cadena("msg_fijar", 6512, 25) }
internal val Res.string.msg_guardar_adjunto: StringResource by lazy { cadena("msg_guardar_adjunto", 6538, 51) }
internal val Res.string.msg_pendiente: StringResource by lazy { cadena("msg_pendiente", 6590, 49) }
internal val Res.string.msg_priv: StringResource by lazy { cadena("msg_priv", 6640, 44) }
internal val Res.string.msg_quitar_pendiente: StringResource by lazy { cadena("msg_quitar_pendiente", 6685, 52) }
internal val Res.string.msg_recordatorio: StringResource by lazy { cadena("msg_recordatorio", 6738, 48) }
internal val Res.string.msg_reply: StringResource by lazy { cadena("msg_reply", 6787, 29) }
internal val Res.string.msg_select: StringResource by lazy { cadena("msg_select", 6817, 34) }
internal val Res.string.no_es_una_imagen: StringResource by lazy { cadena("no_es_una_imagen", 6852, 64) }
internal val Res.string.portapapeles_sin_imagen: StringResource by lazy { cadena("portapapeles_sin_imagen", 6917, 87) }
/**
 * Starts at 6917 + 87 + 1 = 7005, right after the longer clipboard line before it.
 */
internal val Res.string.prog_cancelar: StringResource by lazy { cadena("prog_cancelar", 7005, 41) }
internal val Res.string.prog_enviar_ahora: StringResource by lazy { cadena("prog_enviar_ahora", 7047, 41) }
internal val Res.string.qr_apunta: StringResource by lazy { cadena("qr_apunta", 7089, 61) }
internal val Res.string.qr_desde_fichero: StringResource by lazy { cadena("qr_desde_fichero", 7151, 52) }
internal val Res.string.qr_desde_portapapeles: StringResource by lazy { cadena("qr_desde_portapapeles", 7204, 57) }
internal val Res.string.qr_elige_camara: StringResource by lazy { cadena("qr_elige_camara", 7262, 43) }
/**
 * Starts at 7262 + 43 + 1 = 7306. The qr_error_ names then run permiso, sin_flujo and sin_nativa
 * in letter order.
 */
internal val Res.string.qr_error_permiso: StringResource by lazy { cadena("qr_error_permiso", 7306, 92) }
internal val Res.string.qr_error_sin_flujo: StringResource by lazy { cadena("qr_error_sin_flujo", 7399, 58) }
internal val Res.string.qr_error_sin_nativa: StringResource by lazy { cadena("qr_error_sin_nativa", 7458, 83) }
internal val Res.string.qr_nada_en_la_imagen: StringResource by lazy { cadena("qr_nada_en_la_imagen", 7542, 80) }
internal val Res.string.qr_sin_camara: StringResource by lazy { cadena("qr_sin_camara", 7623, 65) }
/**
 * Within the rec_ names, digits come before letters, giving rec_1h, then rec_3h, then rec_clear.
 * rec_1h opens at 7623 + 65 + 1 = 7689.
 */
internal val Res.string.rec_1h: StringResource by lazy { cadena("rec_1h", 7689, 38) }
internal val Res.string.rec_3h: StringResource by lazy { cadena("rec_3h", 7728, 38) }
internal val Res.string.rec_clear: StringResource by lazy { cadena("rec_clear", 7767, 45) }
internal val Res.string.rec_custom: StringResource by lazy { cadena("rec_custom", 7813, 50) }
internal val Res.string.rec_tomorrow: StringResource by lazy { cadena("rec_tomorrow", 7864, 44) }
/**
 * Raiz reads this text with stringResource for the reminder notice title. It spans bytes 7909 to
 * 7951, and 43 - 27 = 16 of those bytes are Base64.
 */
internal val Res.string.recordatorio_titulo: StringResource by lazy { cadena("recordatorio_titulo", 7909, 43) }
internal val Res.string.vista_adjunto: StringResource by lazy { cadena("vista_adjunto", 7953, 41) }
internal val Res.string.vista_archivo: StringResource by lazy { cadena("vista_archivo", 7995, 33) }
/**
 * The last range: vista_recibiendo ends at 8029 + 48 = 8077, so a string sorting after it would
 * start at 8078. A string sorting earlier shifts this line and every line after its slot.
 */
internal val Res.string.vista_recibiendo: StringResource by lazy { cadena("vista_recibiendo", 8029, 48) }
