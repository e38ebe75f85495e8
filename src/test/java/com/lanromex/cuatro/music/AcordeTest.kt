/*
 * Reads chord names through Acorde.leer and checks root pitch class, type id and bass. This covers
 * Latin and English roots, aliases, slash basses and case rules. It also checks the degree label
 * that grado gives each note of a chord.
 */
package com.lanromex.cuatro.music

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Acorde.leer (el dictado por nombre) y Acorde.grado (los grados que muestra la tarjeta). */
class AcordeTest {
    /**
     * Reduces a parsed chord to root pitch class, type id and bass, or null when it does not
     * parse.
     */
    private fun leido(s: String) = Acorde.leer(s)?.let { Triple(it.raiz, it.tipo.id, it.bajo) }

    @Test fun leeRaicesLatinasEInglesasConAlteracionesYAlias() {
        // Sol is pitch class 7; Do# with the alias min gives 1 and "m".
        assertEquals(Triple(7, "m7", null), leido("Solm7"))
        assertEquals(Triple(10, "maj7", null), leido("Bbmaj7"))
        assertEquals(Triple(5, "add9", null), leido("Fadd9"))     // F americana, no "Fa" + "dd9"
        assertEquals(Triple(1, "m", null), leido("Do#min"))
        // Surrounding spaces and parentheses are ignored.
        assertEquals(Triple(7, "7", null), leido(" (G7) "))
    }

    @Test fun laBarraEsBajoSoloSiLoQueSigueEsUnaNota() {
        // The bass A is pitch class 9.
        assertEquals(Triple(2, "m", 9), leido("Dm/A"))
        assertEquals(Triple(2, "69", 6), leido("D6/9/F#"))       // "6/9" es sufijo; F# el bajo
        assertEquals(Triple(0, "M", null), leido("C/C"))          // un bajo igual a la raíz se descarta
        // H is not a note, so the whole name fails rather than dropping the bass.
        assertNull(leido("G/H"))
    }

    @Test fun lasMayusculasSoloSeIgnoranSiNoConfundenMenorYMayor() {
        // All caps is accepted for maj7, but CM stays major and Cm minor.
        assertEquals("maj7", leido("CMAJ7")?.second)
        assertEquals("M", leido("CM")?.second)
        assertEquals("m", leido("Cm")?.second)
        assertNull(leido("CM6"))                                 // ni "m6" ni "6": no se adivina
    }

    @Test fun loQueNoEsAcordeDaNull() {
        listOf("", "Xyz", "G7zz", "()").forEach { assertNull(it, leido(it)) }
    }

    @Test fun cadaNotaTomaElGradoQueTieneEnElAcorde() {
        // Maps each interval of the chord's type, counted from its root, to the label grado gives
        // it.
        fun grados(s: String) = Acorde.leer(s)!!.let { a -> a.tipo.intervalos.map { a.grado(a.raiz + it) } }
        assertEquals(listOf("1", "3", "5", "b7"), grados("G7"))
        // A diminished seventh is spelled bb7, not 6.
        assertEquals(listOf("1", "b3", "b5", "bb7"), grados("Bdim7"))
        assertEquals(listOf("1", "3", "b7", "13"), grados("C13"))
        assertEquals(listOf("1", "4", "5", "b7"), grados("D7sus4"))
        assertEquals(listOf("1", "b3", "b7", "11"), grados("Em11"))
        assertEquals(listOf("1", "3", "#5"), grados("Caug"))
        assertEquals(listOf("1", "3", "5", "9"), grados("Cadd9"))
    }
}
