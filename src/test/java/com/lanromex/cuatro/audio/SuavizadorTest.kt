package com.lanromex.cuatro.audio

import org.junit.Assert.assertEquals
import org.junit.Test

class SuavizadorTest {
    private fun Suavizador.empujar(vararg hz: Double) = hz.map { empujar(it) }.last()

    @Test fun lecturasCercanasSeSuavizan() {
        // Se acerca a la nueva mediana un 35 % (en cents): 440·(442/440)^0,35.
        assertEquals(440.70, Suavizador().empujar(440.0, 442.0), 0.01)
    }

    @Test fun unPicoSueltoNoMueveLaLectura() {
        assertEquals(440.0, Suavizador().empujar(440.0, 440.0, 880.0), 1e-9)
    }

    @Test fun unaCuerdaNuevaSeTomaEntera() {
        // Dos lecturas lejos (más de 60 cents) ganan la mediana: se reinicia en la nueva, sin arrastre.
        assertEquals(330.0, Suavizador().empujar(440.0, 440.0, 330.0, 330.0), 1e-9)
    }

    @Test fun trasReiniciarLaPrimeraLecturaSeTomaTalCual() {
        val s = Suavizador()
        s.empujar(440.0, 440.0)
        s.reiniciar()
        assertEquals(445.0, s.empujar(445.0), 1e-9)
    }
}
