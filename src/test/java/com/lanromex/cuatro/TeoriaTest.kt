package com.lanromex.cuatro

import com.lanromex.cuatro.music.Escalas
import com.lanromex.cuatro.music.Notacion
import com.lanromex.cuatro.music.Teoria
import org.junit.Assert.assertEquals
import org.junit.Test

/** Reglas de teoría que muestran el círculo y las herramientas de Aprender. */
class TeoriaTest {
    private val mayor = Escalas.TODAS[0].intervalos

    @Test fun armaduraSostenidosHastaSeisYLuegoBemoles() {
        assertEquals(Teoria.Armadura(6, 0, listOf(6, 1, 8, 3, 10, 5)), Teoria.armadura(6))  // Fa#
        assertEquals(Teoria.Armadura(0, 1, listOf(10)), Teoria.armadura(5))                 // Fa: Sib
        assertEquals(Teoria.Armadura(0, 5, listOf(10, 3, 8, 1, 6)), Teoria.armadura(1))     // Reb
        assertEquals("sin alteraciones", Teoria.armadura(0).texto)
    }

    @Test fun deletreaUnaLetraPorGradoSegunLaArmadura() {
        assertEquals("Fa Sol La Sib Do Re Mi", Teoria.deletrear(5, mayor, Notacion.LATINA).joinToString(" "))
        assertEquals("F# G# A# B C# D# E#", Teoria.deletrear(6, mayor, Notacion.AMERICANA).joinToString(" "))
        // Menor armónica de Re: la armadura de su relativa (Fa) y la sensible alterada.
        assertEquals("D E F G A Bb C#",
            Teoria.deletrear(2, Escalas.TODAS[2].intervalos, Notacion.AMERICANA).joinToString(" "))
        // Sin siete notas no se deletrea: los nombres de siempre.
        assertEquals("A C D E G", Teoria.deletrear(9, Escalas.TODAS[5].intervalos, Notacion.AMERICANA).joinToString(" "))
    }

    @Test fun formulaEnTonosYSemitonosHastaLaOctava() {
        assertEquals("T T S T T T S", Teoria.formula(mayor))
        assertEquals("T S T T S T½ S", Teoria.formula(Escalas.TODAS[2].intervalos))
    }

    @Test fun cadaModoEmpiezaEnSuGradoYSeNombra() {
        val modos = Teoria.modos(0, mayor)
        assertEquals(listOf(0, 2, 4, 5, 7, 9, 11), modos.map { it.tonica })
        assertEquals(listOf("mayor", "dorica", "frigia", "lidia", "mixolidia", "menor", "locria"),
            modos.map { it.escala?.id })
    }
}
