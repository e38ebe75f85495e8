/*
 * Checks how Afinacion turns a stored string list and id back into a tuning: presets by id, edited
 * tunings as custom, and fallback to the traditional tuning.
 */
package com.lanromex.cuatro.music

import org.junit.Assert.assertEquals
import org.junit.Test

class AfinacionTest {
    @Test fun unPresetSeLeePorSuId() {
        val ukelele = Afinacion.PRESETS.last()
        // The id picks the preset.
        assertEquals(ukelele, Afinacion.deserializar("57,62,66,59", "ukelele"))
    }

    @Test fun unaCuerdaEditadaVuelveComoPersonalizada() {
        val editada = Afinacion.TRADICIONAL.conCuerda(3, 60)
        // An edited tuning survives serializar and deserializar; an unknown id is named
        // Personalizada and spaces are tolerated.
        assertEquals(listOf(57, 62, 66, 60), Afinacion.deserializar(editada.serializar(), editada.id).cuerdas)
        assertEquals("Personalizada", Afinacion.deserializar(" 55, 60 ,64", "personal").nombre)
    }

    @Test fun loIlegibleOFueraDeTresASeisCuerdasEsLaTradicional() {
        // Null, empty, two strings and seven strings all fall back.
        listOf(null, "", "57,62", "40,45,50,55,59,64,69").forEach {
            assertEquals(Afinacion.TRADICIONAL, Afinacion.deserializar(it, "personal"))
        }
    }
}
