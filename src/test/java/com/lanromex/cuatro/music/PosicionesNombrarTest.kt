package com.lanromex.cuatro.music

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Posiciones.nombrar, lo que lee ¿Qué acorde es? del diagrama. */
class PosicionesNombrarTest {
    @Test fun conBajoTomaLaNotaMasGraveDeCualquierCuerdaYSaltaLasApagadas() {
        fun nombre(t: List<Int>, bajo: Boolean) = Posiciones.nombrar(t, Afinacion.TRADICIONAL, bajo).first().nombre(Notacion.AMERICANA)
        // Sol4 Re4 Sol4 Si3: la más grave es la cuarta cuerda.
        assertEquals("G/B", nombre(listOf(10, 0, 1, 0), true))
        assertEquals("G", nombre(listOf(10, 0, 1, 0), false))
        assertEquals("D", nombre(listOf(-1, 0, 0, 3), false))
        assertTrue(Posiciones.nombrar(listOf(-1, -1, -1, -1), Afinacion.TRADICIONAL).isEmpty())
    }
}
