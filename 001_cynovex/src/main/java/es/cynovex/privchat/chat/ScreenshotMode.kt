/*
 * Process-wide switch that starts off; @Volatile makes each write visible to other threads.
 */
package es.cynovex.privchat.chat

object ScreenshotMode {
    @Volatile var on: Boolean = false
}
