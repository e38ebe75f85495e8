package com.lanromex.cuatro.music

/**
 * Calidad de un acorde: de qué intervalos (en semitonos desde la raíz)
 * está hecho.
 */
data class Tipo(
    val id: String,
    val sufijo: String,
    val nombre: String,
    val intervalos: List<Int>,
    val tensas: Set<Int> = setOf(7),
    val nivel: Int = 0,
    val aliases: List<String> = emptyList(),
) {
    /** Intervalos que no son opcionales. */
    val obligatorios: List<Int> get() = intervalos.filter { it !in tensas }
}
