package com.lanromex.cuatro.music

import kotlin.math.abs
import kotlin.random.Random

/** Generadores de ejercicios de oído. */
object Oido {

    // ---------- Intervalos ----------
    val INTERVALOS_NIVEL = listOf(
        listOf(4, 7, 12),                       // fácil: 3ª, 5ª, octava
        listOf(2, 3, 4, 5, 7, 12),              // medio: + M2, m3, 4ª
        listOf(2, 3, 4, 5, 7, 8, 9, 12),       // avanzado: + 6ªs
        (1..12).toList()                        // todos
    )
    val NOMBRES_NIVEL = listOf("Fácil", "Medio", "Avanzado", "Todos")

    /** MEZCLA: se elige al azar entre SUBE, BAJA y JUNTAS en cada pregunta. */
    enum class Direccion(val texto: String) { SUBE("sube"), BAJA("baja"), JUNTAS("juntas"), MEZCLA("mezcla") }

    data class PreguntaIntervalo(
        val base: Int,             // nota más grave (MIDI)
        val semitonos: Int,
        val direccion: Direccion
    ) {
        // Orden en que se oyen las dos notas
        val notas: List<Int>
            get() = when (direccion) {
                // Only BAJA plays the upper note first. JUNTAS keeps the SUBE order.
                Direccion.BAJA -> listOf(base + semitonos, base)
                else -> listOf(base, base + semitonos)
            }
    }

    fun intervalo(r: Random, permitidos: List<Int>, dir: Direccion): PreguntaIntervalo {
        val d = when (dir) {
            // MEZCLA is resolved here, so a question never carries MEZCLA.
            Direccion.MEZCLA -> listOf(Direccion.SUBE, Direccion.BAJA, Direccion.JUNTAS).random(r)
            else -> dir
        }
        // permitidos must not be empty, because random throws on an empty list.
        return PreguntaIntervalo(52 + r.nextInt(12), permitidos.random(r), d) // E3..D#4
    }

    // ---------- Cadencia ----------
    fun cadencia(tonica: Int, menor: Boolean): List<Acorde> {
        val t = Tipos.de(if (menor) "m" else "M")
        val iv = Tipos.de(if (menor) "m" else "M")
        val v = Tipos.de("7")
        // I – IV – V7 – I
        return listOf(
            Acorde(tonica, t),
            Acorde(Nota.pc(tonica + 5), iv),
            Acorde(Nota.pc(tonica + 7), v),
            Acorde(tonica, t)
        )
    }

    // ---------- Grado melódico ----------
    data class PreguntaGrado(val tonica: Int, val menor: Boolean, val grado: Int, val midi: Int)

    val NOMBRES_GRADO =
        listOf("1 tónica", "2", "3", "4", "5 dominante", "6", "7 sensible")

    fun grado(r: Random, menor: Boolean, soloBasicos: Boolean): PreguntaGrado {
        val esc = if (menor) Escalas.TODAS[1] else Escalas.TODAS[0]
        val tonica = r.nextInt(12)
        /**
         * soloBasicos limits the choice to degrees 1, 3 and 5.
         */
        val g = if (soloBasicos) listOf(0, 2, 4).random(r) else (0..6).toList().random(r)
        val midi = 55 + Nota.pc(tonica - 7) + esc.intervalos[g]
        return PreguntaGrado(tonica, menor, g, midi)
    }

    /** Melodía aleatoria por pasos, en grados de la escala. */
    fun melodia(r: Random, largo: Int): List<Int> {
        // grados 0..7 (el 7 = octava arriba). Empezamos en tónica.
        val out = mutableListOf(0)
        while (out.size < largo) {
            val actual = out.last()
            val paso = listOf(-2, -1, -1, 1, 1, 2, 2, 3, -3, 4).random(r)
            // Near the ends of 0..7 some steps clamp to the current degree and are drawn again, so
            // no note repeats. The loop always ends because steps both ways exist. A largo of 1 or
            // less returns only [0].
            val nuevo = (actual + paso).coerceIn(0, 7)
            if (nuevo != actual) out.add(nuevo)
        }
        return out
    }

    /** Grado → nota MIDI en escala mayor, desde la tónica dada. */
    fun gradoAMidi(tonicaMidi: Int, g: Int): Int {
        val esc = Escalas.TODAS[0]
        // Degrees 7 and above take the interval of g - 7 plus an octave, e.g. g = 7 is the first
        // interval plus 12.
        return tonicaMidi + if (g >= 7) esc.intervalos[g - 7] + 12 else esc.intervalos[g]
    }

    // ---------- Progresión ----------
    data class PreguntaProgresion(val tonica: Int, val correcta: Int, val opciones: List<Int>)

    /** Progresiones en grados (semitonos desde tónica) + tipo de acorde. */
    data class ProgOido(val nombre: String, val pasos: List<Pair<Int, String>>)

    val PROGRESIONES = listOf(
        ProgOido("I – IV – V – I", listOf(0 to "M", 5 to "M", 7 to "M", 0 to "M")),
        ProgOido("I – V – vi – IV", listOf(0 to "M", 7 to "M", 9 to "m", 5 to "M")),
        ProgOido("I – vi – IV – V", listOf(0 to "M", 9 to "m", 5 to "M", 7 to "M")),
        ProgOido("vi – IV – I – V", listOf(9 to "m", 5 to "M", 0 to "M", 7 to "M")),
        ProgOido("I – IV – I – V", listOf(0 to "M", 5 to "M", 0 to "M", 7 to "M")),
        ProgOido("ii – V – I – I", listOf(2 to "m", 7 to "M", 0 to "M", 0 to "M")),
        ProgOido("I – V – IV – I", listOf(0 to "M", 7 to "M", 5 to "M", 0 to "M")),
        ProgOido("I – iii – IV – V", listOf(0 to "M", 4 to "m", 5 to "M", 7 to "M"))
    )

    fun progresion(r: Random): PreguntaProgresion {
        val idx = r.nextInt(PROGRESIONES.size)
        /**
         * Needs at least four progressions to give three distractors. All four options are
         * distinct indices.
         */
        val otras = PROGRESIONES.indices.filter { it != idx }.shuffled(r).take(3)
        /**
         * correcta is an index into PROGRESIONES, not a position in opciones.
         */
        return PreguntaProgresion(r.nextInt(12), idx, (otras + idx).shuffled(r))
    }

    fun acordes(p: ProgOido, tonica: Int): List<Acorde> =
        p.pasos.map { (off, t) -> Acorde(Nota.pc(tonica + off), Tipos.de(t)) }

    // ---------- Afinación ----------
    fun afinado(cents: Double, tolerancia: Double = 20.0) = abs(cents) <= tolerancia

    /** Desviación en cents de [midiCantado] contra [objetivoPc] (0..11), SIN importar
     *  la octava: cualquier octava de la nota es correcta. */
    fun centsSinOctava(midiCantado: Double, objetivoPc: Int): Double {
        // Kotlin's % keeps the dividend's sign, so a negative remainder is shifted into 0..12
        // before folding to the nearest octave.
        var d = (midiCantado - objetivoPc) % 12.0
        if (d < 0) d += 12.0
        // Folds to -6..6 semitones, e.g. 71.3 against pc 0 gives 11.3, then -0.7, which is -70
        // cents.
        if (d > 6.0) d -= 12.0
        return d * 100.0
    }

    // ---------- Discriminación ----------
    /** Entrenamiento adaptativo: dos aciertos seguidos reducen la diferencia a 3/4; un fallo la multiplica por 1.5. */
    class Discriminacion(var cents: Double = 40.0) {
        private var aciertosSeguidos = 0

        /** Nueva pregunta: nota base (MIDI) y desviación en cents con signo al azar. */
        fun nueva(r: Random): Pair<Int, Double> =
            (55 + r.nextInt(14)) to (if (r.nextBoolean()) 1.0 else -1.0) * cents

        fun responder(ok: Boolean) {
            if (ok) {
                aciertosSeguidos++
                if (aciertosSeguidos >= 2) {
                    // Bounded to 2..100 cents, e.g. 40 goes to 30 after two hits and back to 45
                    // after a miss.
                    cents = (cents * 0.75).coerceAtLeast(2.0)
                    aciertosSeguidos = 0
                }
            } else {
                aciertosSeguidos = 0
                cents = (cents * 1.5).coerceAtMost(100.0)
            }
        }
    }
}
