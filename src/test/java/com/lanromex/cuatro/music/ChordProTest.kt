/*
 * Tests ChordPro parsing: directives and their short forms, sections, comments, and chord lines
 * set above lyrics. It also covers inline chord splitting, transposing a chord in either notation,
 * and the capo suggestion.
 */
package com.lanromex.cuatro.music

import com.lanromex.cuatro.music.ChordPro.Linea
import com.lanromex.cuatro.music.ChordPro.Trozo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChordProTest {
    @Test fun leeDirectivasSeccionesYComentarios() {
        // t and st are short directive forms; tempo ♩=96 gives the number; # lines and {define}
        // are dropped; soc and eoc become Coro sections.
        val c = ChordPro.leer("{t: Tonada}\r\n{st: Simón Díaz}\n{artist: otro}\n{key: Em}\n{tempo: ♩=96}\n" +
            "{rhythm: vals}\n{capo: 2}\n# nota\n{soc}\n[Em]Caballo\n\n\n{eoc}\n{c: Bis}\n{define: X}")
        // The later {artist: otro} does not replace the artist from {st}.
        assertEquals(listOf("Tonada", "Simón Díaz", "Em", 96, "vals", 2),
            listOf(c.titulo, c.artista, c.tono, c.tempo, c.ritmo, c.capo))
        // Two blank lines inside the chorus fold into a single Vacia.
        assertEquals(listOf(Linea.Seccion("Coro", true), Linea.Letra(listOf(Trozo("Em", "Caballo"))), Linea.Vacia,
            Linea.Seccion("Coro", false), Linea.Comentario("Bis")), c.lineas)
        // Without a title directive the title is Sin título.
        assertEquals("Sin título", ChordPro.leer("[D]la").titulo)
    }

    @Test fun acordesEncimaDeLaLetraVanASuColumna() {
        // A chord line splits the lyric below at each chord's column, padding short lyrics; the |
        // bar mark is not a chord.
        val c = ChordPro.leer("D    A7      G |\nHola mundo\nG   D\n\nEm\n{c: x}")
        assertEquals(listOf(
            Linea.Letra(listOf(Trozo("D", "Hola "), Trozo("A7", "mundo   "), Trozo("G", ""))),
            Linea.Letra(listOf(Trozo("G", "    "), Trozo("D", ""))),   // sin letra debajo: solos
            Linea.Vacia,
            Linea.Letra(listOf(Trozo("Em", ""))),
            Linea.Comentario("x"),
        ), c.lineas)
        // Chords are listed once each, in order of first appearance.
        assertEquals(listOf("D", "A7", "G", "Em"), c.acordes)
    }

    @Test fun corchetesSinCerrarQuedanComoTexto() {
        // An unclosed [ stays as lyric text after the chord D.
        assertEquals(listOf(Trozo(null, "Ay "), Trozo("D", "[sin cerrar")), ChordPro.trozos("Ay [D][sin cerrar"))
    }

    @Test fun transponerCifrado() {
        // A shift of 0 only renames into Latin notation.
        assertEquals("Re", ChordPro.transponerCifrado("D", 0, Notacion.LATINA, null))
        assertEquals("Si7", ChordPro.transponerCifrado("La7", 2, Notacion.LATINA, null))
        // true spells flats, so D/F# up one becomes Eb/G; false gives D#m.
        assertEquals("Eb/G", ChordPro.transponerCifrado("D/F#", 1, Notacion.AMERICANA, true))
        assertEquals("D#m", ChordPro.transponerCifrado("Dm", 1, Notacion.AMERICANA, false))
        // N.C. passes through untransposed.
        assertEquals("N.C.", ChordPro.transponerCifrado("N.C.", 3, Notacion.AMERICANA, null))
    }

    @Test fun capoSugerido() {
        val enMib = ChordPro.leer("[Eb]a [Bb7]b [Ab]c [Cm]d [Xq]e")
        // A song in Eb with no transposition gets capo 1 as the first value; the unknown [Xq] does
        // not stop it.
        assertEquals(1 to 4, ChordPro.capoSugerido(enMib, 0))
        // A transposition of −1 already puts it in D, so nothing is suggested.
        assertNull(ChordPro.capoSugerido(enMib, -1))             // ya en Re: nada mejora
        assertNull(ChordPro.capoSugerido(ChordPro.leer("solo letra"), 0))
    }
}
