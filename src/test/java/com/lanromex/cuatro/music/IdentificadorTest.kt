/*
 * Checks that Identificador ranks chord names for a set of pitch classes, with the most common
 * type first and a slash bass only when it differs from the root.
 */
package com.lanromex.cuatro.music

import org.junit.Assert.assertEquals
import org.junit.Test

class IdentificadorTest {
    /**
     * Takes the American name of the first candidate.
     */
    private fun primero(clases: Set<Int>, bajo: Int? = null) =
        Identificador.identificar(clases, bajo).first().nombre(Notacion.AMERICANA)

    @Test fun elTipoMasComunGana() {
        assertEquals("C", primero(setOf(0, 4, 7)))
        assertEquals("Am7", primero(setOf(9, 0, 4, 7))) // antes que C6
        assertEquals("C7", primero(setOf(0, 4, 10)))    // la quinta puede faltar
    }

    @Test fun elBajoDistintoDeLaRaizSeEscribeYElIgualNo() {
        // MIDI 64 is an E (pitch class 4), so /E is added; 48 is a C and adds nothing.
        assertEquals("C/E", primero(setOf(0, 4, 7), 64))
        assertEquals("C", primero(setOf(0, 4, 7), 48))
    }
}
