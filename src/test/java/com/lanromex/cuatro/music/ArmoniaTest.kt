/*
 * Checks Armonia's diatonic chords with their roman numerals and that its named progressions
 * transpose to a tonic.
 */
package com.lanromex.cuatro.music

import org.junit.Assert.assertEquals
import org.junit.Test

class ArmoniaTest {
    /**
     * Pairs each roman numeral with the chord's American name.
     */
    private fun nombres(g: List<Armonia.Grado>) = g.map { it.romano + " " + it.acorde.nombre(Notacion.AMERICANA) }

    @Test fun triadasDeReMayor_apilanTercerasQueDanLaVueltaALaEscala() {
        // Tonic 2 is D; the seventh degree is diminished with a ° mark.
        assertEquals(listOf("I D", "ii Em", "iii F#m", "IV G", "V A", "vi Bm", "vii° C#dim"),
            nombres(Armonia.diatonicos(2, menor = false, septimas = false)))
    }

    @Test fun septimasDeLaMenor_salenDeLaMenorNatural() {
        assertEquals(listOf("i Am7", "ii° Bm7b5", "III Cmaj7", "iv Dm7", "v Em7", "VI Fmaj7", "VII G7"),
            nombres(Armonia.diatonicos(9, menor = true, septimas = true)))
    }

    @Test fun unaProgresionSeTransponeALaTonicaYDaLaVuelta() {
        val iiVI = Armonia.PROGRESIONES.first { it.nombre == "ii–V–I" }
        assertEquals(listOf("Bm7", "E7", "Amaj7", "Amaj7"), Armonia.acordes(iiVI, 9).map { it.nombre(Notacion.AMERICANA) })
    }

    @Test fun lasProgresionesMenoresTienenMenorElAcordeDeLaTonica() {
        // La pantalla muestra cada progresión solo en su modo (it.menor == menor).
        Armonia.PROGRESIONES.forEach { p -> assertEquals(p.nombre, p.menor, p.pasos.first { it.first == 0 }.second == "m") }
    }
}
