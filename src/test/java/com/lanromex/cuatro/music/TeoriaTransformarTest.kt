package com.lanromex.cuatro.music

import org.junit.Assert.assertEquals
import org.junit.Test

/** Lo de Teoria que usa Aprender › Transformar: modos, vecinas y acordes de la escala. */
class TeoriaTransformarTest {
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
