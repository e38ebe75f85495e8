/*
 * Holds a fixed catalogue of scales, each given as semitone offsets from the tonic, and labels any
 * interval by first reducing it to 0..11 with Nota.pc and then indexing a twelve-entry label
 * table.
 */
package com.lanromex.cuatro.music

object Escalas {

    /**
     * Every list starts at 0, rises strictly and stays within 0..11, and every id is distinct.
     */
    val TODAS = listOf(
        Escala("mayor", "Mayor (jónica)", listOf(0, 2, 4, 5, 7, 9, 11)),
        Escala("menor", "Menor natural (eólica)", listOf(0, 2, 3, 5, 7, 8, 10)),
        Escala("armonica", "Menor armónica", listOf(0, 2, 3, 5, 7, 8, 11)),
        Escala("melodica", "Menor melódica", listOf(0, 2, 3, 5, 7, 9, 11)),
        Escala("penta_M", "Pentatónica mayor", listOf(0, 2, 4, 7, 9)),
        Escala("penta_m", "Pentatónica menor", listOf(0, 3, 5, 7, 10)),
        Escala("blues", "Blues", listOf(0, 3, 5, 6, 7, 10)),
        Escala("dorica", "Dórica", listOf(0, 2, 3, 5, 7, 9, 10)),
        Escala("frigia", "Frigia", listOf(0, 1, 3, 5, 7, 8, 10)),
        Escala("lidia", "Lidia", listOf(0, 2, 4, 6, 7, 9, 11)),
        Escala("mixolidia", "Mixolidia", listOf(0, 2, 4, 5, 7, 9, 10)),
        Escala("locria", "Locria", listOf(0, 1, 3, 5, 6, 8, 10)),
        Escala("frigia_dom", "Frigia dominante", listOf(0, 1, 4, 5, 7, 8, 10)),
        Escala("cromatica", "Cromática", (0..11).toList()),
    )

    /**
     * Out-of-range input wraps instead of failing: 14 gives index 2, label "2", and -1 gives index
     * 11, label "7".
     */
    fun intervaloNombre(i: Int) = arrayOf("1","b2","2","b3","3","4","b5","5","b6","6","b7","7")[Nota.pc(i)]
}
