package com.lanromex.cuatro.music

/**
 * Lector de ChordPro, el formato de acordes en texto, con directivas como
 * `{title: …}`, `{soc}` … `{eoc}`, `{sov}` … `{eov}`, `{comment: …}` y
 * `{st: …}` para el artista.
 */
object ChordPro {

    data class Cancion(
        val titulo: String,
        val artista: String,
        val tono: String?,
        val tempo: Int?,
        val ritmo: String?,
        val capo: Int,
        val lineas: List<Linea>
    ) {
        /** Todos los cifrados que aparecen, en orden, sin repetir. */
        val acordes: List<String>
            get() = lineas.filterIsInstance<Linea.Letra>()
                .flatMap { it.trozos.mapNotNull { t -> t.acorde } }
                .distinct()
    }

    sealed interface Linea {
        data class Seccion(val nombre: String, val inicio: Boolean) : Linea
        data class Comentario(val texto: String) : Linea
        data class Letra(val trozos: List<Trozo>) : Linea
        data object Vacia : Linea
    }

    data class Trozo(val acorde: String?, val texto: String)

    private val directiva = Regex("^\\{\\s*([a-zA-Z_]+)\\s*(?::\\s*(.*?))?\\s*\\}$")

    fun leer(fuente: String): Cancion {
        var titulo = ""
        var artista = ""
        var tono: String? = null
        var tempo: Int? = null
        var ritmo: String? = null
        var capo = 0
        val lineas = mutableListOf<Linea>()
        /**
         * Line endings are unified before splitting, so a stray '\r' never breaks chord columns.
         */
        for (cruda in normalizarAcordesEncima(fuente.replace("\r\n", "\n").replace('\r', '\n').lines())) {
            val linea = cruda.trimEnd()
            val m = directiva.matchEntire(linea.trim())
            if (m != null) {
                val nombre = m.groupValues[1].lowercase()
                // With no colon the group does not match and the value is "".
                val valor = m.groupValues[2]
                when (nombre) {
                    "title", "t" -> titulo = valor
                    "subtitle", "artist", "composer", "st" -> if (artista.isEmpty()) artista = valor
                    "key" -> tono = valor
                    "tempo" -> tempo = valor.filter { it.isDigit() }.toIntOrNull()
                    "ritmo", "rhythm" -> ritmo = valor
                    "capo" -> capo = valor.filter { it.isDigit() }.toIntOrNull() ?: 0
                    "comment", "c", "ci", "comment_italic", "highlight" ->
                        lineas.add(Linea.Comentario(valor))
                    "sov", "start_of_verse" -> lineas.add(Linea.Seccion(valor.ifEmpty { "Estrofa" }, true))
                    "eov", "end_of_verse" -> lineas.add(Linea.Seccion("Estrofa", false))
                    "soc", "start_of_chorus" -> lineas.add(Linea.Seccion(valor.ifEmpty { "Coro" }, true))
                    "eoc", "end_of_chorus" -> lineas.add(Linea.Seccion("Coro", false))
                    "sob", "start_of_bridge" -> lineas.add(Linea.Seccion(valor.ifEmpty { "Puente" }, true))
                    "eob", "end_of_bridge" -> lineas.add(Linea.Seccion("Puente", false))
                }
                // Otras directivas (grid, define, etc.) se ignoran.
            } else if (linea.isBlank()) {
                lineas.add(Linea.Vacia)
            } else if (linea.startsWith("#")) {
                // Comentario; se ignora.
            } else {
                lineas.add(Linea.Letra(trozos(linea)))
            }
        }
        // Colapsa varias líneas vacías seguidas.
        val limpias = mutableListOf<Linea>()
        for (l in lineas) {
            // Runs of blank lines become a single Vacia.
            if (l is Linea.Vacia && limpias.lastOrNull() is Linea.Vacia) continue
            limpias.add(l)
        }
        return Cancion(titulo.ifEmpty { "Sin título" }, artista, tono, tempo, ritmo, capo, limpias)
    }

    /** Parte una línea en trozos: cada acorde entre corchetes va con el texto que sigue. */
    fun trozos(linea: String): List<Trozo> {
        val res = mutableListOf<Trozo>()
        var texto = StringBuilder()
        var acDormido: String? = null
        var i = 0
        while (i < linea.length) {
            val c = linea[i]
            if (c == '[') {
                val j = linea.indexOf(']', i)
                // If there is no closing ']', j is -1 and the '[' stays as ordinary text.
                if (j > i) {
                    // A piece is emitted only when it has a chord or text, so a leading chord adds
                    // no empty piece. "[C]Hola [G]mundo" gives (C,"Hola ") and (G,"mundo").
                    if (acDormido != null || texto.isNotEmpty()) {
                        res.add(Trozo(acDormido, texto.toString()))
                    }
                    texto = StringBuilder()
                    // "[]" yields an empty chord, not null.
                    acDormido = linea.substring(i + 1, j).trim()
                    i = j + 1
                    continue
                }
            }
            texto.append(c)
            i++
        }
        if (acDormido != null || texto.isNotEmpty()) {
            res.add(Trozo(acDormido, texto.toString()))
        }
        return res
    }

    /**
     * Convierte las líneas de acordes escritas encima de la letra en acordes
     * `[entre corchetes]` insertados en su columna de la línea siguiente.
     */
    private fun normalizarAcordesEncima(lineas: List<String>): List<String> {
        val res = mutableListOf<String>()
        var i = 0
        while (i < lineas.size) {
            val linea = lineas[i]
            // Lines that already have brackets or start with a brace are never treated as
            // chord-over-lyric lines.
            if (!linea.contains('[') && !linea.trim().startsWith("{") && esLineaDeAcordes(linea)) {
                // The next line is only merged when it is non-blank, is not a chord line and is
                // not a directive. Otherwise the chords are written alone on their own line.
                val letra = lineas.getOrNull(i + 1).takeUnless {
                    it == null || it.isBlank() || esLineaDeAcordes(it) || it.trim().startsWith("{")
                }
                if (letra != null) {
                    res.add(fusionar(linea, letra))
                    i += 2
                } else {
                    res.add(fusionar(linea, ""))
                    i += 1
                }
            } else {
                res.add(linea)
                i += 1
            }
        }
        return res
    }

    /** Funde una línea de acordes con la letra que sigue. Descarta barras y
     *  compases vacíos (`|`, `%`). */
    private fun fusionar(acordes: String, letra: String): String {
        val entradas = Regex("\\S+").findAll(acordes)
            .map { it.range.first to it.value }
            .toList()
        // The length reaches at least one past the last chord's column. With an empty lyric and
        // the chords "C  G", total is 4.
        val total = maxOf(letra.length, (entradas.lastOrNull()?.first ?: 0) + 1)
        // Padding up to total keeps every chord column inside the string, so the slice from pos to
        // col never runs past the end of a short lyric.
        val letraRellena = letra.padEnd(total, ' ')
        val sb = StringBuilder()
        var pos = 0
        // Example: the chords "G   D" over "Hola mundo" give (0,G) and (4,D), which yields
        // "[G]Hola[D] mundo".
        for ((col, ac) in entradas) {
            if (ac == "|" || ac == "%") continue
            sb.append(letraRellena, pos, col)
            pos = col
            sb.append('[').append(ac).append(']')
        }
        sb.append(letraRellena.substring(pos))
        return sb.toString().trimEnd()
    }

    /**
     * ¿Son acordes **todos** los tokens de la línea? Las barras "|" y "%" se
     * ignoran.
     */
    fun esLineaDeAcordes(l: String): Boolean {
        val partes = l.trim().split(Regex("\\s+"))
            .filter { it.isNotEmpty() && it != "|" && it != "%" }
        // A blank line, or one holding only bars, is not a chord line.
        if (partes.isEmpty()) return false
        return partes.all { Acorde.leer(it) != null }
    }

    /**
     * Transpone un cifrado y lo escribe. Los cifrados que no se entienden se
     * dejan como vienen.
     */
    fun transponerCifrado(
        cifrado: String,
        semitonos: Int,
        notacion: Notacion,
        bemoles: Boolean?
    ): String {
        // With no shift and no accidental preference, the chord is only renamed.
        if (semitonos == 0 && bemoles == null) {
            return renombrar(cifrado, notacion)
        }
        val acorde = Acorde.leer(cifrado) ?: return cifrado
        return acorde.transponer(semitonos).nombre(notacion, bemoles)
    }

    /** Reescribe a *notacion* sin transponer. */
    fun renombrar(cifrado: String, notacion: Notacion): String =
        Acorde.leer(cifrado)?.nombre(notacion) ?: cifrado

    /** Raíz del tono declarado, o la del primer acorde. */
    fun tonica(c: Cancion): Int? =
        c.tono?.let { Acorde.leer(it)?.raiz } ?: c.acordes.firstNotNullOfOrNull { Acorde.leer(it)?.raiz }

    /**
     * El capo (traste 1 a 7) con el que más acordes quedan en formas sencillas.
     * Devuelve (traste, cuántos) o null si nada mejora.
     */
    fun capoSugerido(c: Cancion, transposicion: Int): Pair<Int, Int>? {
        // Chords that cannot be parsed do not count.
        val tocados = c.acordes.mapNotNull { Acorde.leer(it)?.transponer(transposicion) }
        if (tocados.isEmpty()) return null
        val sencillos = setOf("2M", "9M", "7M", "4M", "11m", "4m", "9m", "9:7", "2:7", "11:7", "4:7", "7:7", "6m")

        fun puntaje(tras: Int): Int = tocados.count { a ->
            val b = a.transponer(-tras)
            // The colon keeps a numeric root apart from the "7" type id when the two are joined.
            val id = if (b.tipo.id == "7") "${b.raiz}:7" else "${b.raiz}${b.tipo.id}"
            id in sencillos
        }
        val actual = puntaje(0)
        // maxByOrNull keeps the first maximum, so a tie goes to the lowest fret.
        val mejor = (1..7).maxByOrNull { puntaje(it) }
        // A fret is suggested only if it beats playing with no capo.
        return if (mejor != null && puntaje(mejor) > actual) mejor to puntaje(mejor) else null
    }
}
