/*
 * Builds the chords of a key in two ways: by stacking thirds over scale degrees, or from fixed
 * progression tables. diatonicos reads one of two Escalas.TODAS entries, classifies each degree's
 * intervals into a chord-type key, and pairs the chord with a Roman numeral and a function.
 * acordes turns a progression's semitone offsets into chords over a tonic, with each root reduced
 * by Nota.pc.
 */
package com.lanromex.cuatro.music

/** Armonía funcional: acordes diatónicos y progresiones. */
object Armonia {

    data class Grado(val romano: String, val acorde: Acorde, val funcion: String)

    /**
     * Acordes diatónicos de una tonalidad (triadas y opcional 7ma) con
     * número romano y función armónica.
     */
    fun diatonicos(
        tonica: Int,
        menor: Boolean,
        septimas: Boolean
    ): List<Grado> {
        val esc = if (menor) Escalas.TODAS[1] else Escalas.TODAS[0]
        val iv = esc.intervalos
        val romanos = listOf("I", "II", "III", "IV", "V", "VI", "VII")
        val funciones = listOf(
            "tónica", "subdominante", "tónica", "subdominante",
            "dominante", "relativo", "dominante"
        )
        return (0 until 7).map { i ->
            val raiz = iv[i]
            // Each third, fifth and seventh is the degree two, four or six steps up, with the
            // index wrapped modulo 7, measured from the root. With intervals 0,2,4,5,7,9,11 and
            // i=1, the root is 2, the third is 5−2=3 and the fifth is 9−2=7, giving "m".
            val tercera = Nota.pc(iv[(i + 2) % 7] - raiz)
            val quinta = Nota.pc(iv[(i + 4) % 7] - raiz)
            val septima = Nota.pc(iv[(i + 6) % 7] - raiz)
            // Without sevenths, any triad that is not M, m or dim becomes "aug". With sevenths, a
            // major third chooses maj7 or 7 by the seventh alone, and anything left unmatched
            // falls to dim7.
            val tipo = when {
                !septimas && tercera == 4 && quinta == 7 -> "M"
                !septimas && tercera == 3 && quinta == 7 -> "m"
                !septimas && tercera == 3 && quinta == 6 -> "dim"
                !septimas -> "aug"
                tercera == 4 && septima == 11 -> "maj7"
                tercera == 4 && septima == 10 -> "7"
                tercera == 3 && quinta == 7 -> "m7"
                tercera == 3 && quinta == 6 && septima == 10 -> "m7b5"
                else -> "dim7"
            }
            var romano = romanos[i]
            // A minor third lowercases the numeral, and a fifth of 6 adds ° whatever the third is.
            if (tercera == 3) romano = romano.lowercase()
            val sufijoDim = if (quinta == 6) "°" else ""
            Grado(romano + sufijoDim, Acorde(Nota.pc(tonica + raiz), Tipos.de(tipo)), funciones[i])
        }
    }

    /**
     * menor is stored only; acordes does not read it.
     */
    data class Progresion(val nombre: String, val pasos: List<Pair<Int, String>>, val menor: Boolean = false)

    // Progresiones predefinidas: (semitonos sobre la tónica, tipo de acorde).
    val PROGRESIONES = listOf(
        Progresion("Círculo armónico (I–IV–V7–I)", listOf(0 to "M", 5 to "M", 7 to "7", 0 to "M")),
        Progresion("Pasaje llanero (I–V7)", listOf(0 to "M", 0 to "M", 7 to "7", 7 to "7")),
        Progresion("Por derecho (I–IV–I–V7)", listOf(0 to "M", 5 to "M", 0 to "M", 7 to "7")),
        Progresion("Menor llanero (i–iv–V7)", listOf(0 to "m", 5 to "m", 7 to "7", 0 to "m"), menor = true),
        Progresion("Gaita (i–iv–VII–III–V7)", listOf(0 to "m", 5 to "m", 10 to "7", 3 to "M", 7 to "7"), menor = true),
        Progresion("Andaluza (i–VII–VI–V)", listOf(0 to "m", 10 to "M", 8 to "M", 7 to "M"), menor = true),
        Progresion("Pop (I–V–vi–IV)", listOf(0 to "M", 7 to "M", 9 to "m", 5 to "M")),
        Progresion("Doo-wop (I–vi–IV–V)", listOf(0 to "M", 9 to "m", 5 to "M", 7 to "M")),
        Progresion("ii–V–I", listOf(2 to "m7", 7 to "7", 0 to "maj7", 0 to "maj7"))
    )

    /** Acordes de una progresión en la tonalidad dada. */
    fun acordes(p: Progresion, tonica: Int): List<Acorde> =
        p.pasos.map { (grado, tipo) -> Acorde(Nota.pc(tonica + grado), Tipos.de(tipo)) }
}
