package com.lanromex.cuatro.music

import org.junit.Assert.assertEquals
import org.junit.Test

/** Reglas de teoría que muestran el círculo y las herramientas de Aprender (Transformar: modos, vecinas, acordes). */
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

    private fun am(pc: Int) = Nota.nombre(pc, Notacion.AMERICANA)

    @Test fun losModosDeReMayorSonLasSieteEscalasModalesDelCatalogo() {
        assertEquals(listOf("D Mayor (jónica)", "E Dórica", "F# Frigia", "G Lidia", "A Mixolidia",
            "B Menor natural (eólica)", "C# Locria"),
            Teoria.modos(2, Escalas.TODAS[0].intervalos).map { am(it.tonica) + " " + it.escala?.nombre })
    }

    @Test fun unModoSinNombreQuedaSinEscala() {
        // La blues leída desde su 4.ª nota (la quinta disminuida) no está en el catálogo.
        val m = Teoria.modos(0, Escalas.TODAS.first { it.id == "blues" }.intervalos)[3]
        assertEquals(6 to null, m.tonica to m.escala)
    }

    @Test fun laVecinaDiceQueGradosSubenOBajan() {
        val mayor = Escalas.TODAS[0].intervalos
        fun vs(id: String) = Teoria.diferencias(mayor, Escalas.TODAS.first { it.id == id }.intervalos)?.map { it.texto() }
        assertEquals(listOf("♭3", "♭7"), vs("dorica"))
        assertEquals(listOf("♯4"), vs("lidia"))
        assertEquals(null, vs("penta_M"))
    }

    @Test fun armonizarApilaTercerasYNoArmonizaMenosDeCincoNotas() {
        fun nombres(e: String, sept: Boolean) = Teoria.armonizar(0, Escalas.TODAS.first { it.id == e }.intervalos, sept)
            .map { it?.nombre(Notacion.AMERICANA) }
        assertEquals(listOf("Cmaj7", "Dm7", "Em7", "Fmaj7", "G7", "Am7", "Bm7b5"), nombres("mayor", true))
        assertEquals(listOf("Cm", "Ddim", "Ebaug", "Fm", "G", "Ab", "Bdim"), nombres("armonica", false))
        assertEquals(emptyList<String?>(), Teoria.armonizar(0, listOf(0, 4, 7, 11), false))
    }
}
