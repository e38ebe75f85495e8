/*
 * Holds a fixed table of chord types, each built from semitone offsets above the root, plus a
 * lookup by id and a list of main ids. The table is built once when the object initializes, and
 * the id map is derived from it right after, so every lookup reads the same list. A lookup never
 * fails: an unknown id falls back to the first entry.
 */
package com.lanromex.cuatro.music

/** Catálogo de tipos de acorde por intervalos. */
object Tipos {

    val TODOS: List<Tipo> = listOf(
        Tipo("M", "", "mayor", listOf(0, 4, 7), aliases = listOf("maj", "M")),
        Tipo("m", "m", "menor", listOf(0, 3, 7), aliases = listOf("min", "-", "mi")),
        Tipo("7", "7", "séptima (dominante)", listOf(0, 4, 7, 10), nivel = 1, aliases = listOf("dom")),
        Tipo("m7", "m7", "menor séptima", listOf(0, 3, 7, 10), nivel = 1, aliases = listOf("min7", "-7")),
        Tipo("maj7", "maj7", "séptima mayor", listOf(0, 4, 7, 11), nivel = 1, aliases = listOf("7M", "M7", "Δ", "Δ7", "ma7")),
        Tipo("6", "6", "sexta", listOf(0, 4, 7, 9), nivel = 2),
        Tipo("m6", "m6", "menor sexta", listOf(0, 3, 7, 9), nivel = 2, aliases = listOf("-6")),
        Tipo("sus4", "sus4", "cuarta suspendida", listOf(0, 5, 7), nivel = 2, aliases = listOf("sus", "4")),
        Tipo("sus2", "sus2", "segunda suspendida", listOf(0, 2, 7), nivel = 2, aliases = listOf("2")),
        Tipo("7sus4", "7sus4", "séptima con cuarta sus.", listOf(0, 5, 7, 10), nivel = 2, aliases = listOf("7sus", "7(4)")),
        Tipo("dim", "dim", "disminuido", listOf(0, 3, 6), nivel = 2, aliases = listOf("°", "o", "º"), tensas = emptySet()),
        Tipo("dim7", "dim7", "disminuido séptima", listOf(0, 3, 6, 9), nivel = 2, aliases = listOf("°7", "o7", "º7"), tensas = emptySet()),
        Tipo("m7b5", "m7b5", "semidisminuido", listOf(0, 3, 6, 10), nivel = 2, aliases = listOf("ø", "ø7", "m7(b5)", "-7b5"), tensas = emptySet()),
        Tipo("aug", "aug", "aumentado", listOf(0, 4, 8), nivel = 2, aliases = listOf("+", "#5", "(#5)"), tensas = emptySet()),
        Tipo("add9", "add9", "con novena añadida", listOf(0, 4, 7, 2), nivel = 2, aliases = listOf("add2", "(9)")),
        Tipo("madd9", "madd9", "menor con novena añ.", listOf(0, 3, 7, 2), nivel = 3, aliases = listOf("m(9)", "madd2")),
        Tipo("9", "9", "novena", listOf(0, 4, 10, 2), nivel = 3, tensas = setOf(0)),
        Tipo("m9", "m9", "menor novena", listOf(0, 3, 10, 2), nivel = 3, aliases = listOf("-9"), tensas = setOf(0)),
        Tipo("maj9", "maj9", "novena mayor", listOf(0, 4, 11, 2), nivel = 3, aliases = listOf("7M(9)", "M9", "Δ9"), tensas = setOf(0)),
        Tipo("69", "6/9", "sexta y novena", listOf(0, 4, 9, 2), nivel = 3, aliases = listOf("6(9)", "69"), tensas = setOf(0)),
        Tipo("mmaj7", "m(maj7)", "menor con 7.ª mayor", listOf(0, 3, 7, 11), nivel = 3, aliases = listOf("mM7", "m7M", "mmaj7", "-maj7")),
        Tipo("7b9", "7b9", "séptima con 9.ª menor", listOf(0, 4, 10, 1), nivel = 4, aliases = listOf("7(b9)"), tensas = setOf(0)),
        Tipo("7#9", "7#9", "séptima con 9.ª aum.", listOf(0, 4, 10, 3), nivel = 4, aliases = listOf("7(#9)"), tensas = setOf(0)),
        Tipo("7b5", "7b5", "séptima con 5.ª dism.", listOf(0, 4, 6, 10), nivel = 4, aliases = listOf("7(b5)"), tensas = emptySet()),
        Tipo("7#5", "7#5", "séptima con 5.ª aum.", listOf(0, 4, 8, 10), nivel = 4, aliases = listOf("7(#5)", "aug7", "+7"), tensas = emptySet()),
        Tipo("11", "11", "oncena", listOf(0, 10, 2, 5), nivel = 5, tensas = setOf(0, 2)),
        Tipo("m11", "m11", "menor oncena", listOf(0, 3, 10, 5), nivel = 5, tensas = setOf(0)),
        Tipo("13", "13", "trecena", listOf(0, 4, 10, 9), nivel = 5, aliases = listOf("7(13)"), tensas = setOf(0)),
        Tipo("5", "5", "quinta (power)", listOf(0, 7), nivel = 3, tensas = emptySet()),
    )

    private val porId = TODOS.associateBy { it.id }

    /** Tipo con ese id; si no existe, el primero (mayor). */
    fun de(id: String): Tipo = porId[id] ?: TODOS[0]

    /** Los tipos principales. */
    val PRINCIPALES = listOf(
        "M", "m", "7", "m7", "maj7", "6", "m6", "sus4", "sus2", "7sus4",
        "dim", "dim7", "m7b5", "aug", "add9", "9", "m9", "maj9", "69",
        "mmaj7", "7b9", "7#9", "13", "5",
    )
}
