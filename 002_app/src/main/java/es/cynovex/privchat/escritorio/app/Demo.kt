/*
 * Seeds a fresh install with sample contacts and chats in English, Russian, Chinese or Spanish,
 * and gives the name of the first sample contact. sembrarDemo checks a settings marker and then
 * sets it, so it runs only once. It then makes a new identity key pair for each contact, upserts
 * the contact with that key's public bundle, queues the contact's messages, and finally calls the
 * engine's refresh. contenido gives the same list to both public functions, so the name from
 * contactoPrincipalDemo is the contact that sembrarDemo seeds last.
 */
package es.cynovex.privchat.escritorio.app

import es.cynovex.p2pmsg.crypto.IdentityKeyPair
import es.cynovex.privchat.escritorio.ServiciosEscritorio

/**
 * Settings key used as the "already seeded" marker; its stored value is the language the demo was
 * seeded in.
 */
private const val CLAVE_DEMO = "demo.sembrada"

// Contactos y mensajes de ejemplo por idioma; castellano si el idioma no es en/ru/zh.
// En cada par, `true` marca un mensaje propio.

private fun contenido(idioma: String): List<ContactoDemo> = when (idioma) {
    "en" -> listOf(
        ContactoDemo("Martha", true, listOf(
            false to "Did you get home all right?",
            true  to "Yes, just arrived. Still on for tomorrow at 10?",
            false to "Perfect. I'll send you the address here.",
            true  to "Great. Nothing we write here goes through any server.",
            false to "That's exactly why I asked you to install it.")),
        ContactoDemo("Paul", false, listOf(
            false to "I'll send you the document this afternoon.")),
        ContactoDemo("Lucy", true, listOf(
            true to "Thanks for the invitation!")),
        ContactoDemo("Andrew", false, listOf(
            false to "See you on Saturday."))
    )
    "ru" -> listOf(
        ContactoDemo("Марта", true, listOf(
            false to "Ты хорошо добралась?",
            true  to "Да, только что пришла. Завтра в 10 в силе?",
            false to "Отлично. Адрес пришлю сюда.",
            true  to "Здорово. Всё, что мы пишем здесь, не проходит ни через какой сервер.",
            false to "Поэтому я и попросила тебя установить его.")),
        ContactoDemo("Павел", false, listOf(
            false to "Пришлю тебе документ сегодня днём.")),
        ContactoDemo("Люся", true, listOf(
            true to "Спасибо за приглашение!")),
        ContactoDemo("Андрей", false, listOf(
            false to "Увидимся в субботу."))
    )
    "zh" -> listOf(
        ContactoDemo("玛尔塔", true, listOf(
            false to "你平安到家了吗？",
            true  to "到了，刚到。明天十点还见面吗？",
            false to "好的。我在这里把地址发给你。",
            true  to "太好了。我们在这里写的内容不经过任何服务器。",
            false to "这正是我让你装它的原因。")),
        ContactoDemo("保罗", false, listOf(
            false to "今天下午我把文件发给你。")),
        ContactoDemo("露西", true, listOf(
            true to "谢谢你的邀请！")),
        ContactoDemo("安德烈", false, listOf(
            false to "周六见。"))
    )
    else -> listOf(
        ContactoDemo("Marta", true, listOf(
            false to "¿Llegaste bien?",
            true  to "Sí, acabo de llegar. ¿Seguimos con lo de mañana a las 10?",
            false to "Perfecto. Te paso la dirección por aquí.",
            true  to "Genial. Lo que escribimos aquí no pasa por ningún servidor.",
            false to "Por eso te pedí que la instalaras.")),
        ContactoDemo("Pablo", false, listOf(
            false to "Te mando el documento esta tarde.")),
        ContactoDemo("Lucía", true, listOf(
            true to "¡Gracias por la invitación!")),
        ContactoDemo("Andrés", false, listOf(
            false to "Nos vemos el sábado."))
    )
}

/** Siembra, solo la primera vez, contactos y conversaciones de ejemplo en el
 *  idioma dado. */
fun sembrarDemo(s: ServiciosEscritorio, idioma: String) {
    // Any non-null value stops the seeding, whatever language it holds, so a later call in another
    // language adds nothing.
    if (s.ajustes.getSetting(CLAVE_DEMO) != null) return
    // The marker is written before any contact is stored, so if a later step throws, the next call
    // still returns early at the check above.
    s.ajustes.setSetting(CLAVE_DEMO, idioma)
    // The index c counts over the reversed list: Andrés-type last entries get c=0 and the first
    // contact gets c=3, so its messages get the ids demo-3-0 to demo-3-4.
    contenido(idioma).reversed().forEachIndexed { c, contacto ->
        // La identidad del "otro" se genera aquí mismo, en este ordenador.
        val otro = IdentityKeyPair.generate()
        // Each call gets a fresh peerId, and the key pair exists only in this loop, so only the
        // public bundle and the verified flag from the sample data are stored.
        s.ajustes.upsertContact(otro.peerId, contacto.nombre, null,
            otro.publicBundle(), verified = contacto.verificado)
        // Each pair splits into mio (own message) and texto; the payload is an empty byte array
        // and the text goes in the plain-text field.
        contacto.mensajes.forEachIndexed { i, (mio, texto) ->
            // Los mensajes propios quedan ya como entregados.
            s.ajustes.enqueueMessage("demo-$c-$i", otro.peerId,
                if (mio) "outgoing" else "incoming", ByteArray(0), "TEXT", texto,
                state = if (mio) "acked" else "pending")
        }
    }
    // Runs once, after every contact and message is stored.
    s.engine.refresh()
}

/** Nombre del primer contacto de ejemplo en el idioma dado. */
fun contactoPrincipalDemo(idioma: String): String = contenido(idioma).first().nombre
