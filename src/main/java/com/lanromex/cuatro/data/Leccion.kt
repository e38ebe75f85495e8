package com.lanromex.cuatro.data

/**
 * Lessons without chords or a rhythm pattern simply omit those two arguments.
 */
data class Leccion(
    val titulo: String,
    val resumen: String,
    val parrafos: List<String>,
    /** Acordes de la lección. */
    val acordes: List<String> = emptyList(),
    /** ID del patrón de ritmo asociado, o null si no tiene. */
    val ritmo: String? = null,
)
