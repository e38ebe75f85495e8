package com.lanromex.cuatro.music

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** El catálogo de Ritmo y la lectura de sus patrones en golpes y acentos (Golpe). */
class RitmoReglasTest {
    @Test fun cadaRitmoDelCatalogoSeTocaEnElEditor() {
        Ritmo.TODOS.forEach { r ->
            assertTrue(r.id, r.patron.all { it in "DdUuXx-" } && r.patron.length in 1..16)
            assertTrue(r.id, r.porTiempo > 0 && r.tempo in 30..300)   // los límites del tempo en pantalla
        }
        assertEquals(Ritmo.TODOS.size, Ritmo.TODOS.map { it.id }.toSet().size)
    }

    @Test fun deBuscaPorIdONombreSinMayusculas() {
        assertEquals("vals", Ritmo.de("VALS")?.id)
        assertEquals("gaita", Ritmo.de("gaita zuliana")?.id)
        assertNull(Ritmo.de("tango"))
    }

    @Test fun elPatronSeLeeEnGolpesAcentosYTiempos() {
        val r = Ritmo.de("aguinaldo")!!.copy(patron = "Du-Xud")
        assertEquals(listOf(Golpe.ABAJO, Golpe.ARRIBA, Golpe.SILENCIO, Golpe.APAGADO, Golpe.ARRIBA, Golpe.ABAJO), r.pasos)
        assertEquals(listOf(true, false, false, true, false, false), r.acentos)
        assertEquals(2, r.tiempos)
        assertEquals(3, r.copy(patron = "Du-Xudd").tiempos)          // un paso de más abre otro tiempo
        assertEquals(Golpe.ABAJO, Golpe.SILENCIO.siguiente())         // el toque da la vuelta
    }
}
