/*
 * Checks, without any UI, the pitch, tolerance, adaptive-difference and score rules that the
 * ear-training screens are built on.
 */
package com.lanromex.cuatro

import com.lanromex.cuatro.data.Marcador
import com.lanromex.cuatro.music.Oido
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Reglas en que se apoya el entrenamiento de oído. */
class OidoReglasTest {
    @Test fun centsSinOctavaSeDoblaAlaNotaMasCercana() {
        // The expected values treat the first argument as a fractional MIDI number: 71.3 lies 70
        // cents below 72, a Do, and 0.5 lies 150 cents above −1, a Si.
        assertEquals(0.0, Oido.centsSinOctava(81.0, 9), 1e-9)       // La5 contra La
        assertEquals(-70.0, Oido.centsSinOctava(71.3, 0), 1e-9)     // casi Do, por debajo
        assertEquals(150.0, Oido.centsSinOctava(0.5, 11), 1e-9)     // por encima, con resto negativo
    }

    @Test fun afinadoHastaVeinteCentsDeCadaLado() {
        assertTrue(Oido.afinado(20.0)); assertTrue(Oido.afinado(-20.0))
        assertFalse(Oido.afinado(20.5)); assertFalse(Oido.afinado(-20.5))
    }

    @Test fun discriminacionSeAfinaConDosAciertosYSeAbreConUnFallo() {
        val d = Oido.Discriminacion()
        // Expected sequence: two hits give 40 then 30; a miss after 30 gives 45; one hit after a
        // miss does not narrow; misses stop at 100 and hits stop at 2.
        d.responder(true); assertEquals(40.0, d.cents, 1e-9)
        d.responder(true); assertEquals(30.0, d.cents, 1e-9)
        d.responder(true); d.responder(false); assertEquals(45.0, d.cents, 1e-9)   // el fallo corta la cuenta
        d.responder(true); assertEquals(45.0, d.cents, 1e-9)
        repeat(10) { d.responder(false) }; assertEquals(100.0, d.cents, 1e-9)
        repeat(40) { d.responder(true) }; assertEquals(2.0, d.cents, 1e-9)
    }

    @Test fun porcentajeTruncaYSinIntentosEsCero() {
        // Two hits out of three is 66.67 %, expected as 66, and a score with no attempts reports 0
        // instead of dividing by zero.
        assertEquals(66, Marcador(2, 3, 1).porcentaje)
        assertEquals(0, Marcador().porcentaje)
    }
}
