/*
 * Checks ServidorLocal, which publishes a byte array under a loopback URL. publicar returns a key
 * and the URL. Range requests get 206 partial answers with Content-Range. After retirar is called
 * with the key, the URL answers 404.
 */
package es.cynovex.privchat.escritorio.app

import java.net.HttpURLConnection
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class ServidorLocalTest {

    @Test
    fun `sirve por loopback el trozo que pide un Range y deja de servirlo al retirarlo`() {
        // Byte i holds i mod 256, so each range has distinct content to compare.
        val video = ByteArray(1000) { it.toByte() }
        val (clave, url) = ServidorLocal.publicar(video, "prueba.mp4")
        val conexion = URI(url).toURL().openConnection() as HttpURLConnection
        conexion.setRequestProperty("Range", "bytes=100-199")
        assertEquals(206, conexion.responseCode)
        assertEquals("bytes 100-199/1000", conexion.getHeaderField("Content-Range"))
        assertEquals("video/mp4", conexion.contentType)
        assertContentEquals(video.copyOfRange(100, 200), conexion.inputStream.use { it.readBytes() })
        // Sin principio, el Range pide los últimos bytes.
        val cola = URI(url).toURL().openConnection() as HttpURLConnection
        cola.setRequestProperty("Range", "bytes=-100")
        // A suffix range of 100 against 1000 bytes resolves to 900-999.
        assertEquals("bytes 900-999/1000", cola.getHeaderField("Content-Range"))
        assertContentEquals(video.copyOfRange(900, 1000), cola.inputStream.use { it.readBytes() })

        ServidorLocal.retirar(clave)
        assertEquals(404, (URI(url).toURL().openConnection() as HttpURLConnection).responseCode)
    }
}
