package com.lanromex.cuatro.music

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Posiciones: buscar las formas de un acorde, digitarlas y nombrar lo que suena. */
class PosicionesTest {
    private val af = Afinacion.TRADICIONAL

    @Test fun buscarDaFormasCompletasConSuBajoPocasMudasYAlcanceCorto() {
        val ps = Posiciones.buscar(Acorde.leer("Dm/A")!!, af)
        assertTrue(ps.size > 5)
        ps.forEach { p ->
            val notas = p.alturas(af).filterNotNull()
            assertEquals(p.cifra(), 9, Nota.pc(notas.min()))                     // el bajo es La
            assertTrue(p.cifra(), notas.map(Nota::pc).containsAll(listOf(2, 5)))  // Re y Fa suenan
            assertTrue(p.cifra(), p.trastes.count { it < 0 } <= 1)
            assertTrue(p.cifra(), p.trastes.filter { it > 0 }.let { it.isEmpty() || it.max() - it.min() <= 4 })
        }
        assertEquals(ps.sortedBy { it.costo }.map { it.costo }, ps.map { it.costo })
    }

    @Test fun buscarSeQuedaEnLosTrastesDadosYElMaximo() {
        val g = Acorde.leer("G")!!
        assertTrue(Posiciones.buscar(g, af, 3).all { it.trastes.all { t -> t <= 3 } })
        assertEquals(listOf("2010"), Posiciones.buscar(g, af, maximo = 1).map { it.cifra() })
        assertTrue(Posiciones.buscar(g, af, -1).isEmpty())
    }

    @Test fun digitarPoneCejillaSoloSobreCuerdasPisadas() {
        assertEquals(listOf(1, 3, 4, 1) to Cejilla(2, 0, 3), Posiciones.digitar(listOf(2, 4, 4, 2)))
        // Una cuerda al aire dentro corta la cejilla: dedos sueltos.
        assertEquals(listOf(1, 0, 2, 3) to null, Posiciones.digitar(listOf(2, 0, 2, 2)))
        assertEquals(listOf(0, 0, 0, 0) to null, Posiciones.digitar(listOf(0, -1, 0, 0)))
        // Más cuerdas sueltas que dedos: no hay digitación.
        assertNull(Posiciones.digitar(listOf(1, 2, 3, 4, 4, 4)))
    }

    @Test fun nombrarReconoceLoQueSuenaYSuBajo() {
        assertEquals(Acorde(2, Tipos.de("M")), Posiciones.nombrar(listOf(0, 0, 0, 3), af).first())
        assertEquals(Acorde(2, Tipos.de("M"), 9), Posiciones.nombrar(listOf(0, 0, 0, 3), af, conBajo = true).first())
        // Sol4 Re4 Sol4 Si3: con bajo cuenta la más grave aunque esté en la cuarta cuerda; la apagada no suena.
        assertEquals("G/B", Posiciones.nombrar(listOf(10, 0, 1, 0), af, conBajo = true).first().nombre(Notacion.AMERICANA))
        assertEquals("D", Posiciones.nombrar(listOf(-1, 0, 0, 3), af).first().nombre(Notacion.AMERICANA))
        assertTrue(Posiciones.nombrar(listOf(-1, -1, -1, -1), af).isEmpty())
    }
}
