/*
 * Checks Nota's pitch math against a calibrated A4, octave numbering, note names with flats or
 * sharps, and reading note names from the start of a string.
 */
package com.lanromex.cuatro.music

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NotaTest {
    @Test fun frecuenciaYMidiSiguenAlLa4Calibrado() {
        // MIDI 69 sounds at the reference itself.
        assertEquals(442.0, Nota.frecuencia(69, 442.0), 1e-9)
        // 221 Hz is one octave below 442, so 69 − 12 = 57.
        assertEquals(57.0, Nota.midiDe(221.0, 442.0), 1e-9)
        // 1200·log2(452/440) ≈ 46.6 cents.
        assertEquals(46.6, Nota.centsEntre(452.0, 440.0), 0.1)
    }

    @Test fun laOctavaCambiaEnDo() {
        // Octave is floor(midi/12) − 1: 59→3, 60→4, 0→−1, −1→−2.
        assertEquals(listOf(3, 4, -1, -2), listOf(59, 60, 0, -1).map(Nota::octava))
    }

    @Test fun nombresConSuAlteracionPreferidaYNegativos() {
        // 58 is spelled with a flat by default.
        assertEquals("Bb3", Nota.nombreMidi(58, Notacion.AMERICANA))
        assertEquals("Fa#", Nota.nombre(66, Notacion.LATINA))
        // −1 wraps to pitch class 11.
        assertEquals("Si", Nota.nombre(-1, Notacion.LATINA))
        assertEquals("La#", Nota.nombre(70, Notacion.LATINA, bemol = false))
    }

    @Test fun leerLatinoOAmericanoConAlteraciones() {
        // Returns the pitch class and the characters read: Sol 3, Sib 3, Cb 11 with 2, and only
        // the F of Fadd9.
        assertEquals(7 to 3, Nota.leer("Solm7"))
        assertEquals(10 to 3, Nota.leer("Sib"))
        assertEquals(11 to 2, Nota.leer("Cb"))
        assertEquals(5 to 1, Nota.leer("Fadd9"))
        assertNull(Nota.leer("H7"))
    }
}
