package com.lanromex.cuatro.data

import com.lanromex.cuatro.music.ChordPro
import java.net.HttpURLConnection
import java.net.URL

/**
 * Importa una canción desde una página de acordes: baja la página y saca su
 * cifra (el texto preformateado con los acordes encima de la letra).
 */
object Importador {

    /** Error con un mensaje para mostrar tal cual. */
    class Error(mensaje: String) : Exception(mensaje)

    private val enlace = Regex("https?://[^\\s<>\"]+", RegexOption.IGNORE_CASE)
    private val opciones = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)

    /** ¿Es el texto un enlace web (http o https)? */
    fun esEnlace(texto: String): Boolean = enlace.matches(texto.trim())

    /** El primer enlace web dentro de un texto más largo, o null. */
    fun enlaceEn(texto: String): String? = enlace.find(texto)?.value

    /** Baja la página y devuelve su cifra en ChordPro, con el título de la página. */
    fun importar(url: String): String {
        var con = URL(url).openConnection() as HttpURLConnection
        // HttpURLConnection no sigue las redirecciones que pasan de http a https.
        for (salto in 1..5) {
            val destino = con.getHeaderField("Location")?.takeIf { con.responseCode in 300..399 } ?: break
            con.disconnect()
            con = URL(con.url, destino).openConnection() as HttpURLConnection
        }
        try {
            if (con.responseCode >= 400) throw Error("La página respondió con un error (HTTP ${con.responseCode}).")
            val juego = Regex("charset=([^;]+)").find(con.contentType.orEmpty())?.groupValues?.get(1)?.trim(' ', '"') ?: "UTF-8"
            val html = con.inputStream.use { String(it.readBytes(), charset(juego)) }
            val titulo = Regex("<title\\b[^>]*>(.*?)</title>", opciones).find(html)?.groupValues?.get(1).orEmpty()
            // De los bloques <pre>, el que tiene más líneas de acordes.
            val cifra = Regex("<pre\\b[^>]*>(.*?)</pre>", opciones).findAll(html)
                .map { texto(it.groupValues[1]) }
                .map { it to it.lines().count(ChordPro::esLineaDeAcordes) }
                .filter { it.second > 0 }
                .maxByOrNull { it.second }?.first
                ?: throw Error("No encontré acordes en esa página.")
            return "{title: ${texto(titulo).replace(Regex("\\s+"), " ").trim()}}\n\n${cifra.trim('\r', '\n')}\n"
        } finally {
            con.disconnect()
        }
    }

    /** Quita las etiquetas y decodifica las entidades HTML. */
    private fun texto(html: String): String =
        Regex("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);").replace(html.replace(Regex("<[^>]*>"), "")) { m ->
            val e = m.groupValues[1]
            when {
                e.startsWith("#x", true) -> e.drop(2).toIntOrNull(16)?.let { String(Character.toChars(it)) }
                e.startsWith("#") -> e.drop(1).toIntOrNull()?.let { String(Character.toChars(it)) }
                else -> entidades[e]
            } ?: m.value
        }.replace('\u00a0', ' ')

    private val entidades = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ",
        "aacute" to "á", "eacute" to "é", "iacute" to "í", "oacute" to "ó", "uacute" to "ú", "ntilde" to "ñ",
        "Aacute" to "Á", "Eacute" to "É", "Iacute" to "Í", "Oacute" to "Ó", "Uacute" to "Ú", "Ntilde" to "Ñ",
        "uuml" to "ü", "iexcl" to "¡", "iquest" to "¿", "hellip" to "…", "ndash" to "–", "mdash" to "—",
    )
}
