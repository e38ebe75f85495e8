/*
 * Serves HTML from a loopback HTTP server to test Importador. servirPagina and enlace are
 * top-level so CancionesTest reuses them. The tests check bare-link detection and extraction, that
 * importar keeps the <pre> block with the most chords and decodes its entities, and the message
 * shown for an HTTP error.
 */
package com.lanromex.cuatro.data

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

/** Sirve [html] en 127.0.0.1 (puerto libre) con el [estado] dado; si hay [espera], responde al soltarla. */
fun servirPagina(html: String, estado: Int = 200, espera: CountDownLatch? = null): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Every path is answered by this one handler; with a latch the server thread blocks until
        // the test counts it down, so a waiting state can be seen.
        createContext("/") { ex ->
            espera?.await()
            val b = html.toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            // The length is the byte count of the UTF-8 body, not its character count.
            ex.sendResponseHeaders(estado, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        start()
    }

val HttpServer.enlace get() = "http://127.0.0.1:${address.port}/cancion"

class ImportadorTest {
    @Test fun reconoceEnlacesSolosODentroDeUnTexto() {
        // Whitespace around a link is still a bare link; text before it is not.
        assertTrue(Importador.esEnlace("  https://acordes.example/tonada \n"))
        assertFalse(Importador.esEnlace("mira https://acordes.example/tonada"))
        assertEquals("http://a.example/t?x=1", Importador.enlaceEn("Mira: http://a.example/t?x=1 y dime"))
    }

    @Test fun tomaElBloqueConMasAcordesYDecodificaEntidades() {
        // The first <pre> holds two chords and the second holds more, so the second is chosen;
        // tags like <b> are dropped and the title is trimmed and decoded.
        val s = servirPagina("""<html><head><title> Tonada &amp; coplas
            </title></head><body><pre>D   G</pre>
            <pre><b>D</b>       A7
Canci&oacute;n de la sabana &#191;y t&#xFA;?
G   D
&lt;fin&gt;&nbsp;</pre></body></html>""")
        try {
            assertEquals("{title: Tonada & coplas}\n\nD       A7\nCanción de la sabana ¿y tú?\nG   D\n<fin> \n",
                Importador.importar(s.enlace))
        } finally { s.stop(0) }
    }

    @Test fun unErrorHttpDaSuMensaje() {
        val s = servirPagina("no está", estado = 404)
        try {
            val e = runCatching { Importador.importar(s.enlace) }.exceptionOrNull()
            // The status code goes into a readable message instead of a raw exception.
            assertEquals("La página respondió con un error (HTTP 404).", e?.message)
        } finally { s.stop(0) }
    }
}
