/*
 * Converts between MIDI numbers, pitch classes, note names in two notations and equal-tempered
 * frequencies relative to a tunable A4. pc is the shared reduction to 0..11 that naming and
 * parsing rely on. leer parses a note-name prefix and reports how many characters it consumed, so
 * callers can go on reading the rest.
 */
package com.lanromex.cuatro.music

import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt

/** Notas, alturas y frecuencias. Todo en MIDI: 60=C4. */
object Nota {

    private val SOSTENIDOS_AM = arrayOf("C","C#","D","D#","E","F","F#","G","G#","A","A#","B")
    private val BEMOLES_AM = arrayOf("C","Db","D","Eb","E","F","Gb","G","Ab","A","Bb","B")
    private val SOSTENIDOS_LAT = arrayOf("Do","Do#","Re","Re#","Mi","Fa","Fa#","Sol","Sol#","La","La#","Si")
    private val BEMOLES_LAT = arrayOf("Do","Reb","Re","Mib","Mi","Fa","Solb","Sol","Lab","La","Sib","Si")
    /**
     * Default spelling per pitch class: only 3, 8 and 10 use flats (Eb, Ab, Bb); all others use
     * sharps.
     */
    private val PREFIERE_BEMOL = booleanArrayOf(false,false,false,true,false,false,false,false,true,false,true,false)

    /**
     * The second modulo brings negatives into range: -1 gives 11 and -13 gives 11.
     */
    fun pc(n: Int): Int = ((n % 12) + 12) % 12

    fun nombre(pc: Int, notacion: Notacion, bemol: Boolean = PREFIERE_BEMOL[pc(pc)]): String {
        val i = pc(pc)
        return when (notacion) {
            Notacion.AMERICANA -> if (bemol) BEMOLES_AM[i] else SOSTENIDOS_AM[i]
            Notacion.LATINA -> if (bemol) BEMOLES_LAT[i] else SOSTENIDOS_LAT[i]
        }
    }

    fun nombreMidi(midi: Int, notacion: Notacion, bemol: Boolean = PREFIERE_BEMOL[pc(midi)]): String =
        nombre(midi, notacion, bemol) + octava(midi)

    /**
     * floorDiv keeps octaves right below zero: 60 gives 4, 0 gives -1 and -1 gives -2.
     */
    fun octava(midi: Int): Int = (midi).floorDiv(12) - 1

    /**
     * Twelve semitones double the frequency: midi 81 gives 880 Hz.
     */
    fun frecuencia(midi: Double, la4: Double = 440.0): Double = la4 * 2.0.pow((midi - 69.0) / 12.0)
    fun frecuencia(midi: Int, la4: Double = 440.0): Double = frecuencia(midi.toDouble(), la4)

    /**
     * Inverse of frecuencia and not rounded: 880 Hz gives 81.0.
     */
    fun midiDe(hz: Double, la4: Double = 440.0): Double = 12.0 * log2(hz / la4) + 69.0

    /**
     * Positive when hz is above the target, with 1200 cents per octave.
     */
    fun centsEntre(hz: Double, objetivoHz: Double): Double = 1200.0 * log2(hz / objetivoHz)

    /**
     * Lee una nota en notación latina o americana; devuelve (clase de altura, largo del prefijo leído),
     * o null si no se reconoce. Admite sostenidos (#♯) y bemoles (b♭).
     */
    fun leer(s: String): Pair<Int, Int>? {
        val low = s.lowercase()
        val base = listOf("sol" to 7, "do" to 0, "re" to 2, "mi" to 4, "fa" to 5, "la" to 9, "si" to 11)
            .firstOrNull { low.startsWith(it.first) }
        var pc: Int? = base?.second
        var i = base?.first?.length ?: 0
        // "fad…"/"fau…" (p. ej. Fadd9, Faug) no es "fa": se lee como F americana.
        if (pc == 5 && low.length > i && low[i] in "du") pc = null
        if (pc == null) {
            // Reads the original s, so lowercase 'b' is the note B here: "bb" gives pc 11, then
            // one flat gives 10, with 2 characters read.
            val ingles = when (s.getOrNull(0)) {
                'C', 'c' -> 0; 'D', 'd' -> 2; 'E', 'e' -> 4; 'F', 'f' -> 5
                'G', 'g' -> 7; 'A', 'a' -> 9; 'B', 'b' -> 11; else -> null
            } ?: return null
            pc = ingles; i = 1
        }
        var altura: Int = pc
        // Accidentals stack and stop at the first other character: "Mib7" gives 4, then one flat
        // gives 3, with 3 characters read.
        while (i < s.length) {
            when (s[i]) {
                '#', '♯' -> { altura++; i++ }
                'b', '♭' -> { altura--; i++ }
                else -> break
            }
        }
        // Wrapping lets spelled-out notes cross C: "Cb" gives 11 and "B#" gives 0.
        return pc(altura) to i
    }

    /** Redondea a semitono más cercano. */
    fun redondearMidi(hz: Double, la4: Double = 440.0): Int = midiDe(hz, la4).roundToInt()
}
